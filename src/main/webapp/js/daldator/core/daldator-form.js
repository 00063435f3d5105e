/* The form field helpers that the program's widgets and choosers call. */
var JCMS = window.JCMS || {};
window.JCMS = JCMS;
JCMS.form = JCMS.form || {};

/* The data chooser (DataChooserTag): each chosen value is a title input followed by an id input. */

/* Clears a chosen value. */
function blankField(idField, titleField) {
  idField.value = "";
  titleField.value = "";
}

/* The position in form.elements of the first element of that name, -1 when none. */
function getFormElementPos(form, name) {
  for (var i = 0; i < form.elements.length; i++) {
    if (form.elements[i].name == name) {
      return i;
    }
  }
  return -1;
}

/* Removes the value whose id input is at pos (the following values move up, the last is emptied),
   or swaps it with the value above or below, among the title/id pairs of the elements first (the
   first title) to last (the last id). */
function move2FormElement(form, pos, action, first, last) {
  var elts = form.elements;
  var swap = function (a, b) {
    for (var k = 0; k < 2; k++) {
      var value = elts[a - k].value;
      elts[a - k].value = elts[b - k].value;
      elts[b - k].value = value;
    }
  };
  if (action == "up" && pos - 2 > first) {
    swap(pos, pos - 2);
  } else if (action == "down" && pos + 2 <= last) {
    swap(pos, pos + 2);
  } else if (action == "remove") {
    for (var p = pos; p + 2 <= last; p += 2) {
      swap(p, p + 2);
    }
    blankField(elts[last], elts[last - 1]);
  }
}

/* The radio of a chooser's list (WidgetUtil.getRadioInsert): gives the data to the field of the
   page that opened the chooser, as pick() of work/doChooserPick.jsp does. */
function insertLink(id, name, url) {
  return pick(id, name);
}

/* The widgets (AbstractWidget and its editors). The editor of a value is the run of elements before
   its clear link (a.cross), in the item (li) of a multivalued widget or in the widget (div.widget). */
JCMS.form.Widget = (function () {
  var hasClass = function (elt, name) {
    return (" " + elt.className + " ").indexOf(" " + name + " ") >= 0;
  };

  var widgetOf = function (elt) {
    while (elt && !(elt.nodeType == 1 && hasClass(elt, "widget"))) {
      elt = elt.parentNode;
    }
    return elt;
  };

  /* The item (li of ol.wdg-list) of a multivalued widget that holds elt, null when none. */
  var itemOf = function (elt) {
    while (elt && !(elt.tagName == "LI" && elt.parentNode.tagName == "OL" && hasClass(elt.parentNode, "wdg-list"))) {
      elt = elt.parentNode;
    }
    return elt;
  };

  var itemsOf = function (list) {
    var items = [];
    for (var node = list.firstChild; node; node = node.nextSibling) {
      if (node.tagName == "LI" && !hasClass(node, "placeholder")) {
        items.push(node);
      }
    }
    return items;
  };

  var nextItem = function (item, direction) {
    do {
      item = item[direction];
    } while (item && (item.tagName != "LI" || hasClass(item, "placeholder")));
    return item;
  };

  /* The inputs of the editor that elt follows, in their order. */
  var editorFields = function (elt) {
    var fields = [];
    for (var node = elt.previousSibling; node && !(node.nodeType == 1 && hasClass(node, "cross")); node = node.previousSibling) {
      if (node.nodeType == 1) {
        var inner = node.querySelectorAll("input, select, textarea");
        for (var i = inner.length - 1; i >= 0; i--) {
          fields.unshift(inner[i]);
        }
        if (/^(INPUT|SELECT|TEXTAREA)$/.test(node.tagName)) {
          fields.unshift(node);
        }
      }
    }
    return fields;
  };

  var clearFields = function (fields) {
    for (var i = 0; i < fields.length; i++) {
      var field = fields[i];
      if (field.type == "checkbox" || field.type == "radio") {
        field.checked = false;
      } else if (field.tagName == "SELECT") {
        field.selectedIndex = 0;
      } else if (!/^(button|submit|reset|image)$/.test(field.type)) {
        field.value = "";
      }
    }
  };

  var fieldOfClass = function (fields, name) {
    for (var i = 0; i < fields.length; i++) {
      if (hasClass(fields[i], name)) {
        return fields[i];
      }
    }
    return null;
  };

  /* Where the chooser's pick() (work/doChooserPick.jsp) puts a value: the field, from the window
     that opened the chooser. */
  var targetOf = function (field) {
    for (var f = 0; field && f < document.forms.length; f++) {
      for (var e = 0; e < document.forms[f].elements.length; e++) {
        if (document.forms[f].elements[e] == field) {
          return "document.forms[" + f + "].elements[" + e + "].value";
        }
      }
    }
    return "";
  };

  var targetParams = function (input, label) {
    return "targetInput=" + encodeURIComponent(targetOf(input)) + "&targetLabel=" + encodeURIComponent(targetOf(label));
  };

  /* The parameters that the widget tag gives its chooser (chooserQS, rootCat), which it writes as
     the classes name_value after the class DataChooser. */
  var chooserParams = function (elt) {
    var widget = widgetOf(elt), classes = widget ? widget.className.split(/\s+/) : [], params = "";
    for (var i = classes.indexOf("DataChooser") + 1; i > 0 && i < classes.length; i++) {
      var sep = classes[i].indexOf("_");
      if (sep > 0) {
        params += "&" + classes[i].substring(0, sep) + "=" + encodeURIComponent(classes[i].substring(sep + 1));
      }
    }
    return params;
  };

  var openWindow = function (url) {
    Popup.popupWindow(url, "Chooser", 900, 500);
    return false;
  };

  /* Opens the chooser page of the link field (value and label inputs) that elt follows. */
  var openChooser = function (elt, page) {
    var fields = editorFields(elt);
    return openWindow(page + (page.indexOf("?") < 0 ? "?" : "&")
        + targetParams(fieldOfClass(fields, "formChooserfield"), fieldOfClass(fields, "formChooserLabelfield")) + chooserParams(elt));
  };

  /* Opens the page of the text input that elt follows. */
  var openTextChooser = function (elt, page) {
    var input = editorFields(elt)[0];
    return openWindow(page + (page.indexOf("?") < 0 ? "?" : "&") + targetParams(input, null));
  };

  /* Shows the browser's own picker of that type after elt, which gives its value to set; a second
     click takes it away. */
  var openPicker = function (elt, type, value, set) {
    var picker = elt.nextSibling;
    if (picker && picker.className == "wdg-picker") {
      picker.parentNode.removeChild(picker);
      return false;
    }
    picker = document.createElement("input");
    picker.type = type;
    picker.className = "wdg-picker";
    picker.value = value;
    picker.onchange = function () {
      if (picker.value) {
        set(picker.value);
      }
      picker.parentNode.removeChild(picker);
    };
    elt.parentNode.insertBefore(picker, elt.nextSibling);
    picker.focus();
    if (picker.showPicker) {
      try {
        picker.showPicker();
      } catch (e) {
        // no picker outside a click: the input stays for the member to use
      }
    }
    return false;
  };

  /* A picked date (yyyy-MM-dd, and THH:mm with the time) in the pattern of the language file's
     date-format or date-time-format. */
  var formatDate = function (pattern, value) {
    var parts = value.split(/[-T:]/);
    return pattern.replace("yyyy", parts[0]).replace("MM", parts[1]).replace("dd", parts[2])
        .replace("HH", parts[3] || "00").replace("mm", parts[4] || "00");
  };

  return {
    /* The date-format and date-time-format of the language file (languages/en.prop). */
    dateFormat: "MM/dd/yyyy",
    dateTimeFormat: "MM/dd/yyyy HH:mm",

    /* An empty item after the item of elt; from the item tabs (a tab) or the add link of the
       widget, an empty item at the end of each list of the widget, with its tab shown. */
    add: function (elt) {
      var widget = widgetOf(elt), item = itemOf(elt), copy = null;
      var lists = item ? [item.parentNode] : widget.querySelectorAll("ol.wdg-list");
      for (var i = 0; i < lists.length; i++) {
        var items = itemsOf(lists[i]);
        var after = item || items[items.length - 1];
        copy = after.cloneNode(true);
        clearFields(copy.querySelectorAll("input, select, textarea"));
        var ids = copy.querySelectorAll("[id]");
        for (var f = 0; f < ids.length; f++) {
          ids[f].removeAttribute("id");
        }
        lists[i].insertBefore(copy, after.nextSibling);
      }
      var tabs = widget.querySelectorAll("ul.wdg-tab li.dd");
      if (tabs.length > 0) {
        var last = tabs[tabs.length - 1], tab = last.cloneNode(true);
        tab.getElementsByTagName("a")[0].innerHTML = tabs.length + 1;
        last.parentNode.insertBefore(tab, last.nextSibling);
        this.toggle(tab);
      } else if (copy) {
        copy.style.display = "";
      }
      return true;
    },

    /* Takes the item of elt away, or clears it when it is the only one. */
    remove: function (elt) {
      var item = itemOf(elt);
      if (item && itemsOf(item.parentNode).length > 1) {
        item.parentNode.removeChild(item);
      } else {
        clearFields(editorFields(elt));
      }
      return true;
    },

    up: function (elt) {
      var item = itemOf(elt), previous = nextItem(item, "previousSibling");
      if (previous) {
        item.parentNode.insertBefore(item, previous);
      }
      return true;
    },

    down: function (elt) {
      var item = itemOf(elt), next = nextItem(item, "nextSibling");
      if (next) {
        item.parentNode.insertBefore(next, item);
      }
      return true;
    },

    /* Empties the editor of the clear link elt. */
    clear: function (elt) {
      clearFields(editorFields(elt));
      return false;
    },

    /* Shows the item of the tab of elt in each list of the tabbed widget. */
    toggle: function (elt) {
      var tab = elt.tagName == "LI" ? elt : elt.parentNode, index = 0;
      var tabs = tab.parentNode.querySelectorAll("li.dd");
      for (var t = 0; t < tabs.length; t++) {
        tabs[t].className = tabs[t] == tab ? "dd selected" : "dd";
        index = tabs[t] == tab ? t : index;
      }
      var lists = widgetOf(tab).querySelectorAll("ol.wdg-list");
      for (var i = 0; i < lists.length; i++) {
        var items = itemsOf(lists[i]);
        for (var j = 0; j < items.length; j++) {
          items[j].style.display = j == index ? "" : "none";
        }
      }
      return true;
    },

    openPubChooser: function (elt) {
      return openChooser(elt, "work/pubChooser.jsp");
    },

    openMbrChooser: function (elt) {
      return openChooser(elt, "admin/memberChooser.jsp");
    },

    openGrpChooser: function (elt) {
      return openChooser(elt, "admin/groupChooser.jsp");
    },

    openCatChooser: function (elt) {
      return openChooser(elt, "work/categoryChooser.jsp");
    },

    openWSChooser: function (elt) {
      return openChooser(elt, "work/workspace/workspaceChooser.jsp");
    },

    /* The list of the access control lists, which picks one. */
    openAclChooser: function (elt) {
      return openChooser(elt, "admin/accessManager.jsp");
    },

    /* The search of the widget's query, which picks a search. */
    openQueryChooser: function (elt) {
      return openChooser(elt, "front/query.jsp?" + fieldOfClass(editorFields(elt), "formChooserfield").value);
    },

    /* The upload of a document (work/docChooser.jsp, with the query of the add link); given the
       link, the upload's return to work/makeLink2.jsp gives the new document to its field. */
    openDocChooser: function (elt, update, query) {
      var url = "work/docChooser.jsp?nbElt=1&" + query;
      if (elt) {
        var fields = editorFields(elt);
        url = url.replace(/(redirect=[^&]*makeLink2[^&]*)/, "$1" + encodeURIComponent(targetParams(fieldOfClass(fields, "formChooserfield"),
            fieldOfClass(fields, "formChooserLabelfield")) + "&"));
      }
      return openWindow(url);
    },

    /* The media browser, which picks the path of an image or a media. */
    openImageChooser: function (elt) {
      return openTextChooser(elt, "work/mediaBrowser.jsp?media=image");
    },

    openMediaChooser: function (elt) {
      return openTextChooser(elt, "work/mediaBrowser.jsp");
    },

    openColorChooser: function (elt) {
      var input = editorFields(elt)[0];
      return openPicker(elt, "color", /^#[0-9a-f]{6}$/i.test(input.value) ? input.value : "#000000", function (value) {
        input.value = value;
      });
    },

    openDateChooser: function (elt) {
      var input = editorFields(elt)[0], widget = widgetOf(elt), showTime = widget && hasClass(widget, "showTime"), self = this;
      return openPicker(elt, showTime ? "datetime-local" : "date", "", function (value) {
        input.value = formatDate(showTime ? self.dateTimeFormat : self.dateFormat, value);
      });
    },

    /* The value of the duration (hidden input), a count of resolution milliseconds, from its number
       and unit (milliseconds) inputs. */
    updateDuration: function (elt, resolution) {
      var name = elt.name.replace(/_(user|unit)$/, ""), user = elt, hidden = elt, unit = elt;
      while (user && user.name != name + "_user") {
        user = user.previousSibling;
      }
      while (hidden && hidden.name != name) {
        hidden = hidden.previousSibling;
      }
      while (unit && unit.name != name + "_unit") {
        unit = unit.nextSibling;
      }
      var number = parseFloat(user.value);
      hidden.value = isNaN(number) ? "" : Math.round(number * unit.value / resolution);
    }
  };
})();

/* The data chooser's add item (DataChooserTag, after it sets <name>AddCount): posts the form back
   with the op (the tag then prints more fields); submitForm posts the form of the clicked link. */
function submitFormAction(form, op) {
  var input = document.createElement("input");
  input.type = "hidden";
  input.name = op;
  input.value = "true";
  form.appendChild(input);
  form.submit();
}

function submitForm(op) {
  var form = document.activeElement;
  while (form && form.tagName != "FORM") {
    form = form.parentNode;
  }
  submitFormAction(form || document.forms[0], op);
}
