// Security Assessment page: shows the HTML that api/zalrolin/security/cwe_report builds for this component.
window.registerExtension('zalrolinSecurity/cwe_report_page', function (options) {
  var params = new URLSearchParams({ resource: options.component.key });
  var branchLike = options.branchLike || {};
  if (branchLike.key) {
    params.append('pullRequest', branchLike.key);
  } else if (branchLike.name && !branchLike.isMain) {
    params.append('branch', branchLike.name);
  }
  var active = true;
  fetch((window.baseUrl || '') + '/api/zalrolin/security/cwe_report?' + params.toString(), { credentials: 'same-origin' })
    .then(function (response) { return response.text(); })
    .then(function (html) { if (active) { options.el.innerHTML = html; } });
  return function () {
    active = false;
    options.el.innerHTML = '';
  };
});
