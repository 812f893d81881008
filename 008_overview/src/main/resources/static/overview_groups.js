// Page zalrolinPortfolio/overview_groups: shows the HTML of api/zalrolin/overview/report/get_groups?list=overview_groups
window.registerExtension('zalrolinPortfolio/overview_groups', function (options) {
  var base = window.baseUrl || '';
  function load(portfolio) {
    var url = base + '/api/zalrolin/overview/report/get_groups?list=overview_groups' + (portfolio ? '&portfolio=' + encodeURIComponent(portfolio) : '');
    fetch(url, { credentials: 'same-origin' })
      .then(function (response) { return response.text(); })
      .then(function (html) { options.el.innerHTML = html; });
  }
  options.el.addEventListener('click', function (event) {
    var link = event.target.closest('.overview-portfolio');
    if (link) {
      event.preventDefault();
      load(link.getAttribute('data-portfolio'));
    }
  });
  load(null);
  return function () { options.el.innerHTML = ''; };
});
