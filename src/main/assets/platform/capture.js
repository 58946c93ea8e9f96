// Recording: the page asks with a capture message; the app pushes its state, the level and the
// alarm settings.
window.__teldelorCapture = function (action, purpose) {
  return __teldelorNative.send({ type: "capture", action: action, purpose: purpose || "note" });
};
window.__teldelorCaptureState = function (state) {
  var shown = document.getElementById("capture");
  if (shown) shown.textContent = state.active ? "●" : "";
};
window.__teldelorLevel = function (level) { window.__teldelorLastLevel = level; };
window.__teldelorUpdateAlarmSettings = function (settings) { window.__teldelorAlarmSettings = settings; };
