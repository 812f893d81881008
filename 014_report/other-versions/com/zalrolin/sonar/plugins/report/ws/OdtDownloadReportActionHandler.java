package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.ReportPlugin;
import com.zalrolin.sonar.plugins.report.model.OdtIssuesBreakdown;
import com.zalrolin.sonar.plugins.report.model.OdtQualityGateDetails;
import com.zalrolin.sonar.plugins.report.odt.ReportEngine;
import com.zalrolin.sonar.plugins.report.odt.ReportEngineException;
import com.zalrolin.sonar.plugins.report.odt.ReportEngineMap;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.api.Metric;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeMeasure;
import es.lornelio.api.SonarQubeMetric;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.api.SonarQubeQualityGate;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeMetricManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.ParamsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.Duration;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.utils.text.JsonWriter;
import org.sonarqube.ws.ProjectAnalyses;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.projectanalyses.SearchRequest;

/**
 * Web service handler that builds a template map from project measures, issues and quality gate
 * data, then streams an ODT document generated from the configured template.
 */
public class OdtDownloadReportActionHandler implements RequestHandler {

  private static final Logger LOG = Loggers.get(OdtDownloadReportActionHandler.class);
  /**
   * Suffix for the numeric copy of INT and PERCENT metrics. For example, "coverage" also yields
   * "coverage_number".
   */
  public static final String NUMBER_METRIC_KEY_SUFFIX = "_number";

  @Override
  public void handle(Request request, Response response) throws Exception {

    String resource = request.mandatoryParam("resource");
    // An absent optional parameter becomes null. A null branch is later replaced by the main
    // branch unless a pull request is given.
    String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
    String pullRequest = request.getParam("pullRequest").isPresent() ? request.getParam("pullRequest").getValue() : null;

    LOG.info("Requesting odt download for {} and branch {}", resource, branch);

    Locale userLocale = ReportWebService.getUserLocaleFromRequest(request);

    WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
    SonarQubeProjectManager projectApis = new SonarQubeProjectManager(wsClient, userLocale);
    SonarQubeQualifier sonarQubeQualifier = projectApis.getSonarQubeQualifier(resource);
    // Obtenemos el setting para saber si el usuario puede generar los informes
    SonarQubeSettingsManager settingsApis = new SonarQubeSettingsManager(wsClient);
    boolean enableOdtCustomReport = ReportUtils.isEnableOdtCustomReport(resource, settingsApis, sonarQubeQualifier);

    // The license is checked before the ODT setting. An invalid license returns no content even
    // when the report is enabled. A disabled report answers with a JSON error body instead of a
    // document.
    if (ReportPlugin.getLicenseChecker().isValidLicense()) {
      if (enableOdtCustomReport) {
        generateOdt(response, resource, branch, pullRequest, userLocale, wsClient);
      } else {
        try (JsonWriter json = response.newJsonWriter()) {
          json.beginObject().prop("error", "Custom Report (ODT) is disabled").endObject();
        }
        response.stream().output();
      }
    } else {
      // No content, the license is invalid
      response.noContent();
    }

    LOG.info("ODT report downloaded for " + resource);
  }

  private void generateOdt(Response response, String resource, String branch, String pullRequest, Locale locale,
      WsClient wsClient2) throws SonarQubeException {
    LOG.debug("Creating managers to retrieve information...");
    // Obtenemos el SonarQubeProjectManager
    SonarQubeProjectManager projectApis = new SonarQubeProjectManager(wsClient2, locale);
    // Obtenemos el SonarQubeSettingsManager
    SonarQubeSettingsManager settingsApis = new SonarQubeSettingsManager(wsClient2);
    // Obtenemos el SonarQubeMeasureManager
    SonarQubeMeasureManager measureApis = new SonarQubeMeasureManager(wsClient2, locale);
    // Obtenemos el SonarQubeMetricManager
    SonarQubeMetricManager metricApis = new SonarQubeMetricManager(wsClient2);
    // Obtenemos el SonarQubeIssueManager
    SonarQubeIssueManager issueApis = new SonarQubeIssueManager(wsClient2, locale);
    // Generamos una lista con las claves de todas las métricas disponibles
    List<String> metricKeysSelected = getMetricKeys(new ArrayList<Metric>(metricApis.getMetrics().values()));

    LOG.debug("Requesting project information for " + resource);
    // Obtenemos la información básica del proyecto
    SonarQubeProject project = projectApis.getSonarQubeProjectWithBasicInfo(resource, branch);

    // Si no viene el parámetro branch y pull request rellenado, cogemos el principal como el seleccionado
    if (branch == null && !ParamUtils.hasValue(pullRequest)) {
      // This runs only when neither a branch nor a non-empty pull request was passed. The resolved
      // name is used for every later lookup and is shown as branch_name.
      branch = project.getMainBranch().getName();
      LOG.debug("ODT Report for branch: {}", branch);
    }
    // Rellenamos el nombre del branch
    project.setBranchName(branch);
    // Obtenemos información del proyecto
    if (SonarQubeQualifier.PROJECT.equals(project.getSonarQubeQualifier())) {
      // Si la clave del componente es un PROYECTO, obtenemos info
      project.setLastAnalysis(projectApis.getProjectAnalysisDate(resource, branch));
      project.setQualityGate(projectApis.getProjectStatusResponse(resource, branch, pullRequest).getProjectStatus());
    }

    // Relies on the qualifier set by the basic-info call above, because portfolios skip the
    // analysis search.
    ProjectAnalyses.Analysis projectAnalysis = getProjectAnalysis(resource, branch, pullRequest, wsClient2, project);

    LOG.debug("Project data retrieved.");

    Map<String, String> reportServiceMap = new HashMap<>();
    Map<String, Object> reportServiceNumberMap = new HashMap<>();

    // Obtenemos las métricas del proyecto
    List<SonarQubeMeasure> measureList = measureApis.getMeasures(resource, branch, pullRequest, metricKeysSelected);

    LOG.debug("Project measures and issues retrieved for selected branch: {}", branch);

    // Recorremos todas las medidas y las insertamos en un mapa
    for (SonarQubeMeasure measure : measureList) {
      LOG.debug("Measure {}", measure.getName());
      // Recorremos las métricas
      for (SonarQubeMetric smetric : measure.getSonarQubeMetricList()) {
        // MILLISEC metrics also get a readable "<key>_duration" text entry. Their value must parse
        // as a long, or Long.parseLong throws and the report is not generated.
        LOG.debug("{} ({}): {}", smetric.getKey(), smetric.getType(), smetric.getValue());
        // Además, añadimos el sufijo cuando la metric sea de tipo DURATION --> _duration
        if (smetric.getType().equals("MILLISEC")) {
          // Lo añadimos como un sufijo DURATION para un parseo fácil
          String keyDuration = smetric.getKey() + "_duration";
          // Obtenemos el valor de la métrica
          String durationValue = getPrettyDurationValue(Long.parseLong(smetric.getValue()));
          // Añadimos al mapa
          reportServiceMap.put(keyDuration, durationValue);
          LOG.debug("{} (DURATION): {}", smetric.getKey() + "_duration", durationValue);
        }
        // Cuando la métrica sea de tipo INT --> _number para luego obtenerlo en el xml
        reportServiceNumberMap.putAll(getIntMapValue(locale, smetric));
        // Formateamos y obtenemos los datos para la key del porcentage --> _number para luego obtenerlo en el xml
        reportServiceNumberMap.putAll(getPercentMapValue(locale, smetric));
        // Añadimos al mapa la pareja clave-valor
        reportServiceMap.put(smetric.getKey(), smetric.getValue());
      }
    }

    // Obtenemos issues
    LOG.debug("Getting issues breakdown for project {}", resource);
    SonarQubeIssuesBreakdown issueBreakdown = issueApis.getIssueBreakdown(resource, branch, pullRequest, true);
    LOG.debug("Issues breakdown obtained.");

    // Built only from the string map. The '-' to '_' renaming applies to raw values and _duration
    // entries, not to the numeric entries added later with putAllObjects.
    ReportEngineMap freeMarkersServiceMap = getReportServiceMap(reportServiceMap);
    
    // This is an empty string when no analysis was found or the component is a portfolio.
    freeMarkersServiceMap.put("project_analysis_id", projectAnalysis.getKey());

    // Issues Breakdown
    // Creamos una lista y la utilizamos para el issues breakdown del ODT
    List<OdtIssuesBreakdown> issuesBreakdownList = new ArrayList<>();
    // Issue counts become locale-formatted text. For example, 1234 becomes "1,234" for English and
    // "1.234" for German.
    issueBreakdown.getSonarQubeIssuesPerRuleBySeverity().forEach(item -> {
      // Creamos un Issues Breakdown específico para el ODT
      OdtIssuesBreakdown issuesBreakdown = new OdtIssuesBreakdown();
      // Obtenemos el texto de la severidad
      issuesBreakdown.setSeverity(item.getSeverity().name());
      // Rellenamos con el mensaje de la regla
      issuesBreakdown.setRuleMessage(item.getRuleMessage());
      // Obtenemos el tipo de error
      issuesBreakdown.setType(item.getRuleType().name());
      // Obtenemos el nombre del lenguaje de la regla
      issuesBreakdown.setRuleLanguageName(item.getRuleLanguageName());
      // Rellenamos el número de issues
      issuesBreakdown.setIssueCount(NumberFormat.getNumberInstance(locale).format(item.getIssueCount()));
      // Añadimos issuesBreakdown a la lista de issuesListBreakdown
      issuesBreakdownList.add(issuesBreakdown);
    });

    freeMarkersServiceMap.put("issues_breakdown", issuesBreakdownList);

    // Numeric entries go in after the string entries, so a _number key wins over a same-named
    // string key. The fixed project keys below go in later still and override any metric key with
    // the same name.
    freeMarkersServiceMap.putAllObjects(reportServiceNumberMap);

    // Obtenemos el detalle del proyecto
    freeMarkersServiceMap.put("project_key", project.getKey());

    // Obtenemos el nombre del proyecto
    freeMarkersServiceMap.put("project_name", project.getName());

    // Obtenemos la fecha del análisis
    freeMarkersServiceMap.put("analysis_date", projectApis.getProjectAnalysisDateFullFormat(resource, branch));

    // La descripción del proyecto se deja vacía
    freeMarkersServiceMap.put("project_description", "");

    // Obtenemos la versión del proyecto
    freeMarkersServiceMap.put("project_version", project.getVersion());

    SonarQubeQualityGate qualityGate = project.getSonarQubeQualityGate();
    freeMarkersServiceMap.put("project_quality_gate_id", qualityGate.getId());
    freeMarkersServiceMap.put("project_quality_gate_name", qualityGate.getName());
    freeMarkersServiceMap.put("project_quality_gate_is_default", Boolean.toString(qualityGate.isDefault()));

    // ResourceBundle for the quality gate
    ResourceBundle resourceBundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", locale);

    // QualityGate
    Qualitygates.ProjectStatusResponse.ProjectStatus qualityGateDetail = project.getQualityGate();

    // Obtenemos los datos del QualityGate
    OdtQualityGateDetails qualityGateDetails = new OdtQualityGateDetails();
    qualityGateDetails.setStatus(qualityGateDetail.getStatus().name());
    qualityGateDetails.setConditions(
        ReportUtils.getQualityGateConditions(qualityGateDetail, resourceBundle, locale));

    // Añadimos los resultados del QualityGate al mapa
    freeMarkersServiceMap.put("quality_gate_details", qualityGateDetails);

    freeMarkersServiceMap.put("branch_name", branch);
    freeMarkersServiceMap.put("pull_request", pullRequest);
    freeMarkersServiceMap.put("isPullRequest", ParamsUtils.hasValue(pullRequest));

    freeMarkersServiceMap.put("sonarqube_project", ParamUtils.sonarQubeProjectToOdtSonarQubeProject(project, resourceBundle));

    String template = ReportUtils.getTemplateUrl(resource, settingsApis, project.getSonarQubeQualifier());

    LOG.debug("Generating odt report with template {}", template);

    // Abrimos el inputStream del archivo de plantilla
    try (InputStream in = ReportUtils.getTemplateInputStream(template)) {

      // Seteamos las cabeceras del response
      response.setHeader("Content-Type", "application/vnd.oasis.opendocument.text");
      // Colons in the component key are replaced for the file name. For example, "org:app" gives
      // "org-app.odt".
      response.setHeader("Content-Disposition", "filename=" + resource.replace(':', '-') + ".odt");

      // Generamos el report
      ReportEngine.generateOdtFromTemplate(in, freeMarkersServiceMap, response.stream().output());

    } catch (IllegalArgumentException e) {
      // Generation failures are logged and rethrown, so handle does not report the download as
      // successful.
      LOG.error("Error generating ODT report: {}", e.getMessage());
      throw e;
    } catch (IOException | ReportEngineException e) {
      LOG.error("Error input/output generating ODT report: {}", e.getMessage());
      throw new IllegalStateException("Error generating ODT report", e);
    }
  }

  /**
   * Returns at most one entry: "<key>_number" as a Double for PERCENT metrics, parsed with the
   * user locale. For example, "85.5" under English gives 85.5. Any other type, or an unparseable
   * value, gives an empty map and no key.
   */
  protected Map<String, Object> getPercentMapValue(Locale locale, SonarQubeMetric smetric) {
    // Obtenemos los datos para la key del porcentage --> _number
    Map<String, Object> keyMap = new HashMap<>();
    String keyName;

    if ("PERCENT".equals(smetric.getType())) {
      try {
        keyName = smetric.getKey() + NUMBER_METRIC_KEY_SUFFIX;
        Double keyValue = NumberFormat.getNumberInstance(locale).parse(smetric.getValue()).doubleValue();
        keyMap.put(keyName, keyValue);
        LOG.debug("{} (PERCENT) SonarQube metric : {}", keyName, keyValue);
      } catch (ParseException e) {
        LOG.warn("{} (PERCENT) SonarQube metric : error parsing SonarQube metric value: {}",
            smetric.getKey() + NUMBER_METRIC_KEY_SUFFIX, e.getMessage());
      }
    }

    return keyMap;
  }

  /**
   * Same as the percent variant, but for INT metrics, stored as an Integer. For example, ncloc
   * "1200" gives ncloc_number = 1200. The integer-only format reads "12.7" as 12, and intValue
   * narrows values outside the int range.
   */
  protected Map<String, Object> getIntMapValue(Locale locale, SonarQubeMetric smetric) {
    // Cuando la métrica sea de tipo INT --> _number para luego obtenerlo en el xml
    Map<String, Object> keyMap = new HashMap<>();
    String keyName;

    if ("INT".equals(smetric.getType())) {
      try {
        keyName = smetric.getKey() + NUMBER_METRIC_KEY_SUFFIX;
        Integer keyValue = NumberFormat.getIntegerInstance(locale).parse(smetric.getValue()).intValue();
        keyMap.put(keyName, keyValue);
        LOG.debug("{} (INT) SonarQube metric : {}", keyName, keyValue);
      } catch (ParseException e) {
        LOG.warn("{} (INT) SonarQube metric : error parsing SonarQube metric value: {}",
            smetric.getKey() + NUMBER_METRIC_KEY_SUFFIX, e.getMessage());
      }
    }

    return keyMap;
  }

  /**
   * Below one second the value is shown in milliseconds (999 gives "999ms"). Below one minute it
   * is shown in rounded seconds (59499 gives "59s", 59999 gives "60s"). Otherwise it is rounded to
   * whole minutes and encoded with 24-hour days, so 90000 ms counts as 2 minutes. Negative input
   * falls into the milliseconds branch.
   */
  protected String getPrettyDurationValue(Long milliseconds) {
    // Always computed first, then replaced by the shorter forms below for values under a minute.
    String durationValue = Duration.create(Math.round(((milliseconds / 1000.0) / 60.0))).encode(24);

    if (milliseconds < 1000) {
      durationValue = milliseconds + "ms";
    }

    if (milliseconds >= 1000 && milliseconds < 60000) {
      durationValue = Math.round(milliseconds / 1000.0) + "s";
    }

    return durationValue;
  }

  /**
   * Returns the first analysis from the search. Portfolios and components with no analyses get a
   * placeholder with an empty key. A pull request takes precedence over a branch, and with
   * neither, no branch filter is sent.
   */
  protected ProjectAnalyses.Analysis getProjectAnalysis(String resource, String branch, String pullRequest,
      WsClient wsClient2, SonarQubeProject project) {
    ProjectAnalyses.Analysis projectAnalysis = ProjectAnalyses.Analysis.newBuilder().setKey("").build();

    if (!SonarQubeQualifier.PORTFOLIO.equals(project.getSonarQubeQualifier())) {
      SearchRequest searchRequest = new SearchRequest();
      searchRequest.setProject(resource);

      if (ParamsUtils.hasValue(pullRequest)) {
        searchRequest.setPullRequest(pullRequest);
      } else {
        if (ParamUtils.hasValue(branch)) {
          searchRequest.setBranch(branch);
        }
      }

      ProjectAnalyses.SearchResponse searchResponse = wsClient2.projectAnalyses().search(searchRequest);

      if (!searchResponse.getAnalysesList().isEmpty()) {
        projectAnalysis = searchResponse.getAnalysesList().get(0);
      }
    }

    return projectAnalysis;
  }

  /**
   * Returns the keys of all given metrics except new_development_cost, which is always left out of
   * the measure request. The order follows the input list.
   */
  protected List<String> getMetricKeys(ArrayList<Metric> metrics) {

    // Creamos lista de metricKeys
    List<String> metricKeys = new ArrayList<>();

    for (Metric metric : metrics) {
      LOG.trace("Adding metric to request: {} ... type: {}", metric.getKey(), metric.getType());

      // Comprobamos que no sea la métrica 'new_development_cost' porque la inestabilidad de SonarQube API nos falla la petición
      if (metric.getKey().equals("new_development_cost")) {
        LOG.warn("Metric {} is unstable and will be removed from query! Metric type is wrong!", metric.getKey());
        continue; // Skip this metric and continue with the next
      }

      metricKeys.add(metric.getKey());
    }

    return metricKeys;
  }

  /**
   * Copies entries, renaming '-' to '_' in keys; for example, "a-b" becomes "a_b". Two keys that
   * differ only there collapse into one, and which value survives depends on map iteration order.
   */
  protected static ReportEngineMap getReportServiceMap(Map<String, String> metricMap) {
    LOG.debug("Getting report map...");
    ReportEngineMap reportServiceMap = new ReportEngineMap();

    for (Map.Entry<String, String> item : metricMap.entrySet()) {
      reportServiceMap.put(item.getKey().replace('-', '_'), item.getValue());
    }

    return reportServiceMap;
  }

}
