/*
 * Publishes the plugin's HTTP API: HTML report pages, PDF exports and measure queries for the
 * OWASP Top 10, CWE Top 25, ASVS and ISO 5055 views, plus an action that e-mails report links.
 * define creates one controller, and defineResourcesAction attaches each action with its handler
 * and parameters, so every request reaches the handler chosen here. Every action takes a required
 * resource key plus optional branch and pullRequest. The OWASP and CWE actions also take a year.
 * getUserLocaleFromRequest is a static helper that derives a locale from the request's
 * Accept-Language header.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.sonar.plugins.security.asvs.ASVSPageActionHandler;
import com.zalrolin.sonar.plugins.security.asvs.ASVSPdfActionHandler;
import com.zalrolin.sonar.plugins.security.cwe.CweMeasureHandler;
import com.zalrolin.sonar.plugins.security.cwe.CwePageActionHandler;
import com.zalrolin.sonar.plugins.security.cwe.CwePdfActionHandler;
import com.zalrolin.sonar.plugins.security.iso.ISO5055PageActionHandler;
import com.zalrolin.sonar.plugins.security.iso.ISO5055PdfActionHandler;
import com.zalrolin.sonar.plugins.security.notification.MailNotificationHandler;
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
 * Defines every endpoint under api/zalrolin/security. Handlers are built once here and share the
 * injected settings and server for all requests.
 */
public class SecurityWebService implements WebService {
    private static final Logger LOG = Loggers.get(SecurityWebService.class);
    /**
     * Both fields are set once by the constructor and passed to most of the handlers created in
     * defineResourcesAction.
     */
    private Configuration settings;
    private Server server;

    /**
     * The platform's dependency injection supplies both arguments, because the plugin registers
     * this class as an extension.
     */
    public SecurityWebService(Configuration settings, Server server){
        this.settings = settings;
        this.server = server;
    }

    @Override
    public void define(Context context) {
        // Each action below is served at api/zalrolin/security/<action key>. Nothing is
        // published until controller.done() runs.
        NewController controller = context.createController("api/zalrolin/security");
        controller.setDescription("Security Assessment Web Service");
        controller.setSince("6.7");
        defineResourcesAction(controller);
        controller.done();
    }

    /**
     * Adds eleven actions: four HTML pages, four PDF exports, two measure queries and the email
     * action.
     */
    private void defineResourcesAction(NewController controller) {

        // These descriptions are shared so that every branch and pullRequest parameter reads the
        // same way.
        String branchDescription = "The Project Branch to retrieve information from";
        String pullRequestDescription = "The Project Pull Request to retrieve information from";

        // OWASP
        NewAction owaspReport = controller.createAction("owasp_report")
                .setDescription("Security Assessment OWASP Top 10 Report HTML Page")
                .setSince("2.0.3")
                .setInternal(true)
                .setHandler(new OwaspPageActionHandler(settings,server));
        // resource is the key of the component the handler reports on, and it is declared required
        // on every action in this controller.
        owaspReport.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
        // Only 2017 and 2021 are allowed, and a request that leaves owaspYear out gets 2021 as its
        // value.
        owaspReport.createParam("owaspYear")
                .setPossibleValues("2017", "2021")
                .setDescription("Owasp Year")
                .setRequired(false)
                .setDefaultValue("2021")
                .setSince("2.11");
        // Branch param
        owaspReport.createParam("branch")
                .setDescription(branchDescription)
                .setSince("2.3")
                .setRequired(false);
        // PullRequest param
        owaspReport.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);

     // OWASP PDF
        NewAction owaspPdfReport = controller.createAction("owasp_pdf")
                .setDescription("Security Assessment OWASP Top 10 PDF Report")
                .setSince("2.1")
                .setHandler(new OwaspPdfActionHandler(settings, server));

        // Unlike the HTML page action, owasp_pdf is not marked internal, so it is listed in the
        // public web API documentation.
        owaspPdfReport.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
        // Same allowed years as the page action but with no default, so the PDF handler gets no
        // owaspYear value when the caller leaves it out.
        owaspPdfReport.createParam("owaspYear")
                .setPossibleValues("2017", "2021")
                .setDescription("Owasp Year")
                .setRequired(false);
        
        // Branch param
        owaspPdfReport.createParam("branch")
                .setDescription(branchDescription)
                .setSince("2.3")
                .setRequired(false);
        // PullRequest param
        owaspPdfReport.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);

     // OWASP Measures Report
        NewAction owaspMeasuresReport = controller.createAction("owasp_measures")
                .setDescription("Security Assessment OWASP Top 10 Measures")
                .setSince("2.15")
                .setResponseExample(getClass().getResource("/static/response-examples/owasp-measures-response.json"))
                .setHandler(new OwaspMeasuresHandler(settings));

        // owasp_measures uses a handler built from settings only, with no server, and documents
        // its JSON reply with the example file bundled under /static/response-examples.
        owaspMeasuresReport.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
        // Defaults to 2021 like the page action. Unlike the OWASP page and PDF actions, this
        // action's branch parameter has no since value, and its required metricKeys takes its
        // allowed values from OwaspUtils.getOwaspMetricsKeys.
        owaspMeasuresReport.createParam("owaspYear")
                .setPossibleValues("2017", "2021")
                .setDescription("Owasp Year")
                .setRequired(false)
                .setDefaultValue("2021");
        
        // Branch param
        owaspMeasuresReport.createParam("branch")
                .setDescription(branchDescription)
                .setRequired(false);
        // MetricKeys param
        owaspMeasuresReport.createParam("metricKeys")
                .setDescription("Comma-separated list of metric keys")
                .setPossibleValues(OwaspUtils.getOwaspMetricsKeys())
                .setRequired(true);
        // PullRequest param
        owaspMeasuresReport.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);

        
        // CWE Report
        NewAction cweReport = controller.createAction("cwe_report")
                .setDescription("Security Assessment CWE Top 25 Report HTML Page")
                .setSince("2.4")
                .setInternal(true)
                .setHandler(new CwePageActionHandler(settings, server));

        // cwe_report, like owasp_report, asvs_report and iso_5055_report, is internal, so it is
        // left out of the public API documentation.
        cweReport.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
        // Five years from 2019 to 2023 are allowed, and 2023 is the default. The same list and
        // default are repeated on cwe_measures and cwe_pdf, so a new year has to be added in all
        // three places.
        cweReport.createParam("cweYear")
                .setPossibleValues("2019","2020","2021", "2022", "2023")
                .setDefaultValue("2023")
                .setDescription("Cwe Year")
                .setSince("2.10")
                .setRequired(false);
        
        // Branch param
        cweReport.createParam("branch")
                .setDescription(branchDescription)
                .setRequired(false);
        // PullRequest param
        cweReport.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);

        // CWE Measures Report
        NewAction cweMeasuresReport = controller.createAction("cwe_measures")
                .setDescription("Security Assessment CWE Top 25 Measures Report")
                .setSince("2.15")
                .setHandler(new CweMeasureHandler(settings));

        // cwe_measures mirrors owasp_measures: a settings-only handler, a required metricKeys
        // parameter whose allowed values come from CweUtils.getMetricList, and a bundled response
        // example.
        cweMeasuresReport.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
        cweMeasuresReport.createParam("cweYear")
                .setPossibleValues("2019","2020","2021", "2022", "2023")
                .setDefaultValue("2023")
                .setDescription("Cwe Year")
                .setRequired(false);
        // MetricKeys param
        cweMeasuresReport.createParam("metricKeys")
                .setPossibleValues(CweUtils.getMetricList())
                .setDescription("Comma-separated list of metric keys")
                .setRequired(true);
        
        // Branch param
        cweMeasuresReport.createParam("branch")
                .setDescription(branchDescription)
                .setRequired(false);
        // PullRequest param
        cweMeasuresReport.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);
        // Here the response example is set after the parameters, while owasp_measures sets it
        // while building the action; either order works as long as it happens before
        // controller.done().
        cweMeasuresReport.setResponseExample(getClass().getResource("/static/response-examples/cwe-measures-response.json"));

        // CWE PDF Report
        NewAction cwePdfReport = controller.createAction("cwe_pdf")
                .setDescription("Security Assessment CWE Top 25 PDF Report")
                .setSince("2.6")
                .setHandler(new CwePdfActionHandler(server, settings));

        // CwePdfActionHandler takes server before settings, the reverse of the argument order used
        // by the other handlers.
        cwePdfReport.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
        cwePdfReport.createParam("cweYear")
                .setPossibleValues("2019","2020","2021", "2022", "2023")
                .setDefaultValue("2023")
                .setDescription("Cwe Year")
                .setSince("2.10")
                .setRequired(false);
        
        // Branch param
        cwePdfReport.createParam("branch")
                .setDescription(branchDescription)
                .setRequired(false);
        // PullRequest param
        cwePdfReport.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);

        // ASVS Report
        NewAction asvsReport = controller.createAction("asvs_report")
                .setDescription("Security Assessment ASVS Report HTML Page")
                .setSince("2.8")
                .setInternal(true)
                .setHandler(new ASVSPageActionHandler(settings));
        // The ASVS actions take no year parameter, and both ASVS handlers are built from settings
        // only.
        asvsReport.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
        
        // Branch param
        asvsReport.createParam("branch")
                .setDescription(branchDescription)
                .setRequired(false);
        // PullRequest param
        asvsReport.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);

        // ASVS PDF Report
        NewAction asvsPdfReport = controller.createAction("asvs_pdf")
                .setDescription("Security Assessment ASVS PDF Report")
                .setSince("2.12")
                .setHandler(new ASVSPdfActionHandler(settings));

        asvsPdfReport.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
     // Branch param
        asvsPdfReport.createParam("branch")
                .setDescription(branchDescription)
                .setRequired(false);
        // PullRequest param
        asvsPdfReport.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);

        // ISO5055 Report
        NewAction iso5055Report = controller.createAction("iso_5055_report")
                .setDescription("Security Assessment ISO 5055 Report HTML Page")
                .setSince("2.9")
                .setInternal(true)
                .setHandler(new ISO5055PageActionHandler(settings));
        // The ISO 5055 actions also have no year; the page handler receives only settings.
        iso5055Report.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
     // Branch param
        iso5055Report.createParam("branch")
                .setDescription(branchDescription)
                .setRequired(false);
        // PullRequest param
        iso5055Report.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);

        // ISO5055 PDF Report
        NewAction iso5055PdfReport = controller.createAction("iso_5055_pdf")
                .setDescription("Security Assessment ISO 5055 PDF Report")
                .setSince("2.14")
                .setHandler(new ISO5055PdfActionHandler());

        // ISO5055PdfActionHandler is built with neither settings nor server, so nothing from this
        // class's configuration reaches it.
        iso5055PdfReport.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
     // Branch param
        iso5055PdfReport.createParam("branch")
                .setDescription(branchDescription)
                .setRequired(false);
        // PullRequest param
        iso5055PdfReport.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);

        // Mail with the report links
        NewAction email = controller.createAction("email")
                .setDescription("Send the Security Assessment report links by email")
                .setInternal(true)
                .setPost(true)
                .setHandler(new MailNotificationHandler(settings, server));
        // email requires POST because of setPost(true), and it is internal; resource, branch and
        // pullRequest identify the component whose report links are sent.
        email.createParam("resource")
                .setDescription("Resource key")
                .setRequired(true);
        email.createParam("branch")
                .setDescription(branchDescription)
                .setRequired(false);
        email.createParam("pullRequest")
                .setDescription(pullRequestDescription)
                .setRequired(false);
        // Recipients come from this required request parameter; the handler is also given settings
        // and server.
        email.createParam("emails")
                .setDescription("Comma-separated list of recipients")
                .setRequired(true);

    }

    /**
     * When a usable header is present, the returned locale has a language and no country;
     * otherwise the JVM default is returned unchanged, including its country.
     */
    public static Locale getUserLocaleFromRequest(Request request) {
        // Locale taken from the first Accept-Language range, falling back to the JVM default
        Locale localePlugin = Locale.getDefault();
        // request.header returns an Optional, so an absent header skips straight to the default.
        Optional<String> acceptHeader = request.header("Accept-Language");
        if (acceptHeader.isPresent()) {
            LOG.debug("Accept-Language header: " + acceptHeader);
            // LanguageRange.parse sorts ranges by descending q weight, so get(0) is the most
            // preferred range rather than the first one written. A malformed header makes parse
            // throw IllegalArgumentException, which is not caught here.
            List<Locale.LanguageRange> languageRanges = Locale.LanguageRange.parse(acceptHeader.get());
            if (!languageRanges.isEmpty()) {
                // A wildcard range "*" has length 1, so it fails the length check below and the
                // default locale is kept.
                Locale.LanguageRange range = languageRanges.get(0);
                LOG.debug("Locale Language Range: " + range.getRange());
                // Keeps only the language subtag. For example, "fr-CH, en;q=0.8" gives range
                // "fr-ch" and Locale("fr"), with an empty country.
                if (range.getRange().length() >= 2) {
                    localePlugin = new Locale(range.getRange().split("-")[0]);
                }
            }
        }
        // For example, these lines log "fr", an empty country and "French" when the JVM's default
        // display language is English.
        LOG.debug("User locale language:  " + localePlugin.getLanguage());
        LOG.debug("User locale country:  " + localePlugin.getCountry());
        LOG.debug("User display language: " + localePlugin.getDisplayLanguage());
        return localePlugin;
    }

}
