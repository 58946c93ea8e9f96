// The chat widget's turn, as the app pushes it.
window.__teldelorWidgetChat = { state: null, update: function (state) { this.state = state; } };
