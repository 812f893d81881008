// SQALE report page: shows the HTML that api/zalrolin/sqale/report renders for the component.
window.registerExtension('zalrolinSqale/component_page', function (options) {
  var base = window.baseUrl || '';
  var el = options.el;
  function load(branch) {
    var url = base + '/api/zalrolin/sqale/report?resource=' + encodeURIComponent(options.component.key);
    if (branch) {
      url += '&branch=' + encodeURIComponent(branch);
    }
    fetch(url, { credentials: 'same-origin' })
      .then(function (response) { return response.text(); })
      .then(function (html) {
        el.innerHTML = html;
        var select = el.querySelector('.zalrolin-sqale-branch select');
        if (select) {
          select.addEventListener('change', function () { load(select.value); });
        }
      });
  }
  load(new URLSearchParams(window.location.search).get('branch'));
  return function () { el.innerHTML = ''; };
});
