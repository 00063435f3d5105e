/*
 * The "back to top" link of a page-builder page whose field displayScrollToTop is on
 * (JPortalDisplayHandler.addFrontEndDependencies): a link fixed at the bottom of the window
 * (jportal-fulldisplay-fixed-bottom.css) that goes back to the top of the page.
 */
(function () {
  var link = document.createElement("a");
  link.href = "#";
  link.className = "jportal-scroll-to-top";
  link.textContent = "\u2191";
  link.onclick = function (event) {
    event.preventDefault();
    window.scrollTo(0, 0);
  };
  document.body.appendChild(link);
})();
