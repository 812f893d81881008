// Security Assessment (OWASP ASVS) page: shows the HTML that api/zalrolin/security/asvs_report builds for this
// component, a link to the PDF (asvs_pdf) and the requirements-by-rating figures of the page's chart data.
window.registerExtension('zalrolinSecurity/asvs_report_page', function (options) {
  var params = new URLSearchParams({ resource: options.component.key });
  var branchLike = options.branchLike || {};
  if (branchLike.key) {
    params.append('pullRequest', branchLike.key);
  } else if (branchLike.name && !branchLike.isMain) {
    params.append('branch', branchLike.name);
  }
  var api = (window.baseUrl || '') + '/api/zalrolin/security/';
  var active = true;
  fetch(api + 'asvs_report?' + params.toString(), { credentials: 'same-origin' })
    .then(function (response) { return response.text(); })
    .then(function (html) {
      if (!active) { return; }
      options.el.innerHTML = '<p><a href="' + api + 'asvs_pdf?' + params.toString() + '">PDF</a></p>' + html;
      var chart = options.el.querySelector('.asvs-chart');
      if (chart) {
        // The chart data is form-encoded (spaces as '+') Chart.js JSON: list its labels and values.
        var data = JSON.parse(decodeURIComponent(chart.getAttribute('data-chart').replace(/\+/g, ' '))).data;
        chart.innerHTML = '<ul>' + data.labels.map(function (label, i) {
          return '<li style="color:' + data.datasets[0].backgroundColor[i] + '">' + label + ': ' + data.datasets[0].data[i] + '</li>';
        }).join('') + '</ul>';
      }
    });
  return function () {
    active = false;
    options.el.innerHTML = '';
  };
});
