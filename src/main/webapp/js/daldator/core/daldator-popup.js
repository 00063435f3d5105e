/* The pop-up windows, the menu prompts and the other page helpers that the program's markup calls. */
var JCMS = window.JCMS || {};
window.JCMS = JCMS;
JCMS.window = JCMS.window || {};

/* Opens url in the window of that name and size (the web help, the data and record choosers). */
function popupWindow(url, name, width, height) {
  Popup.popupWindow(url, name, width, height);
}

var Popup = {
  /* The same, with the status bar, resizing and scroll bars of the callers ("yes" or "no", "yes"
     when not given); their last flag (false) changes nothing. */
  popupWindow: function (url, name, width, height, status, resizable, scrollbars) {
    window.open(url, name, "width=" + width + ",height=" + height + ",status=" + (status || "yes")
        + ",resizable=" + (resizable || "yes") + ",scrollbars=" + (scrollbars || "yes"));
  },

  /* The end of an upload (DocUploadHandler): the window that opened it (the opener of a pop-up, or
     the page under a modal) is reloaded. */
  reload: function (notInModal) {
    var opener = notInModal ? window.opener : window.parent;
    if (opener && opener !== window && !opener.closed) {
      opener.location.reload();
    }
  },

  /* The same with the documents' ids and titles: no page that opens an upload takes them, it shows
     them once reloaded. */
  callback: function (ids, titles, inModal) {
    Popup.reload(!inModal);
  }
};

/* Shows the page (the upload of a document, EditTag) in a pop-up that gives its end to this page. */
JCMS.window.Modal = JCMS.window.Modal || {
  showJSP: function (url) {
    Popup.popupWindow(url, "Modal", 800, 640);
  }
};

/* url with the session's csrftoken (as HttpUtil.getUrlWithCSRFToken adds it), read from a form of
   the page; url as it is when the page has none. */
JCMS.Security = JCMS.Security || {
  getUrlWithCSRFToken: function (url) {
    var token = document.querySelector("input[name='csrftoken']");
    if (!token || !token.value) {
      return url;
    }
    return url + (url.indexOf("?") < 0 ? "?" : "&") + "csrftoken=" + encodeURIComponent(token.value);
  }
};

/* The thumbnail that the thumbnail tag queued under ajaxId, made through the JSON-RPC bridge, in
   place of the loading image (the img of id ajaxId). */
JCMS.Thumbnail = JCMS.Thumbnail || {
  load: function (ajaxId) {
    var request = new XMLHttpRequest();
    request.open("POST", "JSON-RPC");
    request.onload = function () {
      var answer = JSON.parse(request.responseText), img = document.getElementById(ajaxId);
      if (answer.result && img) {
        img.src = answer.result;
      }
    };
    request.send(JSON.stringify({ id: 1, method: "ThumbnailTag.createThumbnailFromSessionAttribute", params: [ ajaxId ] }));
  }
};

/* The items of the context menus (CtxMenuUtil): the action once confirmed; the action with the
   answer; the item's link with the answer as the parameter name. */
function confirmJSAction(question, action) { if (confirm(question)) { action(); } }
function promptJSAction(question, action, value) { var answer = prompt(question, value); if (answer !== null) { action(answer); } }
function promptAction(question, href, name, value) { var answer = prompt(question, value); if (answer !== null) { location.href = href + "&" + name + "=" + encodeURIComponent(answer); } }

/* On a page that loads jQuery (after this script), for the end of an upload (DocUploadHandler):
   refresh() loads an ajax-refresh div again from its data-daldator-ajax-refresh-url, and
   Browser.redirect(url, notInModal) leads the opener of the pop-up, or else this window, to url.
   A pop-up with no jQuery (work/docChooser.jsp) gets Browser.redirect alone, for its opener. */
(function () {
  if (!window.jQuery && window.opener) {
    window.jQuery = { fn: {} };
  }
  function extend() {
    var $ = window.jQuery;
    if (!$) {
      return;
    }
    $.fn.refresh = $.fn.refresh || function () {
      return this.each(function () {
        var div = $(this), url = div.attr("data-daldator-ajax-refresh-url");
        if (url) {
          $.get(url, function (html) { div.html(html); });
        }
      });
    };
    $.daldator = $.daldator || {};
    $.daldator.Browser = $.daldator.Browser || {
      redirect: function (url, notInModal) {
        (notInModal && window.opener ? window.opener : window).location.href = url;
      }
    };
  }
  extend();
  document.addEventListener("DOMContentLoaded", extend);
})();
