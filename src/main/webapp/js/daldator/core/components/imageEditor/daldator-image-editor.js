/* The image editor's links (class js-image-editor, from ImageEditorManager: the context menu of a
   document, the document editors): a click opens the image editor of the document of the link's
   data-daldator-image-editor-context (its dataId), work/media/editImage.jsp. */
document.addEventListener("click", function (event) {
  var link = event.target.closest ? event.target.closest(".js-image-editor") : null;
  if (!link || !link.getAttribute("data-daldator-image-editor-context")) {
    return;
  }
  var context = JSON.parse(link.getAttribute("data-daldator-image-editor-context"));
  event.preventDefault();
  window.location.href = "work/media/editImage.jsp?fd=" + encodeURIComponent(context.dataId);
});
