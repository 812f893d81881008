// Page "zalrolinUniversalPluginManager/settings": shows the HTML that the api/zalrolin/upm web service
// renders and sends the page's buttons and forms back to it.
window.registerExtension('zalrolinUniversalPluginManager/settings', function (options) {
  var el = options.el;
  var api = (window.baseUrl || '') + '/api/zalrolin/upm/';

  function xsrfToken() {
    var match = document.cookie.match(/(?:^|;\s*)XSRF-TOKEN=([^;]+)/);
    return match ? decodeURIComponent(match[1]) : '';
  }

  function get(action) {
    return fetch(api + action, { credentials: 'same-origin' }).then(function (r) { return r.text(); });
  }

  function post(action, params) {
    return fetch(api + action, {
      method: 'POST',
      credentials: 'same-origin',
      headers: { 'X-XSRF-TOKEN': xsrfToken(), 'Content-Type': 'application/x-www-form-urlencoded' },
      body: new URLSearchParams(params)
    });
  }

  function message(text) {
    var p = el.querySelector('.upm-message');
    if (p) { p.textContent = text; }
  }

  // The main panel must come first: it fills the installed-plugins cache that the two cards read.
  function show(html) {
    el.innerHTML = html;
    get('renderZalrolinPlugins').then(function (h) { el.querySelector('#upm-zalrolin-plugins').innerHTML = h; });
    get('renderUserLocalPlugins').then(function (h) { el.querySelector('#upm-user-local-plugins').innerHTML = h; });
  }

  function load() {
    get('render').then(show);
  }

  function run(action, params) {
    message('...');
    post(action, params).then(function (r) {
      if (action === 'updateLicense') { load(); return; }
      if (r.status === 200) { r.text().then(show); return; }
      r.text().then(function () {
        load();
        setTimeout(function () { message(action + ': error ' + r.status + (r.status === 600 ? ' (the file is not a plugin)' : '')); }, 500);
      });
    }).catch(function () { load(); setTimeout(function () { message(action + ': refused'); }, 500); });
  }

  el.addEventListener('click', function (e) {
    var button = e.target.closest('[data-upm-action]');
    if (!button) { return; }
    var action = button.getAttribute('data-upm-action');
    if (action === 'install') { run('install', { downloadUrl: button.getAttribute('data-download-url') }); }
    if (action === 'uninstall') { run('uninstall', { pluginKey: button.getAttribute('data-plugin-key') }); }
    if (action === 'revert') { run('revert', {}); }
  });

  el.addEventListener('submit', function (e) {
    var form = e.target.closest('[data-upm-form]');
    if (!form) { return; }
    e.preventDefault();
    var action = form.getAttribute('data-upm-form');
    if (action === 'upload') {
      var file = form.querySelector('input[type=file]').files[0];
      var reader = new FileReader();
      reader.onload = function () {
        // The web service takes the jar as Base64 text in the form field sonarQubePlugin.
        run('upload', { sonarQubePlugin: String(reader.result).split(',')[1] || '' });
      };
      reader.readAsDataURL(file);
    } else {
      run(action, Object.fromEntries(new FormData(form)));
    }
  });

  load();
  return function () { el.innerHTML = ''; };
});
