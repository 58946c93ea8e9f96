// The local workspace, asked on the local channel.
window.__teldelorLocal = function (request) { return __teldelorNative.local(request); };
