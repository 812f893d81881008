/*
 * Registers a SonarQube web service controller at api/zalrolin/report whose actions serve ODT,
 * PDF, XLSX and page reports and, on older servers, send email. Every action declares the same
 * parameters: a required resource key and optional branch and pullRequest. define builds the
 * controller and leaves all action wiring to defineResourcesAction, then closes it with done().
 * The injected Configuration and Server reach only the page and email handlers, and Server also
 * decides whether the email action exists at all. A static helper derives a language-only Locale
 * from the Accept-Language header and falls back to the JVM default.
 */
package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.notification.MailNotificationHandler;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;

import java.util.Collections;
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
 * Holds the constructor arguments only to pass them to handlers and to check the server version.
 * All other handlers are built without any shared state.
 */
public class ReportWebService implements WebService {

	/**
	 * Static so that the static locale helper can write debug output; the instance methods never
	 * log.
	 */
	private static final Logger LOG = Loggers.get(ReportWebService.class);
	
	/**
	 * Passed unchanged to PageActionHandler and MailNotificationHandler when define runs.
	 */
	private final Configuration configuration;
	/**
	 * Read once in defineResourcesAction for its version, and also handed to
	 * MailNotificationHandler when the email action is registered.
	 */
	private final Server server;
	
	public ReportWebService(Configuration configuration,Server server) {
		this.configuration = configuration;
		this.server = server;
	}
	
	@Override
	public void define(Context context) {
		// Action keys are appended to this path, so the "pdf" action below is served at
		// api/zalrolin/report/pdf.
		NewController controller = context.createController("api/zalrolin/report");
	    controller.setDescription("Report Web Service");
	    controller.setSince("7.9");
	    defineResourcesAction(controller);
	    // done() must come after every createAction call, because the actions are defined inside
	    // defineResourcesAction before the controller is closed.
	    controller.done();
	}
	
	/**
	 * Define actions
	 * @param controller
	 */
	private void defineResourcesAction(NewController controller) {
	    // These strings are the query parameter names that clients send. Renaming one changes the
	    // public contract of every action that uses it.
	    final String BRANCH_PARAM 			= "branch";
	    final String BRANCH_PARAM_DESC 		= "The Project Branch to retrieve information from";
	    final String PULL_REQUEST_PARAM 		= "pullRequest";
	    final String PULL_REQUEST_PARAM_DESC 	= "The Project Pull Request to retrieve information from";
	    final String TYPES_PARAM_DESC 			= "The issue types and/or security hotspots that you want to retrieve information from";
	    final String RESOURCE_PARAM 			= "resource";
	    final String RESOURCE_PARAM_DESC 		= "The Resource Key";
	    final String EMAILS_PARAM 				= "emails";
	    final String EMAILS_PARAM_DESC 			= "The email list to send.";
	    
	    // These four keys are attached as deprecated keys to the four only-issues and
	    // only-hotspots actions, so requests to the old action keys (for example .../onlyIssues)
	    // still reach the renamed actions.
	    final String INTERNAL_ONLY_ISSUES_KEY = "onlyIssues";
	    final String INTERNAL_ONLY_ISSUES_FULL_KEY = "onlyIssuesFull";
	    final String INTERNAL_ONLY_HOTSPOTS_KEY = "onlyHotspots";
	    final String INTERNAL_ONLY_HOTSPOTS_FULL_KEY = "onlyHotspotsFull";
	    
	    WebService.NewAction odtAction = controller.createAction("odt")
		    .setDescription("Download ODT Report for a given resource id")
		    .setSince("7.9")
		    .setInternal(false);

		// Each action gets its own handler instance, created once at definition time and reused
		// for every request to that action.
		odtAction.setHandler(new OdtDownloadReportActionHandler());
		// Declaring resource as required lets the framework reject a request that lacks it before
		// the handler runs.
		odtAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
		odtAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		odtAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
	    
	    WebService.NewAction pdfAction = controller.createAction("pdf")
		    .setDescription("Download PDF Summary Report for a given resource id")
		    .setSince("7.9")
		    .setInternal(false);

		pdfAction.setHandler(new PdfSummaryDownloadReportActionHandler());
		pdfAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
		pdfAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		pdfAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
		
		WebService.NewAction pdfIssuesBreakdownAction = controller.createAction("pdf_issues_breakdown")
		    .setDescription("Download PDF Issues Breakdown Summary Report for a given resource id")
		    .setSince("7.9")
		    .setInternal(false);
		
		pdfIssuesBreakdownAction.setHandler(new PdfIssuesBreakdownDownloadReportActionHandler());
		pdfIssuesBreakdownAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
		pdfIssuesBreakdownAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		pdfIssuesBreakdownAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
		// The optional types parameter is limited to ParamUtils.possibleTypesValues, so the
		// framework refuses any other value. Only this action and pdf_full_issues_breakdown
		// declare it.
		pdfIssuesBreakdownAction.createParam("types").setDescription(TYPES_PARAM_DESC).setPossibleValues(ParamUtils.possibleTypesValues);
		
		WebService.NewAction pdfFullIssuesBreakdownAction = controller.createAction("pdf_full_issues_breakdown")
		    .setDescription("Download PDF Issues Breakdown Full Report for a given resource id")
		    .setSince("7.9")
		    .setInternal(false);
		
		pdfFullIssuesBreakdownAction.setHandler(new PdfFullIssuesBreakdownDownloadReportActionHandler());
		pdfFullIssuesBreakdownAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
		pdfFullIssuesBreakdownAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		pdfFullIssuesBreakdownAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
		pdfFullIssuesBreakdownAction.createParam("types").setDescription(TYPES_PARAM_DESC).setPossibleValues(ParamUtils.possibleTypesValues);
				
		// Unlike the two breakdown actions above, the four only-issues and only-hotspots actions
		// declare no types parameter.
		WebService.NewAction pdfOnlyIssuesBreakdownAction = controller.createAction("pdf_only_issues_breakdown")
		    .setDescription("Download PDF Only Issues Breakdown Report for a given resource id")
		    .setSince("2.19")
		    .setInternal(false).setDeprecatedKey(INTERNAL_ONLY_ISSUES_KEY).setDeprecatedSince("2.20");
		
		// Registered with the deprecated key onlyIssues, so clients that still call that key land
		// on this handler.
		pdfOnlyIssuesBreakdownAction.setHandler(new PdfOnlyIssuesBreakdownActionHandler());
		pdfOnlyIssuesBreakdownAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
		pdfOnlyIssuesBreakdownAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		pdfOnlyIssuesBreakdownAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
		
		WebService.NewAction pdfOnlyIssuesFullBreakdownAction = controller.createAction("pdf_only_issues_full_breakdown")
		    .setDescription("Download PDF Only Issues Breakdown Full Report for a given resource id")
		    .setSince("2.19")
		    .setInternal(false).setDeprecatedKey(INTERNAL_ONLY_ISSUES_FULL_KEY).setDeprecatedSince("2.20");
		
		pdfOnlyIssuesFullBreakdownAction.setHandler(new PdfOnlyIssuesFullBreakdownActionHandler());
		pdfOnlyIssuesFullBreakdownAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
		pdfOnlyIssuesFullBreakdownAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		pdfOnlyIssuesFullBreakdownAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
		
		WebService.NewAction pdfOnlyHotspotsBreakdownAction = controller.createAction("pdf_only_hotspots_breakdown")
		    .setDescription("Download PDF Only Hotspots Breakdown Report for a given resource id")
		    .setSince("2.19")
		    .setInternal(false).setDeprecatedKey(INTERNAL_ONLY_HOTSPOTS_KEY).setDeprecatedSince("2.20");
		
		// Same three parameters as the other breakdown actions; this action is reachable through
		// the old key onlyHotspots as well.
		pdfOnlyHotspotsBreakdownAction.setHandler(new PdfOnlyHotspotsBreakdownActionHandler());
		pdfOnlyHotspotsBreakdownAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
		pdfOnlyHotspotsBreakdownAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		pdfOnlyHotspotsBreakdownAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
		
		WebService.NewAction pdfOnlyHotspotsFullBreakdownAction = controller.createAction("pdf_only_hotspots_full_breakdown")
		    .setDescription("Download PDF Only Hotspots Breakdown Full Report for a given resource id")
		    .setSince("2.19")
		    .setInternal(false).setDeprecatedKey(INTERNAL_ONLY_HOTSPOTS_FULL_KEY).setDeprecatedSince("2.20");
		
		pdfOnlyHotspotsFullBreakdownAction.setHandler(new PdfOnlyHotspotsFullBreakdownActionHandler());
		pdfOnlyHotspotsFullBreakdownAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
		pdfOnlyHotspotsFullBreakdownAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		pdfOnlyHotspotsFullBreakdownAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
				
	    // Excel summary, with the same three parameters as the ODT and PDF actions.
	    WebService.NewAction xlsxAction = controller.createAction("xlsx")
		    .setDescription("Download Excel Report for a given resource id")
		    .setSince("7.9")
		    .setInternal(false);
		
	    
	    xlsxAction.setHandler(new XlsxSummaryDownloadReportActionHandler());
	    xlsxAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
	    xlsxAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		xlsxAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);

	    // Marked internal, so it does not appear among the public actions. Apart from email, it is
	    // the only handler that receives the configuration.
	    WebService.NewAction pageAction = controller.createAction("page")
			    .setDescription("Generates reporting page")
			    .setSince("7.9")
			    .setInternal(true);
	    
		// Gets the same Configuration instance that was injected into this service.
		pageAction.setHandler(new PageActionHandler(this.configuration));
		pageAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
	    pageAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
		pageAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
		
		// The email action is registered only when ParamUtils reports that the server version is
		// not at least 10. On newer servers the api/zalrolin/report/email endpoint does not
		// exist at all.
		if(!ParamUtils.isVersionGreaterOrEqual(server.getVersion(),10)) {
			// setPost(true) makes the framework accept only POST for this action, because it sends
			// mail rather than returning a report.
			WebService.NewAction emailAction = controller.createAction("email")
				    .setDescription("Send email")
				    .setSince("2.21")
				    .setInternal(true)
				    .setPost(true);
	
				emailAction.setHandler(new MailNotificationHandler(this.configuration,this.server));
				emailAction.createParam(RESOURCE_PARAM).setDescription(RESOURCE_PARAM_DESC).setRequired(true);
			    emailAction.createParam(BRANCH_PARAM).setDescription(BRANCH_PARAM_DESC).setRequired(false);
				emailAction.createParam(PULL_REQUEST_PARAM).setDescription(PULL_REQUEST_PARAM_DESC).setRequired(false);
				// Unlike every other action, email requires a second parameter, the recipient
				// list.
				emailAction.createParam(EMAILS_PARAM).setDescription(EMAILS_PARAM_DESC).setRequired(true);
		}
		
	}
	
	

    /**
     * Returns the user Locale from a request
     *
     * @param request the WS request
     */
    public static Locale getUserLocaleFromRequest( Request request) {
    	// Read on every call, so a later change to the JVM default locale affects later requests.
    	final  Locale DEFAULT_LOCALE = Locale.getDefault();

        Locale locale = DEFAULT_LOCALE;
        // The header is optional. When it is absent, the method returns the default locale without
        // parsing anything.
        Optional<String> acceptLanguage = request.header("Accept-Language");

        if (acceptLanguage.isPresent()) {
           
        	LOG.debug("Accept-Language header: " + acceptLanguage);

            final String contentLanguage = acceptLanguage.get();
            
            // LanguageRange.parse returns ranges sorted by descending q weight, so index 0 is the
            // most preferred. A malformed header makes it throw IllegalArgumentException, which
            // keeps the default locale.
            List<Locale.LanguageRange> languageRanges;
            try {
                // Only the first, most-weighted range is used below. Lower-weighted ranges never
                // affect the result.
                languageRanges = Locale.LanguageRange.parse(contentLanguage);
            } catch (IllegalArgumentException e) {
                languageRanges = Collections.emptyList();
            }
            if (!languageRanges.isEmpty()) {
                Locale.LanguageRange range = languageRanges.get(0);
                LOG.debug("Locale Language Range: "+range.getRange());
                // ranges such as "*" carry no language; keep the default then
                if (range.getRange().length() >= 2) {
                    // Only the language subtag is kept, and any region is dropped. For example, "fr-CH, fr;q=0.9, en;q=0.8" gives the first range
                    // "fr-ch" and the locale "fr".
                    locale = new Locale(range.getRange().split("-")[0]);
                }
             
            }
        }
        // When the locale comes from the header, the country is always empty because only the
        // language was passed to the constructor. With the default locale it may be set.
        LOG.debug("User locale language:  " + locale.getLanguage());
        LOG.debug("User locale country:  " + locale.getCountry());
        LOG.debug("User display language: " + locale.getDisplayLanguage());
        // The result is never null, since it is either the JVM default or a locale built from a
        // non-empty language subtag.
        return locale;
        
    }

}
