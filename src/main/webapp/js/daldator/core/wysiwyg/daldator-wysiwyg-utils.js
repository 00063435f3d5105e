/* What the rich text editor asks the site: calls of the session's JSON-RPC bridge (JSON-RPC), and
   the suggestions of the spell checker (TinyMceSpellChecker, which the wysiwyg control registers). */
var daldator = window.daldator || {};
daldator.wysiwyg = daldator.wysiwyg || {};
daldator.wysiwyg.utils = {
  /* Calls the method ("Name.method") of the bridge with the parameters: success gets the result,
     failure the message of the error. */
  jsonRpc: function (method, params, success, failure) {
    var request = new XMLHttpRequest();
    request.open("POST", "JSON-RPC");
    request.setRequestHeader("Content-Type", "application/json");
    request.onload = function () {
      var answer = null;
      try {
        answer = JSON.parse(request.responseText);
      } catch (e) {
        answer = null;
      }
      if (request.status == 200 && answer && !answer.error) {
        success(answer.result);
      } else {
        failure(answer && answer.error ? answer.error.msg : request.status + " " + request.statusText);
      }
    };
    request.onerror = function () {
      failure(request.statusText);
    };
    request.send(JSON.stringify({ id: 1, method: method, params: params }));
  },
  /* The spell checker's suggestions for the words in the language: success gets an object of each
     misspelled word to the array of its suggestions. */
  spellcheck: function (language, words, success, failure) {
    daldator.wysiwyg.utils.jsonRpc("TinyMceSpellChecker.spellcheck", [ language, words ], function (result) {
      success(result && result.map ? result.map : {});
    }, failure);
  }
};
