/*
 * Serves the project management summary card as rendered HTML. handle picks the user's locale and
 * checks the plugin license. When the license is valid, it resolves the selected component keys
 * from the request and passes them to renderTemplate; otherwise it renders the invalid-license
 * page. renderTemplate fetches ncloc and ncloc_language_distribution measures for those keys and
 * totals lines overall and per language. It then fills a Velocity template with formatted numbers,
 * percentages, and language names taken from the cache entry that the project list page fills.
 */
package com.zalrolin.sonar.plugins.controlcenter.project.management;

import com.zalrolin.sonar.plugins.controlcenter.ControlCenterPlugin;
import com.zalrolin.sonar.plugins.controlcenter.cache.ZalrolinCacheManager;
import com.zalrolin.sonar.plugins.controlcenter.model.LanguageDistribution;
import com.zalrolin.sonar.plugins.controlcenter.utils.ParamsUtils;
import com.zalrolin.sonar.plugins.controlcenter.utils.ProjectManagementUtils;
import com.zalrolin.sonar.plugins.controlcenter.utils.TemplateUtils;

import es.lornelio.api.SonarQubeMeasure;
import es.lornelio.api.SonarQubeMetric;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.MapUtil;

import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class ProjectManagementRefreshSummaryCardHandler implements RequestHandler {
  private static final Logger LOG = Loggers.get(ProjectManagementRefreshSummaryCardHandler.class);

  @Override
  public void handle(Request request, Response response) throws Exception {
    // try-with-resources closes the response stream after the bytes are written, also when an
    // exception leaves the block; the output is always encoded as UTF-8.
    try (OutputStream output = response.stream().output()) {
      Locale locale = ParamsUtils.getUserLocaleFromRequest(request);
      String templateRendered;
      if (ControlCenterPlugin.getLicenseChecker().isValidLicense()) {
        Map<String, String[]> requestParamMap = request.getParams();

        // Get application qualifier
        SonarQubeQualifier qualifier = es.lornelio.utils.ParamsUtils.getSonarQubeQualifierByResponseQualifier(
            requestParamMap
                .getOrDefault(ParamsUtils.QUALIFIER_PARAM, new String[]{""})[0]);

        // Get component keys
        WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
        // A SonarQubeException from paging the project search is not caught here and leaves
        // handle, whereas failures inside renderTemplate become the error page.
        List<String> componentKeys = ProjectManagementUtils.getComponentKeysParamFromRequest(requestParamMap, wsClient);
        templateRendered = renderTemplate(wsClient, locale, componentKeys, qualifier);
      } else {
        templateRendered = TemplateUtils.renderSimpleTemplate(
            "/static/templates/invalid-license.vm", locale);
      }
      output.write(templateRendered.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Any exception during measure retrieval, parsing or rendering is caught at the end and turned
   * into the error template with its message. An empty key list skips the measure call and gives a
   * card with 0 lines and no languages.
   */
  protected String renderTemplate(WsClient wsClient, Locale locale, List<String> componentKeys,
      SonarQubeQualifier qualifier) {
    try {
      Template template = TemplateUtils.getTemplate("/static/templates/project-management-summary-card.vm");
      long allProjectsNcloc = 0;
      Map<String, Integer> languageDistributionStringHashMap = new HashMap<>();
      if (!componentKeys.isEmpty()) {
        SonarQubeMeasureManager sonarQubeMeasureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(
            wsClient, locale);

        // Get measures by componentKey
        List<SonarQubeMeasure> measureList = sonarQubeMeasureManager.getMeasures(componentKeys,
            Arrays.asList("ncloc", "ncloc_language_distribution"));

        // Each measure carries the metrics of one component. ncloc values add to the running total
        // and language distributions merge into the running per-language counts, so the result
        // covers all selected components.
        for (SonarQubeMeasure measure : measureList) {

          for (SonarQubeMetric sonarQubeMetric : measure.getSonarQubeMetricList()) {

            if (sonarQubeMetric.getKey().equals("ncloc")) {
              allProjectsNcloc = ProjectManagementUtils.computeTotalNcloc(locale, allProjectsNcloc,
                  sonarQubeMetric);

              // Process ncloc language
            } else if (sonarQubeMetric.getKey().equals("ncloc_language_distribution")) {
              // putAll overwrites each language present in this metric with its new running total
              // and keeps the other languages as they were.
              languageDistributionStringHashMap.putAll(
                  ProjectManagementUtils.processLanguageDistributionMeasure(
                      languageDistributionStringHashMap, sonarQubeMetric));
            }
          }
        }

        // Sort everything
        languageDistributionStringHashMap = MapUtil.sortByValue(languageDistributionStringHashMap);
      }

      Map<String, Double> languageDistributionPercentageMap = ProjectManagementUtils.getLanguageDistributionPercentageMap(
          allProjectsNcloc, languageDistributionStringHashMap);
      Map<String, String> instanceLanguageMap;
      // The language name map exists only after getProjectsParam has stored it; without it, each
      // language shows its key as its name. The cast is unchecked and relies on the map stored
      // there having String keys and values.
      if (ZalrolinCacheManager.getCacheInstance()
          .containsProperty("INSTANCE_LANGUAGE_MAP")) {
        instanceLanguageMap = (Map<String, String>) ZalrolinCacheManager.getCacheInstance()
            .get("INSTANCE_LANGUAGE_MAP");
      } else {
        instanceLanguageMap = new HashMap<>();
      }

      List<LanguageDistribution> languageDistributionList = new ArrayList<>();
      languageDistributionStringHashMap.forEach((k, v) -> {
        // The raw percentage goes into languagePercentageValue, while the displayed form is passed
        // as a fraction: 37.5 becomes 0.375.
        double actualLanguagePercentage = languageDistributionPercentageMap.getOrDefault(k, 0.0);
        LanguageDistribution languageDistribution = new LanguageDistribution(k);
        languageDistribution.setLanguagePercentageValue(String.valueOf(actualLanguagePercentage));
        languageDistribution.setLanguagePercentage(
            FormatUtils.getPercentage(locale).format(actualLanguagePercentage / 100));
        languageDistribution.setLanguageCodeLines(FormatUtils.getNumber(locale).format(v));
        languageDistribution.setLanguageName(instanceLanguageMap.getOrDefault(k, k));
        languageDistributionList.add(languageDistribution);
      });

      // Load Velocity context.
      VelocityContext context = new VelocityContext(TemplateUtils.getRequiredParams(locale));

      // Add params to the context.
      context.put(ParamsUtils.ALL_PROJECTS_NCLOC_PARAM,
          FormatUtils.getNumber(locale).format(allProjectsNcloc));
      // This counts the keys requested, not the components that returned measures.
      context.put(ParamsUtils.SELECTED_PROJECTS_PARAM,
          FormatUtils.getNumber(locale).format(componentKeys.size()));
      context.put(ParamsUtils.SONARQUBE_QUALIFIER_NAME_PARAM, qualifier);
      context.put(ParamsUtils.ALL_PROJECTS_NCLOC_SIZE_PARAM,
          FormatUtils.toSizeRating(allProjectsNcloc));
      context.put(ParamsUtils.LANGUAGE_DISTRIBUTION_LIST_PARAM, languageDistributionList);

      // Render
      StringWriter stringWriter = new StringWriter();
      template.merge(context, stringWriter);
      return stringWriter.toString();
    } catch (Exception e) {
      LOG.error("Error rendering Summary Card, reason: {}", e.getMessage());
      LOG.debug("Error rendering Summary Card", e);
      return TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(),
          locale);
    }
  }
}
