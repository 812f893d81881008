// Project Tag page: shows the HTML of the plugin's web service; its button runs updateTags.
window.registerExtension('zalrolinProjectTag/project_tag_page', function (options) {
  var el = options.el;
  var api = (window.baseUrl || '') + '/api/zalrolin/projecttag/';

  el.addEventListener('click', function (event) {
    if (event.target.id === 'zpt-update') {
      fetch(api + 'updateTags', { credentials: 'same-origin' })
        .then(function (r) { return r.json(); })
        .then(function (result) {
          el.querySelector('#zpt-result').textContent =
            result.status + ': ' + result.processedProjects + ' / ' + result.totalProjects;
        });
    }
  });

  fetch(api + 'render', { credentials: 'same-origin' })
    .then(function (r) { return r.text(); })
    .then(function (html) { el.innerHTML = html; });

  return function () { el.innerHTML = ''; };
});
