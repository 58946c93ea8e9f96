// The local workspace's status, as the app pushes it when it changes.
window.__teldelorLocalChanged = function (status) {
  var shown = document.getElementById("local");
  if (shown) shown.textContent = JSON.stringify(status);
};
