// Rating Report page: shows the HTML report of the plugin's web service for the current project.
window.registerExtension('zalrolinRatingReport/rating_report_page', function (options) {
  var el = options.el;
  var api = (window.baseUrl || '') + '/api/zalrolin/rating/report/render';
  var branchLike = options.branchLike || {};

  function load(params) {
    params.projectKey = options.component.key;
    fetch(api + '?' + new URLSearchParams(params), { credentials: 'same-origin' })
      .then(function (r) { return r.text(); })
      .then(function (html) { el.innerHTML = html; });
  }

  el.addEventListener('change', function (event) {
    if (event.target.id === 'zrr-branch') {
      load({ branch: event.target.value });
    } else if (event.target.id === 'zrr-pull-request') {
      load({ pullRequest: event.target.value });
    }
  });

  if (branchLike.key) {
    load({ pullRequest: branchLike.key });
  } else if (branchLike.name && !branchLike.isMain) {
    load({ branch: branchLike.name });
  } else {
    load({});
  }

  return function () { el.innerHTML = ''; };
});
