// SQALE administration page: shows the HTML of api/zalrolin/sqale/admin_page and runs load_old_model.
window.registerExtension('zalrolinSqale/admin_page', function (options) {
  var base = window.baseUrl || '';
  var el = options.el;
  fetch(base + '/api/zalrolin/sqale/admin_page', { credentials: 'same-origin' })
    .then(function (response) { return response.text(); })
    .then(function (html) {
      el.innerHTML = html;
      var button = el.querySelector('#zalrolin-sqale-load-model');
      if (button) {
        button.addEventListener('click', function () {
          var status = el.querySelector('#zalrolin-sqale-load-model-status');
          fetch(button.getAttribute('data-url'), { credentials: 'same-origin' })
            .then(function (response) { return response.json(); })
            .then(function (json) { status.textContent = json.status; });
        });
      }
    });
  return function () { el.innerHTML = ''; };
});
