/* The wiki toolbar (WikiToolbar.java, which adds this script to the page of a wiki field). */
(function () {

  /* The text area that the toolbar writes in: the wiki (or image map) text area focused last. */
  var area = null;

  /* A text area of a wiki field (or of an image map) shows the toolbar that WikiToolbar printed
     once for the page (hidden), after itself. */
  document.addEventListener("focus", function (event) {
    var target = event.target;
    var toolbar = target.tagName != "TEXTAREA" ? null
                : target.closest(".UI_EDITOR_WIKIAREA") ? document.getElementById("wikitoolbar")
                : target.closest(".UI_EDITOR_IMAGEMAPAREA") ? document.getElementById("imagemaptoolbar") : null;
    if (toolbar) {
      area = target;
      target.parentNode.insertBefore(toolbar, target.nextSibling);
      toolbar.style.display = "";
    }
  }, true);

  /* Puts before and after around the selection of the text area (or text in its place), and
     selects what is between. */
  function wrap(before, after, text) {
    var start = area.selectionStart, end = area.selectionEnd, value = area.value;
    text = text == null ? value.substring(start, end) : text;
    area.value = value.substring(0, start) + before + text + after + value.substring(end);
    area.focus();
    area.setSelectionRange(start + before.length, start + before.length + text.length);
    return false;
  }

  /* Inserts the text after the selection, the caret after it. */
  function insert(text) {
    var end = area.selectionEnd + text.length;
    area.value = area.value.substring(0, area.selectionEnd) + text + area.value.substring(area.selectionEnd);
    area.focus();
    area.setSelectionRange(end, end);
    return false;
  }

  /* Changes each line of the selection (or the caret's line) with change(line). */
  function lines(change) {
    var value = area.value, start = value.substring(0, area.selectionStart).lastIndexOf("\n") + 1;
    var end = value.indexOf("\n", area.selectionEnd);
    end = end < 0 ? value.length : end;
    var changed = value.substring(start, end).split("\n").map(change).join("\n");
    area.value = value.substring(0, start) + changed + value.substring(end);
    area.focus();
    area.setSelectionRange(start, start + changed.length);
    return false;
  }

  function prefix(mark) {
    return lines(function (line) {
      return mark + line;
    });
  }

  /* Shows the items of the toolbar of the button (display ""), or hides those that
     wiki.short-toolbar-items does not name (display "none"). */
  function items(event, display) {
    var buttons = event.currentTarget.parentNode.getElementsByTagName("button");
    for (var i = 0; i < buttons.length; i++) {
      if (!/wiki-(short-item|expand-toolbar|reduce-toolbar)/.test(buttons[i].className)) {
        buttons[i].style.display = display;
      }
    }
    return false;
  }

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

  /* The items of the wiki toolbar (WikiToolbar.java: the markup of WikiRenderer); each is the
     onclick of its button, which gets the event. */
  window.WikiToolbar = {
    runLineBreak: function (event) {
      return insert("#\n");
    },
    /* A link to the publication of the selected title (or id). */
    runPublink: function (event) {
      return wrap("[[", "]]");
    },
    runPubUrl: function (event) {
      var url = window.prompt(event.currentTarget.title, "http://");
      return url ? wrap("[[" + url + "][", "]]") : false;
    },
    runInsertMedia: function (event) {
      var path = window.prompt(event.currentTarget.title, "upload/");
      return path ? insert("[media path=\"" + path + "\"/]") : false;
    },
    runBold: function (event) {
      return wrap("*", "*");
    },
    runItalic: function (event) {
      return wrap("_", "_");
    },
    runBoldItalic: function (event) {
      return wrap("__", "__");
    },
    runFixed: function (event) {
      return wrap("=", "=");
    },
    runBoldFixed: function (event) {
      return wrap("==", "==");
    },
    runUnorderedList: function (event) {
      return prefix("   * ");
    },
    runOrderedList: function (event) {
      return prefix("   # ");
    },
    runOutdent: function (event) {
      return lines(function (line) {
        return line.replace(/^ {1,3}/, "");
      });
    },
    runIndent: function (event) {
      return prefix("   ");
    },
    runHeading1: function (event) {
      return prefix("---++ ");
    },
    runHeading2: function (event) {
      return prefix("---+++ ");
    },
    runHeading3: function (event) {
      return prefix("---++++ ");
    },
    runHorizontalRule: function (event) {
      return insert("\n---\n");
    },
    /* Replaces each occurrence of a text (the selected one by default) with another. */
    runSearch: function (event) {
      var title = event.currentTarget.title;
      var search = window.prompt(title, area.value.substring(area.selectionStart, area.selectionEnd));
      var replacement = search ? window.prompt(title + ": " + search, search) : null;
      if (replacement != null) {
        area.value = area.value.split(search).join(replacement);
      }
      return false;
    },
    /* Selects each word that the site's spell checker does not know, and replaces it with the
       suggestion accepted (or the word written in its place) until one is cancelled. */
    runSpell: function (event) {
      var letters = "A-Za-z\u00C0-\u024F'";
      var request = new XMLHttpRequest();
      request.open("POST", "JSON-RPC");
      request.setRequestHeader("Content-Type", "application/json");
      request.onload = function () {
        var answer = JSON.parse(request.responseText), misspelled = answer.result ? answer.result.map : {};
        for (var word in misspelled) {
          var found = new RegExp("(^|[^" + letters + "])" + word + "(?![" + letters + "])").exec(area.value);
          if (found) {
            area.focus();
            area.setSelectionRange(found.index + found[1].length, found.index + found[0].length);
            answer = window.prompt(word + ": " + misspelled[word].join(", "), misspelled[word][0] || word);
            if (answer == null) {
              return;
            }
            wrap("", "", answer);
          }
        }
      };
      request.send(JSON.stringify({ id: 1, method: "TinyMceSpellChecker.spellcheck",
        params: [ area.lang || document.documentElement.lang, area.value.split(new RegExp("[^" + letters + "]+")) ] }));
      return false;
    },
    /* Shows the text as the site shows a wiki field, after the toolbar, or hides it. */
    runPreview: function (event) {
      var toolbar = event.currentTarget.parentNode, preview = toolbar.nextSibling;
      if (preview && preview.className == "wikitoolbar-preview") {
        preview.parentNode.removeChild(preview);
        return false;
      }
      send("POST", "jcore/wiki/wikiPreview.jsp", "text=" + encodeURIComponent(area.value), function (request) {
        preview = document.createElement("div");
        preview.className = "wikitoolbar-preview";
        preview.innerHTML = request.responseText;
        toolbar.parentNode.insertBefore(preview, toolbar.nextSibling);
      });
      return false;
    },
    /* The web help (as the tag webhelp opens it). */
    runHelp: function (event) {
      window.open("daldator/webhelp/" + (document.documentElement.lang || "en") + "/jcms.htm", "WebHelp", "width=800,height=600");
      return false;
    },
    /* A link to the search of the site for a text (the selected one by default). */
    runQuery: function (event) {
      var selected = area.value.substring(area.selectionStart, area.selectionEnd);
      var text = window.prompt(event.currentTarget.title, selected), link = document.createElement("a");
      if (!text) {
        return false;
      }
      link.href = "front/query.jsp?text=" + encodeURIComponent(text);
      return wrap("[[" + link.href + "][", "]]", selected || text);
    },
    runExpandToolbar: function (event) {
      return items(event, "");
    },
    runReduceToolbar: function (event) {
      return items(event, "none");
    },
    /* A shortcode button: its snippet (wiki.shortcode.<code>.snippet) is the label of its icon. */
    runSnippet: function (event, button) {
      var icon = button.firstElementChild;
      return insert(icon.getAttribute("alt") || icon.getAttribute("aria-label") || "");
    },
    /* The image map editor: the image of the field (the image path of its form) after the
       toolbar, on which each rectangle drawn with the mouse is written as an area in the text
       area; again, it closes. */
    runImageMap: function (event) {
      var toolbar = event.currentTarget.parentNode, editor = toolbar.nextSibling, fields = area.form ? area.form.elements : [];
      if (editor && editor.className == "imagemap-editor") {
        editor.parentNode.removeChild(editor);
        return false;
      }
      editor = document.createElement("img");
      editor.className = "imagemap-editor";
      for (var i = 0; i < fields.length && !editor.getAttribute("src"); i++) {
        if (/\.(gif|jpe?g|png)$/i.test(fields[i].value)) {
          editor.src = fields[i].value;
        }
      }
      editor.onmousedown = function (down) {
        editor.onmouseup = function (up) {
          insert("<area shape=\"rect\" coords=\"" + [ Math.min(down.offsetX, up.offsetX), Math.min(down.offsetY, up.offsetY),
            Math.max(down.offsetX, up.offsetX), Math.max(down.offsetY, up.offsetY) ].join(",") + "\" href=\"\" alt=\"\">\n");
        };
        return false;
      };
      if (editor.getAttribute("src")) {
        toolbar.parentNode.insertBefore(editor, toolbar.nextSibling);
      }
      return false;
    }
  };
})();
