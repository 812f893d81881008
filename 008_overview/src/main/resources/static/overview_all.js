// Page zalrolinPortfolio/overview_all: shows the HTML of api/zalrolin/overview/report/get_all
window.registerExtension('zalrolinPortfolio/overview_all', function (options) {
  var base = window.baseUrl || '';
  function load(branch) {
    var url = base + '/api/zalrolin/overview/report/get_all' + (branch ? '?branch=' + encodeURIComponent(branch) : '');
    fetch(url, { credentials: 'same-origin' })
      .then(function (response) { return response.text(); })
      .then(function (html) { options.el.innerHTML = html; });
  }
  options.el.addEventListener('click', function (event) {
    var link = event.target.closest('.overview-branch');
    if (link) {
      event.preventDefault();
      load(link.getAttribute('data-branch'));
    }
  });
  load(null);
  return function () { options.el.innerHTML = ''; };
});
