package com.zalrolin.sonar.plugins.overview.utils;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.overview.OverviewPlugin;
import com.zalrolin.sonar.plugins.overview.OverviewWebService;

import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeOverviewSummary;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeRuleManager;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Template helper. Renders Overview Velocity templates.
 *
 */
public class TemplateUtil {

    /**
     * Logger used as class variable. 
     */
	private static final Logger LOG = Loggers.get(TemplateUtil.class);
	
    /** Encoding used for Velocity templates */
    public static final String UTF_8 = "UTF-8";
    
	/**
	 * This is a classpath-relative path, resolved by the classpath resource loader set on the
	 * engine.
	 */
	private static final String REPORT_INVALID_TEMPLATE = "/static/templates/overview_invalid.vm";
	
	/**
	 * Hide public constructor. 
	 */
	private TemplateUtil() {
	}
	
	/**
	 * Render a Velocity simple template (included in static directory) with UTF-8 encoding.
	 * 
	 * @param template the selected Velocity template path, e.g.: "/static/templates/overview_groups_report.vm"
	 * @param baseUrl the current SonarQube base URL (e.g. http://localhost:9000)
	 * @param locale the locale language (needed for i18n text)
	 * @return the whole rendered HTML template in a String
	 */
    public static String renderSimpleTemplate(String template, String baseUrl, Locale locale) {
    	// A new engine is built for every render. If the template path is not found on the
    	// classpath, getTemplate throws.
    	Template velocityTemplate = initVelocityEngine().getTemplate(template, UTF_8);
        
    	VelocityContext context = new VelocityContext();
		velocityTemplate.setEncoding(UTF_8);
		
		// I18n
		context.put("i18n", OverviewWebService.getResourceBundle(locale));
		
		// Put HTML base url value
        context.put("baseUrl", baseUrl);
        
        // Check user license and render any message if needed
        context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(OverviewPlugin.getLicenseChecker(), "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID", locale));
        
        // Render data
        StringWriter sw = new StringWriter();
		// The template can use only the keys put above: i18n, baseUrl and banner. Renaming one
		// here changes what the template can resolve.
		velocityTemplate.merge(context, sw);

		return sw.toString();
    }
    
	/**
	 * Render on screen a Velocity template (the template is included in static directory of the project) with UTF-8 encoding.
	 * 
	 * @param baseUrl the current SonarQube base URL (e.g. http://localhost:9000)
	 * @param locale the locale language (needed for i18n text)
	 * @return the whole rendered HTML template in a String
	 */
    public static String renderReportInvalid(String baseUrl, Locale locale) {
    	// This is the same setup as initVelocityEngine. "resource.loaders" is set to "classpath"
    	// so that REPORT_INVALID_TEMPLATE is looked up on the classpath.
    	VelocityEngine velocityEngine = new VelocityEngine();
    	velocityEngine.setProperty("resource.loaders", "classpath");
    	velocityEngine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
    	// The properties are set before init(), which reads them.
    	velocityEngine.init();
    	
    	Template velocityTemplate = velocityEngine.getTemplate(REPORT_INVALID_TEMPLATE, UTF_8);
        
    	VelocityContext context = new VelocityContext();
		velocityTemplate.setEncoding(UTF_8);
		
		// Render HTML base url value
        context.put("baseUrl", baseUrl);
        
        // License Support
        context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(OverviewPlugin.getLicenseChecker(), "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID", locale));
        // I18n
        context.put("i18n", OverviewWebService.getResourceBundle(locale));
        
        StringWriter writer = new StringWriter();
		// By this point getResourceBundle has run, so the JVM default locale has been set to
		// English as a side effect.
		velocityTemplate.merge(context, writer);

		// Render data
		return writer.toString();
    }
	
	/**
	 * Initialize and get the Velocity engine.
	 * 
	 * @return the Velocity engine.
	 */
	public static VelocityEngine initVelocityEngine() {
    	// Each call returns a new, initialised engine. Nothing is cached, so every render pays the
    	// init cost.
    	VelocityEngine velocityEngine = new VelocityEngine();
    	velocityEngine.setProperty("resource.loaders", "classpath");
    	velocityEngine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
    	velocityEngine.init();
    	
    	return velocityEngine;
	}
    
    /**
     * Fill up VelocityContext template with SonarQubeIssuesBreakdown object: issues, rules, bugs, vulnerabilities, etc.
     * 
     * @param context context for rendering Velocity templates
     * @param breakdown SonarQube Issues Breakdown: blocker, critical, major, minor, info...
     * @param ruleManager SonarQube Rule Manager (get any Rule object added)
     * 
     * @throws SonarQubeException	exception with REST API Web Service operations
     */
    public static void fillVelocityContextWithIssuesBreakdown(VelocityContext context, SonarQubeIssuesBreakdown breakdown, SonarQubeRuleManager ruleManager) throws SonarQubeException {
        // All rules joined and sorted by values
		Map<String, Long> rulesMap = SonarQube.getAllIssuesFromBreakdown(breakdown);
		
		// Put all maps with issues by rule for display properly
        context.put("topIssuesByRule", rulesMap);
        // The per-severity maps are passed unmerged, so each keeps its own count. The merged
        // topIssuesByRule may hold a different severity's count for the same rule.
        context.put("blockerIssuesByRule", breakdown.getBlockerRules());
        context.put("criticalIssuesByRule", breakdown.getCriticalRules());
        context.put("majorIssuesByRule", breakdown.getMajorRules());
        context.put("minorIssuesByRule", breakdown.getMinorRules());
        context.put("infoIssuesByRule", breakdown.getInfoRules());
        
        // Get Rule objects to be able of displaying all rule info by a specified rule
		Map<String, Object> rulesObjectsMap = SonarQube.getRulesObjectsFromIssuesMap(ruleManager, rulesMap);
        // The keys match those of topIssuesByRule, so a template can look up a rule's details by
        // the same key. If a rule lookup throws, the issue maps above are already in the context
        // but rulesObjects is not.
        context.put("rulesObjects", rulesObjectsMap);
    }
    
    /**
     * Print into log file a SonarQubeOverviewSummary object: all measures for a SonarQube ALL PROJECTS / GROUP_BY report. 
     * <br /><br />
     * Added for debug purpose
     * 
     * @param summary SonarQube Overview Summary object with the requested data (from a REST API Web Service)
     */
    public static void printOverviewSummary(SonarQubeOverviewSummary summary) {
        // Every getter below is still called when debug logging is off, because the arguments are
        // evaluated before debug() is invoked.
        LOG.debug("Overview Summary (total projects):              {}", summary.getTotalProjects());
        LOG.debug("Overview Summary (size rating):                 {}", summary.getSizeRating());
        LOG.debug("Overview Summary (size rating distribution):    {}", summary.getSizeRatingDistribution());
        LOG.debug("Overview Summary (ncloc):                       {}", summary.getNcloc());
        LOG.debug("Overview Summary (language distribution):       {}", summary.getLanguageDistribution());
        LOG.debug("Overview Summary (health rating):               {}", summary.getHealthRating());
        LOG.debug("Overview Summary (health distribution):         {}", summary.getHealthRatingDistribution());
        LOG.debug("Overview Summary (reliability rating):          {}", summary.getReliabilityRating());
        LOG.debug("Overview Summary (reliability distribution):    {}", summary.getReliabilityRatingDistribution());
        LOG.debug("Overview Summary (security rating):             {}", summary.getSecurityRating());
        LOG.debug("Overview Summary (security distribution):       {}", summary.getSecurityRatingDistribution());
        LOG.debug("Overview Summary (review rating):               {}", summary.getSecurityReviewRating());
        LOG.debug("Overview Summary (review distribution):         {}", summary.getSecurityReviewRatingDistribution());
        LOG.debug("Overview Summary (maintainability rating):      {}", summary.getMaintainabilityRating());
        LOG.debug("Overview Summary (maintainability distrib.):    {}", summary.getMaintainabilityRatingDistribution());
        LOG.debug("Overview Summary (bugs):                        {}", summary.getBugs());
        LOG.debug("Overview Summary (vulnerabilities):             {}", summary.getVulnerabilities());
        LOG.debug("Overview Summary (hotspots):                    {}", summary.getSecurityHotspots());
        LOG.debug("Overview Summary (code smells):                 {}", summary.getCodeSmells());
        LOG.debug("Overview Summary (duplications):                {}", summary.getDuplicationDensity());
        LOG.debug("Overview Summary (duplications rating):         {}", summary.getDuplicationsRating());
        LOG.debug("Overview Summary (duplications distribution):   {}", summary.getDuplicationsRatingDistribution());
        LOG.debug("Overview Summary (coverage rating):             {}", summary.getCoverage());
        LOG.debug("Overview Summary (coverage distribution):       {}", summary.getCoverageRatingDistribution());
    }
}
