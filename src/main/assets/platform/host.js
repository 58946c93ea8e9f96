// Routes and back from the app; ready, route-accepted, back-exit and the page's colour to the app.
(function () {
  var history_ = [];
  window.__teldelorHost = {
    route: function (route) {
      history_.push(route);
      var shown = document.getElementById("route");
      if (shown) shown.textContent = route.tab + (route.entity ? " / " + route.entity : "");
      __teldelorNative.host({ type: "route-accepted", nonce: route.nonce });
      if (route.focus) __teldelorNative.host({ type: "composer-focused", nonce: route.nonce });
    },
    back: function () {
      if (history_.length > 1) window.__teldelorHost.route(history_.splice(-2, 2)[0]);
      else __teldelorNative.host({ type: "back-exit" });
    }
  };
  document.addEventListener("DOMContentLoaded", function () {
    __teldelorNative.host({ type: "ready" });
    __teldelorNative.host({ type: "theme", color: getComputedStyle(document.body).backgroundColor, dark: true });
  });
})();
