/* The loading circle: a turning circle beside an element while something loads for it (the rich
   text editor while it starts), css/daldator/core/components/loading/daldator-loading-circle.css. */
var daldator = window.daldator || {};
daldator.loadingCircle = {
  /* Shows a loading circle after the element and returns it. */
  show: function (element) {
    var circle = document.createElement("span");
    circle.className = "daldator-loading-circle";
    circle.setAttribute("role", "progressbar");
    element.parentNode.insertBefore(circle, element.nextSibling);
    return circle;
  },
  /* Removes a loading circle that show returned. */
  hide: function (circle) {
    if (circle && circle.parentNode) {
      circle.parentNode.removeChild(circle);
    }
  }
};
