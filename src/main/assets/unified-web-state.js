// Shares localStorage, document.cookie and the last route across the configured domains through
// the UnifiedWebState JavaScript interface (UnifiedWebStateBridge). Pages elsewhere are left alone.
(function () {
  var bridge = window.UnifiedWebState;
  if (!bridge || window.__unifiedWebStateInstalled || !bridge.isAllowedUrl(location.href)) return;
  window.__unifiedWebStateInstalled = true;

  var storage = {
    getItem: function (key) { return bridge.getItem(location.href, String(key)); },
    setItem: function (key, value) { bridge.setItem(location.href, String(key), String(value)); },
    removeItem: function (key) { bridge.removeItem(location.href, String(key)); },
    clear: function () { bridge.clear(location.href); },
    key: function (index) { return bridge.key(location.href, index); },
    get length() { return bridge.length(location.href); }
  };
  Object.defineProperty(window, 'localStorage', { configurable: true, get: function () { return storage; } });

  Object.defineProperty(document, 'cookie', {
    configurable: true,
    get: function () { return bridge.getCookies(location.href); },
    set: function (value) { bridge.setCookie(location.href, String(value)); }
  });

  function recordRoute() { bridge.recordRoute(location.href); }
  ['pushState', 'replaceState'].forEach(function (name) {
    var original = history[name];
    history[name] = function () {
      var result = original.apply(this, arguments);
      recordRoute();
      return result;
    };
  });
  window.addEventListener('popstate', recordRoute);
  window.addEventListener('hashchange', recordRoute);
})();
