/* The rich text editor: TinyMCE (through its jQuery wrapper) on a text area of the wysiwyg control
   (jcore/control/wysiwyg.jsp), with the configuration that its data-wysiwyg-configuration names
   (daldatorWysiwygConfigurations, which WysiwygManager writes), its theme, skin and plugins taken
   from the folder of its data-wysiwyg-path, and the spell checker of the site. */
var daldator = window.daldator || {};
daldator.wysiwyg = daldator.wysiwyg || {};
daldator.wysiwyg.init = function (textarea) {
  var configurations = window.daldatorWysiwygConfigurations || {};
  var options = jQuery.extend({}, configurations[textarea.getAttribute("data-wysiwyg-configuration")] || configurations["default"]);
  // The folder as an absolute URL: TinyMCE does not resolve it against the base of the page
  var folder = document.createElement("a");
  folder.href = textarea.getAttribute("data-wysiwyg-path");
  var circle = daldator.loadingCircle.show(textarea);
  jQuery.extend(options, {
    base_url: folder.href,
    suffix: ".min",
    spellchecker_language: document.documentElement.lang || "en",
    spellchecker_callback: function (method, text, success, failure) {
      // "addToDictionary" is not offered: the answers name no dictionary
      if (method != "spellcheck") {
        success();
        return;
      }
      daldator.wysiwyg.utils.spellcheck(this.getLanguage(), text.match(this.getWordCharPattern()) || [], function (words) {
        success({ words: words });
      }, failure);
    },
    init_instance_callback: function () {
      daldator.loadingCircle.hide(circle);
    }
  });
  jQuery(textarea).tinymce(options);
};
