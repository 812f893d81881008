package com.zalrolin.sonar.plugins.overview;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Overview Web Service. Executes API actions related to every Overview report.
 *
 */
public class OverviewWebService implements WebService {

    /**
     * Logger used as class variable. 
     */
	private static final Logger LOG = Loggers.get(OverviewWebService.class);
	
	/**
	 * Plugin configuration settings passed to the report handlers.
	 */
    private Configuration settings;

    /**
     * Constructor used to fill the {@link Configuration} object for any further usage 
     * 
     * @param settings
     */
    public OverviewWebService(Configuration settings) {
        // Both handlers created in define() receive this same configuration object.
        this.settings = settings;
    }

    /**
     * Web Service identifier
     * 
     * @return the identifier in plain text
     */
    public final String getId() {
        return "zalrolinPortfolio-webservice";
    }
    
    @Override
    public void define(Context context) {
        // Controller: api/zalrolin/overview/report
        NewController controller = context.createController("api/zalrolin/overview/report");
        controller.setDescription("Overview Plugin Web Service");
        controller.setSince("6.4");

        // Every action has to be added before controller.done() below, which ends the controller
        // definition.
        defineResourcesAction(controller);

        // Finish controller definition
        controller.done();
    }

    /**
     * This gives the endpoints api/zalrolin/overview/report/get_all, get_groups, download_pdf and
     * download_groups_pdf. Of their parameters, only "list" on get_groups is declared required.
     */
    private void defineResourcesAction(NewController controller) {
    	// Define the get_all Overview report
        NewAction resourcesAction = controller.createAction("get_all")
            .setDescription("Renders Overview All Projects Page")
            .setSince("7.9");
        // Param: branch
        resourcesAction.createParam("branch").setRequired(false);
        
        // Set the ALL PROJECTS handler (the one who returns the report content)
        resourcesAction.setHandler(new OverviewAllProjectsReportHandler(settings));
        
    	// Define the get_groups Overview report
        NewAction groupsAction = controller.createAction("get_groups")
            .setDescription("Renders Overview Groups Page")
            .setSince("7.9");
        // Param: list
        groupsAction.createParam("list").setRequired(true);
        // Param: portfolio
        groupsAction.createParam("portfolio").setRequired(false);
        // Set the GROUPS handler (the one who returns the report content)
        groupsAction.setHandler(new OverviewGroupsReportHandler(settings));

        // PDF of all projects (optional branch)
        NewAction pdfAction = controller.createAction("download_pdf")
            .setDescription("Downloads the Overview All Projects PDF report");
        pdfAction.createParam("branch").setRequired(false);
        pdfAction.setHandler(new OverviewDownloadPdfHandler());

        // PDF of all groups/tags, or of one of them (portfolio)
        NewAction groupsPdfAction = controller.createAction("download_groups_pdf")
            .setDescription("Downloads the Overview Groups/Tags PDF report");
        groupsPdfAction.createParam("type").setRequired(false);
        groupsPdfAction.createParam("portfolio").setRequired(false);
        groupsPdfAction.setHandler(new OverviewGroupsDownloadPdfHandler(settings));
    }
    
    /**
     * Getting the user locale / language using the request Accept-Language HTTP header.
     * <br /><br />
     * <b>Notes</b>:
     * <ul>
     * 	 <li>If we wanted to get the logged user language we should use "hl" (home language) parameter from the user property.</li>
     * </ul>
     * 
     * @param request	// Accept-Language (from browser)... e.g. "Accept-Language", "es-ES,es;q=0.8,en-US;q=0.5,en;q=0.3"
     * 
     * @return Locale object with the language information.
     */
    public static Locale getUserLocaleFromRequest(Request request) {
    	// Default Locale
    	Locale locale = Locale.getDefault();
    	// Get the Accept-Language header 
    	Optional<String> languageHeader = request.header("Accept-Language");
    	// Without the header, the JVM default locale is kept. Once getResourceBundle has run, that
    	// default is English.
    	if(languageHeader.isPresent()) {
    		LOG.debug("Accept-Language header: "+languageHeader);
			// parse returns the ranges in descending weight order, lower-cased. A malformed header
			// makes it throw IllegalArgumentException, which is not caught here.
			List<Locale.LanguageRange> languageRanges = Locale.LanguageRange.parse(languageHeader.get());
			if(!languageRanges.isEmpty()) {
				Locale.LanguageRange firstRange = languageRanges.get(0);
				LOG.debug("Locale Language Range: " + firstRange.getRange());
				// Only the language subtag is kept, so the country is dropped. For example,
				// "es-ES,es;q=0.8,en;q=0.3" gives range "es-es" and Locale("es") with an empty
				// country. A wildcard range keeps the default locale.
				String language = firstRange.getRange().split("-")[0];
				if(!"*".equals(language)) {
					locale = new Locale(language);
				}
			}
    	}
    	LOG.debug("User locale language:  " + locale.getLanguage());
    	LOG.debug("User locale country:  " + locale.getCountry());
    	LOG.debug("User display language: " + locale.getDisplayLanguage());
    	
    	return locale;
    }
    
    /**
     * Read and return the resource bundle corresponding to the indicated locale.
     * A locale without its own bundle gets the base (English) bundle.
     * 
     * @param locale	the specified locale info (e.g. es_ES) to get its accurate corresponding file.
     * @return the ResourceBundle object to get any specific text from the messages file.
     */
    public static ResourceBundle getResourceBundle(Locale locale) {
    	// No fallback to the JVM default locale, which is left unchanged: when nothing matches the
    	// requested locale, getBundle uses the base (English) bundle, not the server's own locale.
    	// The base name is resolved on the classpath. If the base bundle is missing, getBundle
    	// throws MissingResourceException.
    	return ResourceBundle.getBundle("org.sonar.l10n.zalrolinPortfolio", locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }
    
}
