/* Starts the rich text editor (daldator-wysiwyg.js) on each text area of the wysiwyg control of the
   page, once the page is loaded. */
jQuery(function () {
  jQuery("textarea[data-wysiwyg-configuration]").each(function () {
    daldator.wysiwyg.init(this);
  });
});
