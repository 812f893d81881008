/*
 * Registers the report plugin's HTTP endpoints with SonarQube and offers a helper that picks a
 * locale from a request. define creates one controller, defineResourcesAction attaches ten actions
 * to it, each with its own new handler and the same three parameters, and only after that is the
 * controller closed with done. The Configuration given to the constructor is used only by the page
 * action's handler. getUserLocaleFromRequest is static and shares nothing with the rest of the
 * class but the logger.
 */
package com.zalrolin.sonar.plugins.report.ws;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Report Web Service
 * 
 *
 */
public class ReportWebService implements WebService {

	/**
	 * Static so the static locale helper can log without an instance.
	 */
	private static final Logger LOG = Loggers.get(ReportWebService.class);

	/**
	 * Held only to hand to the page action's handler; every other handler is built without it.
	 */
	private final Configuration configuration;

	/**
	 * Creates the web service with the server configuration
	 */
	public ReportWebService(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * 
	 * Internal method for registering this web service
	 * 
	 * @param context
	 *            - Web Service Context
	 */
	public void define(Context context) {
		// Every action below is served under this path, for example "api/zalrolin/report/pdf".
		NewController controller = context.createController("api/zalrolin/report");
		// Description and since version are metadata only; they do not change how requests are
		// routed.
		controller.setDescription("Report Web Service");
		controller.setSince("7.9");

		// Every action must be added before done is called, since done ends the controller
		// definition.
		defineResourcesAction(controller);

		// done registers the controller with the context; without it none of the actions would be
		// exposed.
		controller.done();
	}

	/**
	 * Metadata for the web service action
	 *
	 * @param controller
	 *            - Web Service Controller
	 */
	private void defineResourcesAction(NewController controller) {

		// These three parameter names are reused by every action, so each endpoint accepts the
		// same query parameters.
		final String branchParam = "branch";
		final String branchDescription = "The Project Branch to retrieve information from";

		final String pullRequestParam = "pullRequest";
		final String pullRequestDescription = "The Project PullRequest to retrieve information from";

		final String resourceParam = "resource";
		final String resourceDescription = "The Resource Key";

		// Each action follows the same pattern: the key becomes the last path segment, so "odt" is
		// served at "api/zalrolin/report/odt"; a fresh handler is attached; resource is declared
		// required, branch and pullRequest optional.
		NewAction action_odt = controller.createAction("odt").setDescription("Download ODT Report for a given resource id").setSince("7.9")
				.setInternal(false);
		action_odt.setHandler(new OdtDownloadReportActionHandler());
		action_odt.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_odt.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_odt.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);

		// The plain pdf key serves the executive summary, whose download name ends in
		// "-executive-summary.pdf".
		NewAction action_pdf = controller.createAction("pdf").setDescription("Download PDF Summary Report for a given resource id").setSince("7.9")
				.setInternal(false);
		action_pdf.setHandler(new PdfSummaryDownloadReportActionHandler());
		action_pdf.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_pdf.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_pdf.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);

		// Backed by the handler that passes false to generateIssuesBreakdownReport.
		NewAction action_pdf_issues_breakdown = controller.createAction("pdf_issues_breakdown")
				.setDescription("Download PDF Issues Breakdown Summary Report for a given resource id").setSince("7.9")
				.setInternal(false);
		action_pdf_issues_breakdown.setHandler(new PdfIssuesBreakdownDownloadReportActionHandler());
		action_pdf_issues_breakdown.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_pdf_issues_breakdown.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_pdf_issues_breakdown.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);

		NewAction action_pdf_full_issues_breakdown = controller.createAction("pdf_full_issues_breakdown")
				.setDescription("Download PDF Issues Breakdown Full Report for a given resource id").setSince("7.9")
				.setInternal(false);
		action_pdf_full_issues_breakdown.setHandler(new PdfFullIssuesBreakdownDownloadReportActionHandler());
		action_pdf_full_issues_breakdown.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_pdf_full_issues_breakdown.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_pdf_full_issues_breakdown.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);

		// Shares generateIssuesBreakdownReport with pdf_issues_breakdown; its handler passes true
		// instead of false.
		NewAction action_pdf_only_issues_breakdown = controller.createAction("pdf_only_issues_breakdown")
				.setDescription("Download PDF Only Issues Breakdown Report for a given resource id").setSince("2.19")
				.setInternal(false);
		action_pdf_only_issues_breakdown.setHandler(new PdfOnlyIssuesBreakdownActionHandler());
		action_pdf_only_issues_breakdown.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_pdf_only_issues_breakdown.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_pdf_only_issues_breakdown.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);
		
		
		// Its handler calls generateFullIssuesBreakdownReport with true.
		NewAction action_pdf_only_issues_full_breakdown = controller.createAction("pdf_only_issues_full_breakdown")
				.setDescription("Download PDF Only Issues Breakdown Full Report for a given resource id").setSince("2.19")
				.setInternal(false);;
		action_pdf_only_issues_full_breakdown.setHandler(new PdfOnlyIssuesFullBreakdownActionHandler());
		action_pdf_only_issues_full_breakdown.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_pdf_only_issues_full_breakdown.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_pdf_only_issues_full_breakdown.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);
		
		// Both hotspot actions reach the same engine method, with SUMMARY_HOTSPOTS here and
		// FULL_HOTSPOTS in the next action.
		NewAction action_pdf_only_hotspots_breakdown = controller.createAction("pdf_only_hotspots_breakdown")
				.setDescription("Download PDF Only Hotspots Breakdown Report for a given resource id").setSince("2.19")
				.setInternal(false);
		action_pdf_only_hotspots_breakdown.setHandler(new PdfOnlyHotspotsBreakdownActionHandler());
		action_pdf_only_hotspots_breakdown.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_pdf_only_hotspots_breakdown.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_pdf_only_hotspots_breakdown.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);
		
		
		NewAction action_pdf_only_hotspots_full_breakdown = controller.createAction("pdf_only_hotspots_full_breakdown")
				.setDescription("Download PDF Only Hotspots Breakdown Full Report for a given resource id").setSince("2.19")
				.setInternal(false);;
		action_pdf_only_hotspots_full_breakdown.setHandler(new PdfOnlyHotspotsFullBreakdownActionHandler());
		action_pdf_only_hotspots_full_breakdown.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_pdf_only_hotspots_full_breakdown.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_pdf_only_hotspots_full_breakdown.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);
		
		// Excel download, registered like the PDF actions but with its own handler class.
		NewAction action_xlsx = controller.createAction("xlsx").setDescription("Download Excel Report for a given resource id").setSince("7.9")
				.setInternal(false);
		action_xlsx.setHandler(new XlsxSummaryDownloadReportActionHandler());
		action_xlsx.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_xlsx.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_xlsx.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);

		// Marked internal, unlike the nine download actions, and the only action whose handler
		// receives the configuration.
		NewAction action_page = controller.createAction("page").setDescription("Generates reporting page").setSince("7.9")
				.setInternal(true);
		action_page.setHandler(new PageActionHandler(this.configuration));
		action_page.createParam(resourceParam).setDescription(resourceDescription).setRequired(true);
		action_page.createParam(branchParam).setDescription(branchDescription).setRequired(false);
		action_page.createParam(pullRequestParam).setDescription(pullRequestDescription).setRequired(false);
	}

	/**
	 * Picks the preferred language from the Accept-Language header, falling back to the JVM
	 * default when the header is absent, malformed or yields no ranges, or when its top range is
	 * shorter than two characters. For "fr-CA,en;q=0.8" the top range is "fr-ca" and the result is
	 * the locale "fr" with no country.
	 */
	public static Locale getUserLocaleFromRequest(Request request) {
		// The JVM default is the result on every path that finds no usable range.
		Locale locale = Locale.getDefault();

		Optional<String> acceptLanguage = request.header("Accept-Language");

		if (acceptLanguage.isPresent()) {
			// Logs the Optional itself, so the text reads "Optional[...]" rather than the bare
			// header value.
			LOG.debug("Accept-Language header: " + acceptLanguage);

			// parse returns the ranges in descending order of weight, so index 0 is the most
			// preferred. A malformed header makes parse throw IllegalArgumentException, which
			// keeps the default locale.
			List<Locale.LanguageRange> ranges;
			try {
				ranges = Locale.LanguageRange.parse(acceptLanguage.get());
			} catch (IllegalArgumentException e) {
				ranges = Collections.emptyList();
			}

			// The empty list from the catch block lands here and skips selection.
			if (!ranges.isEmpty()) {
				Locale.LanguageRange range = ranges.get(0);
				LOG.debug("Locale Language Range: " + range.getRange());
				// wildcard or too short ranges keep the default locale
				if (range.getRange().length() >= 2) {
					// Only the first two characters are kept, so a region subtag is dropped:
					// "de-AT" becomes the locale "de".
					locale = new Locale(range.getRange().substring(0, 2));
				}
			}
		}

		// These debug lines have no effect on the returned locale.
		LOG.debug("User locale language:  " + locale.getLanguage());
		LOG.debug("User locale country:  " + locale.getCountry());
		LOG.debug("User display language: " + locale.getDisplayLanguage());

		// Never null: every path returns either the default or a newly built two-letter locale.
		return locale;
	}
}
