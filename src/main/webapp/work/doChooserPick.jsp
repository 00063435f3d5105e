<%--
  Included by the chooser pages: pick(id, label) gives the chosen data to the page that opened
  the chooser, in the fields that its parameters targetInput and targetLabel name (such as
  "document.form.field.value"), and closes the chooser; pickChecked(form) gives the checked ones.
--%><script>
var chooserTargets = [ "<%= HttpUtil.encodeForJavaScript(Util.getString(request.getParameter("targetInput"), "")) %>",
                       "<%= HttpUtil.encodeForJavaScript(Util.getString(request.getParameter("targetLabel"), "")) %>" ];
function setInOpener(path, value) {
  var names = path.match(/[A-Za-z_$][\w$]*|\d+/g), o = window.opener;
  for (var i = 0; o && names && i < names.length - 1; i++) { o = o[names[i]]; }
  if (o && names) { o[names[names.length - 1]] = value; }
}
function pick(id, label) {
  setInOpener(chooserTargets[0], id);
  setInOpener(chooserTargets[1], label);
  if (window.opener) { window.close(); }
  return false;
}
function pickChecked(form) {
  var ids = [], labels = [];
  for (var i = 0; i < form.elements.length; i++) {
    if (form.elements[i].name == "chosen" && form.elements[i].checked) {
      ids.push(form.elements[i].value);
      labels.push(form.elements[i].title);
    }
  }
  return pick(ids.join(","), labels.join(", "));
}
</script>
