/* The in-place edit of a rich-text field. */
(function () {

  /* Sends the request with the ajax header (that the pages of fragments ask for); done gets the
     request. */
  function send(method, url, body, done) {
    var request = new XMLHttpRequest();
    request.open(method, url);
    request.setRequestHeader("X-Requested-With", "XMLHttpRequest");
    request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    request.onload = function () {
      done(request);
    };
    request.send(body);
  }

  /* The fields of the form, as a browser sends them (the buttons named too: opUpdate). */
  function fields(form) {
    var sent = [];
    for (var i = 0; i < form.elements.length; i++) {
      var field = form.elements[i];
      if (field.name && !field.disabled && field.type != "file" && (!/^(checkbox|radio)$/.test(field.type) || field.checked)) {
        sent.push(encodeURIComponent(field.name) + "=" + encodeURIComponent(field.value));
      }
    }
    return sent.join("&");
  }

  /* Puts the answer (the edit form, jcore/wysiwyg/wysiwygInline.jsp) in the div, whose forms are
     then sent in the same way: the save (opUpdate) shows the new value. */
  function refresh(div, method, url, body) {
    send(method, url, body, function (request) {
      div.innerHTML = request.responseText;
      var forms = div.getElementsByTagName("form");
      for (var i = 0; i < forms.length; i++) {
        forms[i].onsubmit = function () {
          refresh(div, "POST", this.action, fields(this));
          return false;
        };
      }
    });
  }

  /* The in-place edit button of a rich-text field (WysiwygTag) and the edit link of its sections
     (JHTMLRenderer) load the edit form of their div (data-daldator-ajax-refresh-url, with the
     params of their data-daldator-options) into it. */
  document.addEventListener("click", function (event) {
    var button = event.target.closest ? event.target.closest(".wysiwyg-inline-btn-edit, .wysiwyg-inline-action-edit-section") : null;
    var div = button ? button.closest(".ajax-refresh-div") : null;
    if (!div) {
      return;
    }
    event.preventDefault();
    var url = div.getAttribute("data-daldator-ajax-refresh-url");
    var params = JSON.parse(button.getAttribute("data-daldator-options") || "{}").params || {};
    for (var name in params) {
      url += "&" + encodeURIComponent(name) + "=" + encodeURIComponent(params[name]);
    }
    refresh(div, "GET", url, null);
  });
})();
