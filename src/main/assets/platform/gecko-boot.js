// The page side of the native bridge: the secret from #fk= goes into the fk_k cookie, posts go to
// the bridge listener (/__native/msg?ch=host|native|local), and the calls the app pushes on the
// event stream run the function they name.
(function () {
  var match = /[#&]fk=([0-9a-f]+)/.exec(location.hash);
  if (match) {
    sessionStorage.setItem("fk", match[1]);
    document.cookie = "fk_k=" + match[1] + "; path=/; SameSite=Strict";
    history.replaceState(null, "", location.pathname + location.search);
  }
  var secret = sessionStorage.getItem("fk") || "";
  function post(channel, payload) {
    return fetch(window.__FK_BRIDGE + "/__native/msg?ch=" + channel, {
      method: "POST", headers: { "X-FK": secret, "Content-Type": "application/json" },
      body: JSON.stringify(payload)
    }).then(function (answer) { return answer.text(); })
      .then(function (text) { return text ? JSON.parse(text) : null; });
  }
  function run(name, arg) {
    var target = window, parts = name.split(".");
    for (var i = 0; i < parts.length - 1 && target; i++) target = target[parts[i]];
    var method = target && target[parts[parts.length - 1]];
    if (typeof method === "function") method.call(target, arg);
  }
  window.__teldelorNative = {
    host: function (message) { return post("host", message); },
    send: function (message) { return post("native", message); },
    local: function (request) { return post("local", request); }
  };
  var events = new EventSource(window.__FK_BRIDGE + "/__native/events?k=" + secret);
  events.onmessage = function (event) {
    var message = JSON.parse(event.data);
    run(message.call, message.arg);
  };
})();
