// Control Center page: shows the HTML of the plugin's web service and sends the page's forms back to it.
window.registerExtension('zalrolinControlCenter/project_management_page', function (options) {
  var el = options.el;
  var api = (window.baseUrl || '') + '/api/zalrolin/control-center/';

  function call(action, params, post) {
    var init = { credentials: 'same-origin' };
    var url = api + action;
    if (post) {
      var token = document.cookie.match(/(?:^|;\s*)XSRF-TOKEN=([^;]*)/);
      init.method = 'POST';
      init.headers = { 'X-XSRF-TOKEN': token ? decodeURIComponent(token[1]) : '' };
      init.body = new URLSearchParams(params);
    } else {
      url += '?' + new URLSearchParams(params);
    }
    return fetch(url, init).then(function (r) { return r.text(); });
  }

  function filterParams() {
    var params = {};
    new FormData(el.querySelector('#zcc-filter')).forEach(function (value, name) {
      if (value !== '') { params[name] = value; }
    });
    return params;
  }

  function selection() {
    if (el.querySelector('#zcc-all').checked) { return 'all'; }
    return Array.prototype.map.call(el.querySelectorAll('.zcc-select:checked'), function (c) { return c.value; }).join(',');
  }

  function refreshTable() {
    call('filter-project-management-table', filterParams()).then(function (html) {
      el.querySelector('#zcc-table').innerHTML = html;
    });
  }

  function refreshCard() {
    var keys = selection();
    if (keys) {
      call('get-project-management-summary-card', { componentKeys: keys, qualifier: filterParams().qualifier })
        .then(function (html) { el.querySelector('#zcc-card').innerHTML = html; });
    }
  }

  el.addEventListener('submit', function (event) {
    event.preventDefault();
    if (event.target.id === 'zcc-filter') {
      event.target.elements.p.value = '1';
      refreshTable();
    } else if (event.target.id === 'zcc-tag') {
      var params = { componentKeys: selection(), tags: event.target.elements.tags.value, qualifier: filterParams().qualifier };
      call('project-management-summary-tag-projects', params, true).then(function (text) {
        el.querySelector('#zcc-tag-result').textContent = text;
        if (text === 'SUCCESS') { refreshTable(); }
      });
    }
  });

  el.addEventListener('click', function (event) {
    var link = event.target.closest('.zcc-page-link');
    if (link) {
      event.preventDefault();
      el.querySelector('#zcc-filter').elements.p.value = link.getAttribute('data-page');
      refreshTable();
    }
  });

  el.addEventListener('change', function (event) {
    if (event.target.id === 'zcc-all' || event.target.classList.contains('zcc-select')) {
      refreshCard();
    }
  });

  call('project_management', {}).then(function (html) { el.innerHTML = html; });

  return function () { el.innerHTML = ''; };
});
