/*
 * Publishes the plugin's HTTP API as a single SonarQube web service controller. Its actions render
 * HTML report pages, produce PDF reports and return measures for OWASP Top 10, CWE Top 25, ASVS
 * and ISO 5055. Each action is bound to a handler object, created once at definition time from the
 * injected configuration, the server, or both. The parameters declared here are a required
 * resource key, an optional branch and, for OWASP and CWE, a year. A static helper turns the
 * Accept-Language header into a language-only Locale.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.sonar.plugins.security.asvs.ASVSPageActionHandler;
import com.zalrolin.sonar.plugins.security.asvs.ASVSPdfActionHandler;
import com.zalrolin.sonar.plugins.security.cwe.CweMeasureHandler;
import com.zalrolin.sonar.plugins.security.cwe.CwePageActionHandler;
import com.zalrolin.sonar.plugins.security.cwe.CwePdfActionHandler;
import com.zalrolin.sonar.plugins.security.iso.ISO5055PageActionHandler;
import com.zalrolin.sonar.plugins.security.iso.ISO5055PdfActionHandler;
import com.zalrolin.sonar.plugins.security.owasp.OwaspMeasuresHandler;
import com.zalrolin.sonar.plugins.security.owasp.OwaspPageActionHandler;
import com.zalrolin.sonar.plugins.security.owasp.OwaspPdfActionHandler;
import com.zalrolin.sonar.plugins.security.util.CweUtils;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.sonar.api.config.Configuration;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * One controller at api/zalrolin/security. It holds HTML page, PDF and measures actions for
 * OWASP, CWE, ASVS and ISO 5055.
 */
public class SecurityWebService implements WebService {

    private static final Logger LOG = Loggers.get(SecurityWebService.class);

    /**
     * The container fills both through the constructor, and defineResourcesAction passes them to
     * the handlers it creates.
     */
    private Configuration settings;
    private Server server;

    public SecurityWebService(Configuration settings, Server server) {
        this.settings = settings;
        this.server = server;
    }

    @Override
    public void define(Context context) {
        // All action paths are built under this controller path, e.g.
        // api/zalrolin/security/owasp_pdf.
        WebService.NewController controller = context.createController("api/zalrolin/security");
        controller.setDescription("Security Assessment Web Service");
        controller.setSince("6.7");

        defineResourcesAction(controller);

        // done() completes the controller definition, so it has to come after every action and
        // parameter has been created.
        controller.done();

    }

    /**
     * Declares ten actions. The four HTML page actions are marked internal, while the PDF and
     * measures actions are not.
     */
    private void defineResourcesAction(NewController controller) {


        // Name and description of the optional branch parameter that every action below declares,
        // kept in variables so all actions use identical text.
        String branchKey = "branch";
        String branchDescription = "The Project Branch to retrieve information from";
        // owaspReport

        WebService.NewAction owaspReport = controller.createAction("owasp_report")
            .setDescription("Security Assessment OWASP Top 10 Report HTML Page")
            .setSince("2.0.3")
            .setInternal(true)
            .setHandler(new OwaspPageActionHandler(settings, server));

        // Required, so the framework rejects a request without a resource before the handler is
        // called.
        owaspReport.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);
        // Only 2017 and 2021 are accepted, and 2021 is the declared default when the year is
        // omitted.
        owaspReport.createParam("owaspYear")
                .setPossibleValues("2017", "2021")
                .setDescription("Owasp Year")
                .setRequired(false)
                .setDefaultValue("2021")
                .setSince("2.11");
        owaspReport.createParam(branchKey)
                .setDescription(branchDescription)
                .setSince("2.3")
                .setRequired(false);



        WebService.NewAction owaspPdf = controller.createAction("owasp_pdf")
            .setDescription("Security Assessment OWASP Top 10 PDF Report")
            .setSince("2.1")
            .setHandler(new OwaspPdfActionHandler(settings, server));

        owaspPdf.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);

        // Unlike the HTML page and measures actions, this parameter declares no default, so an
        // omitted year reaches the handler as absent.
        owaspPdf.createParam("owaspYear")
            .setPossibleValues("2017", "2021")
            .setDescription("Owasp Year")
            .setRequired(false);

        owaspPdf.createParam(branchKey)
                .setDescription(branchDescription)
                .setSince("2.3")
                .setRequired(false);


        // The response example is loaded from the plugin's classpath and only documents the shape
        // of the output.
        WebService.NewAction owaspMeasures = controller.createAction("owasp_measures")
            .setDescription("Security Assessment OWASP Top 10 Measures")
            .setSince("2.15")
            .setResponseExample(getClass().getResource("/static/response-examples/owasp-measures-response.json"))
            .setHandler(new OwaspMeasuresHandler(settings));
        owaspMeasures.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);
        owaspMeasures.createParam("owaspYear")
            .setPossibleValues("2017", "2021")
            .setDescription("Owasp Year")
            .setRequired(false)
            .setDefaultValue("2021");
        owaspMeasures.createParam(branchKey)
            .setDescription(branchDescription)
            .setRequired(false);
        // The allowed metric keys come from OwaspUtils.getOwaspMetricsKeys() and are read once,
        // when the service is defined.
        owaspMeasures.createParam("metricKeys")
            .setDescription("Comma-separated list of metric keys")
            .setPossibleValues(OwaspUtils.getOwaspMetricsKeys())
            .setRequired(true);


        // cweReport

        WebService.NewAction cweReport = controller.createAction("cwe_report")
            .setDescription("Security Assessment CWE Top 25 Report HTML Page")
            .setSince("2.4")
            .setInternal(true)
            .setHandler(new CwePageActionHandler(settings, server));
        cweReport.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);
        // CWE years 2019 to 2022 are accepted, with 2022 as the default. The same list repeats for
        // cwe_measures and cwe_pdf, so a new year must be added in all three places.
        cweReport.createParam("cweYear")
            .setPossibleValues("2019", "2020","2021","2022")
            .setDefaultValue("2022")
            .setDescription("Cwe Year")
            .setSince("2.10")
            .setRequired(false);
        cweReport.createParam(branchKey)
                .setDescription(branchDescription)
                .setRequired(false);

        // cweMeasures
        WebService.NewAction cweMeasures = controller.createAction("cwe_measures")
            .setDescription("Security Assessment CWE Top 25 Measures Report")
            .setSince("2.15")
            .setHandler(new CweMeasureHandler());
        // The handler for cwe_measures is built with no settings or server, unlike the other
        // handlers.
        cweMeasures.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);
        cweMeasures.createParam("cweYear")
            .setPossibleValues("2019", "2020","2021","2022")
            .setDefaultValue("2022")
            .setDescription("Cwe Year")
            .setRequired(false);
        // The allowed metric keys come from CweUtils.getMetricList() and are read once, when the
        // service is defined.
        cweMeasures.createParam("metricKeys")
            .setPossibleValues(CweUtils.getMetricList())
            .setDescription("Comma-separated list of metric keys")
            .setRequired(true);
        cweMeasures.createParam(branchKey)
            .setDescription(branchDescription)
            .setRequired(false);

        // The example is attached after the parameters. This works because the action is only
        // completed when controller.done() runs.
        cweMeasures.setResponseExample(getClass().getResource("/static/response-examples/cwe-measures-response.json"));



        // cwePdf
        WebService.NewAction cwePdf = controller.createAction("cwe_pdf")
            .setDescription("Security Assessment CWE Top 25 PDF Report")
            .setSince("2.6")
            .setHandler(new CwePdfActionHandler(server));
        // This handler receives only the server, not the configuration.
        cwePdf.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);
        cwePdf.createParam("cweYear")
            .setPossibleValues("2019", "2020","2021","2022")
            .setDefaultValue("2022")
            .setDescription("Cwe Year")
            .setSince("2.10")
            .setRequired(false);
        cwePdf.createParam(branchKey)
                .setDescription(branchDescription)
                .setRequired(false);




        // The ASVS actions take no year parameter, only the resource and an optional branch, and
        // their handlers get only the configuration.
        WebService.NewAction asvsReportAction = controller.createAction("asvs_report")
            .setDescription("Security Assessment ASVS Report HTML Page")
            .setSince("2.8")
            .setInternal(true)
            .setHandler(new ASVSPageActionHandler(settings));
        asvsReportAction.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);
        asvsReportAction.createParam(branchKey)
                .setDescription(branchDescription)
                .setRequired(false);


        WebService.NewAction asvsPdfAction = controller.createAction("asvs_pdf")
            .setDescription("Security Assessment ASVS PDF Report")
            .setSince("2.12")
            .setHandler(new ASVSPdfActionHandler(settings));
        asvsPdfAction.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);
        asvsPdfAction.createParam(branchKey)
                .setDescription(branchDescription)
                .setRequired(false);

        // The ISO 5055 pair mirrors the ASVS pair: an internal HTML page action and a PDF action,
        // both built with only the configuration.
        WebService.NewAction iso5055ReportAction = controller.createAction("iso_5055_report")
            .setDescription("Security Assessment ISO 5055 Report HTML Page")
            .setSince("2.9")
            .setInternal(true)
            .setHandler(new ISO5055PageActionHandler(settings));
        iso5055ReportAction.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);
        iso5055ReportAction.createParam(branchKey)
                .setDescription(branchDescription)
                .setRequired(false);

        WebService.NewAction iso5055PdfAction = controller.createAction("iso_5055_pdf")
            .setDescription("Security Assessment ISO 5055 PDF Report")
            .setSince("2.14")
            .setHandler(new ISO5055PdfActionHandler(settings));
        iso5055PdfAction.createParam("resource")
            .setDescription("Resource key")
            .setRequired(true);
        iso5055PdfAction.createParam(branchKey)
                .setDescription(branchDescription)
                .setRequired(false);


    }

    /**
     * Builds a Locale from the highest-ranked Accept-Language range. It falls back to the JVM
     * default locale when the header is missing or its top range is shorter than two characters.
     */
    public static Locale getUserLocaleFromRequest(Request request){

        Locale userLocale = Locale.getDefault();
        Optional<String> languageHeader = request.header("Accept-Language");
        if(languageHeader.isPresent()){
            LOG.debug("Accept-Language header: " + languageHeader);
            // LanguageRange.parse lower-cases the ranges and sorts them by descending q weight. It
            // throws IllegalArgumentException on a malformed header, which this method does not
            // catch. For example, "en;q=0.5, fr-CH" puts fr-ch first.
            List<Locale.LanguageRange> languageRanges = Locale.LanguageRange.parse(languageHeader.get());
            // A lone "*" wildcard has length 1, so that case keeps the default locale.
            if(!languageRanges.isEmpty() && languageRanges.get(0).getRange().length() >= 2){
                Locale.LanguageRange languageRange = languageRanges.get(0);
                LOG.debug("Locale Language Range: " + languageRange.getRange());
                // Keeps only the first two characters, so "fr-ch" becomes language fr with an
                // empty country.
                userLocale = new Locale(languageRange.getRange().substring(0,2));
            }
        }

        // Logs the chosen locale at debug level. The country is empty whenever the locale came
        // from the header.
        LOG.debug("User locale language:  " + userLocale.getLanguage());
        LOG.debug("User locale country:  " + userLocale.getCountry());
        LOG.debug("User display language: " + userLocale.getDisplayLanguage());

        return userLocale;
    }

}
