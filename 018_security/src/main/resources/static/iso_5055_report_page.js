// Security Assessment (ISO 5055) page: shows the HTML that api/zalrolin/security/iso_5055_report builds for this
// component and a link to the PDF (iso_5055_pdf).
window.registerExtension('zalrolinSecurity/iso_5055_report_page', function (options) {
  var params = new URLSearchParams({ resource: options.component.key });
  var branchLike = options.branchLike || {};
  if (branchLike.key) {
    params.append('pullRequest', branchLike.key);
  } else if (branchLike.name && !branchLike.isMain) {
    params.append('branch', branchLike.name);
  }
  var api = (window.baseUrl || '') + '/api/zalrolin/security/';
  var active = true;
  fetch(api + 'iso_5055_report?' + params.toString(), { credentials: 'same-origin' })
    .then(function (response) { return response.text(); })
    .then(function (html) {
      if (active) { options.el.innerHTML = '<p><a href="' + api + 'iso_5055_pdf?' + params.toString() + '">PDF</a></p>' + html; }
    });
  return function () {
    active = false;
    options.el.innerHTML = '';
  };
});
