// Reporting page: shows the HTML that api/zalrolin/report/page renders for the current component.
window.registerExtension('zalrolinReport/report_page', function (options) {
  var base = window.baseUrl || '';
  var component = options.component.key;
  var branchLike = options.branchLike || {};
  // A pull request carries a key; a branch carries a name (the main branch needs no parameter).
  var branchParam = branchLike.key ? '&pullRequest=' + encodeURIComponent(branchLike.key)
    : (branchLike.name && !branchLike.isMain ? '&branch=' + encodeURIComponent(branchLike.name) : '');

  function load(extra) {
    fetch(base + '/api/zalrolin/report/page?resource=' + encodeURIComponent(component) + extra, { credentials: 'same-origin' })
      .then(function (r) { return r.text(); })
      .then(function (html) { options.el.innerHTML = html; });
  }

  function onChange(event) {
    if (event.target.classList.contains('zalrolin-report-branch')) {
      load('&branch=' + encodeURIComponent(event.target.value));
    } else if (event.target.classList.contains('zalrolin-report-pull-request')) {
      load('&pullRequest=' + encodeURIComponent(event.target.value));
    }
  }

  function onSubmit(event) {
    if (!event.target.classList.contains('zalrolin-report-email')) {
      return;
    }
    event.preventDefault();
    var emails = event.target.elements.emails.value;
    var branch = options.el.querySelector('.zalrolin-report-branch');
    var pullRequest = options.el.querySelector('.zalrolin-report-pull-request');
    var body = {
      resource: component,
      branch: branch ? branch.value : null,
      pullRequest: pullRequest ? pullRequest.value : null,
      emails: emails
    };
    var result = options.el.querySelector('.zalrolin-report-email-result');
    fetch(base + '/api/zalrolin/report/email?resource=' + encodeURIComponent(component) + '&emails=' + encodeURIComponent(emails), {
      method: 'POST',
      credentials: 'same-origin',
      headers: { 'Content-Type': 'application/json', 'X-XSRF-TOKEN': (document.cookie.match(/XSRF-TOKEN=([^;]+)/) || [])[1] || '' },
      body: JSON.stringify(body)
    }).then(function (r) { return r.json(); })
      .then(function (json) { result.textContent = json.message || json.reason || ''; });
  }

  options.el.addEventListener('change', onChange);
  options.el.addEventListener('submit', onSubmit);
  load(branchParam);

  return function () {
    options.el.removeEventListener('change', onChange);
    options.el.removeEventListener('submit', onSubmit);
    options.el.innerHTML = '';
  };
});
