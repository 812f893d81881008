/*
 * Computes OWASP security measures for each component during SonarQube's compute-engine pass. It
 * keeps only unresolved issues whose rule appears in a loaded OWASP model, counts them by severity
 * and weights them. From those counts it derives a risk factor, a violation density, a
 * vulnerability count and technical debt. On the first compute call it takes the model, a
 * category-rule map and an accumulating project top from a shared plugin context, parsing the
 * model XML only when the context has none. Files feed their top data into the shared project top,
 * which is emitted and replaced when the project component is computed.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.licenser.checker.LicenseChecker;
import com.zalrolin.licenser.common.data.LicenseStatus;
import com.zalrolin.sonar.plugins.common.ctx.PluginContext;
import com.zalrolin.sonar.plugins.security.owasp.model.OwaspCategory;
import com.zalrolin.sonar.plugins.security.owasp.model.OwaspRule;
import com.zalrolin.sonar.plugins.security.owasp.model.OwaspRuleInfo;
import com.zalrolin.sonar.plugins.security.owasp.model.OwaspTop;
import com.zalrolin.sonar.plugins.security.owasp.model.config.OwaspConfigurableCategory;
import com.zalrolin.sonar.plugins.security.owasp.model.config.OwaspConfigurableRule;
import com.zalrolin.sonar.plugins.security.owasp.model.config.OwaspConfigurableTop;
import com.zalrolin.sonar.plugins.security.owasp.model.config.OwaspConfigurableVulnerability;
import com.zalrolin.sonar.plugins.security.util.SecurityOwaspUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.issue.Issue;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.rules.Rule;
import org.sonar.api.rules.RuleFinder;
import org.sonar.api.utils.Duration;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class SecurityOwaspMeasureComputer implements MeasureComputer {

    /**
     * Keys of the objects shared through the plugin context, so other instances reuse what one
     * instance has already built.
     */
    private static final String CONST_PROJECT_TOP = "PROJECTTOP";
    private static final String CONST_OWASP_MAP = "OWASPMAP";
    private static final String CONST_OWASP_TOP = "OWASPTOP";
    private static final String CONST_PROJECT_LANGS = "PROJECTLANGS";

    private static final Logger LOG = Loggers.get(SecurityOwaspMeasureComputer.class);
    /**
     * Looked up once at class load and shared by every instance of this computer.
     */
    private static PluginContext pluginContext = PluginContext.get();

    /**
     * Parsed OWASP model; it stays null when the XML is missing or invalid, and then
     * computeResource returns before adding any measure.
     */
    private OwaspTop owaspTop;
    /**
     * Lookup passed to hasRule to decide whether an issue's rule counts toward the severity
     * totals; it is derived from the model's elements.
     */
    private Map<String, List<OwaspRule>> categoriesRules;
    /**
     * Severity weights read from settings, keyed by the OWASP severity that
     * sonarSeverity2OwaspSeverity returns for each Sonar severity.
     */
    private Map<String, Integer> owaspWeights;

    /**
     * Rule information keyed by rule key; membership selects the OWASP issues, and the values
     * supply vulnerability and category data for the top.
     */
    private Map<String, OwaspRuleInfo> owaspRulesInfo;

    /**
     * Accumulates the tops of computed files until the project component emits and replaces it.
     */
    private OwaspConfigurableTop projectTop;
    private final RuleFinder ruleFinder;
    /**
     * Sonar severity names; each gets its own zero-initialised counter in calculateNumOfViolations
     * and its own term in calculateOwaspWeight.
     */
    private static final String[] SEVERITIES = new String[]{"INFO", "MINOR", "MAJOR", "CRITICAL", "BLOCKER"};
    /**
     * Cleared at the end of initOwaspMeasureComputer whatever was loaded, so initialisation runs
     * at most once per instance.
     */
    private boolean notInitialized;

    private String weightPropertyValue;

    public SecurityOwaspMeasureComputer(RuleFinder ruleFinder) {
        this.ruleFinder = ruleFinder;
        this.notInitialized = true;
    }

    /**
     * Fills the fields from the plugin context, building and publishing any that are absent. The
     * model must come first, because the category-rule map is built from its elements and only
     * when it loaded.
     */
    private void initOwaspMeasureComputer(Settings settings) {
        LOG.debug("initializing Security Assessment measure computer...");
        this.owaspWeights = SecurityOwaspUtil.getSeverityWeights(settings);

        LOG.debug("finding in global context...");
        LOG.debug(CONST_OWASP_TOP);
        LOG.debug(CONST_OWASP_MAP);
        LOG.debug(CONST_PROJECT_TOP);
        LOG.debug(CONST_PROJECT_LANGS);

        this.owaspTop = (OwaspTop)pluginContext.getProperty(CONST_OWASP_TOP);
        if (this.owaspTop != null) {
            LOG.debug("owasptop loaded with size " + this.owaspTop.getElements().size());
        } else {
            LOG.debug("owasptop is null. Initializing...");
            LOG.debug("loading XML with owasp model...");
            // The setting is turned into a stream by the util class; a null stream is reported as
            // a file that was not found.
            InputStream in = SecurityOwaspUtil.getInputStreamFromString(settings.getString("zalrolinSecurity.owaspXmlUrl"));
            final String logStr = "loading XML with owasp model: " + settings.getString("zalrolinSecurity.owaspXmlUrl");
            LOG.debug(logStr);
            if(in != null) {
                boolean isValidOwaspFile = SecurityOwaspUtil.validateXML(in);
                LOG.debug("owasp model validation = " + isValidOwaspFile);
                if (isValidOwaspFile) {
                    // the validated stream has been consumed, so it is opened again for parsing
                    in = SecurityOwaspUtil.getInputStreamFromString(settings.getString("zalrolinSecurity.owaspXmlUrl"));
                    this.owaspTop = new OwaspTop(in);
                    pluginContext.setProperty(CONST_OWASP_TOP, this.owaspTop);
                    LOG.debug("owastop loaded in global context.");
                } else {
                    LOG.error("Owasp XML file is not valid. Syntax doesn't match with Owasp Schema.");
                }
            } else {
                LOG.error("Owasp XML file not found");
            }
        }
        // Unchecked cast of whatever the context holds under this key.
        this.categoriesRules = ((Map)pluginContext.getProperty(CONST_OWASP_MAP));
        if (this.owaspTop != null) {
            if (this.categoriesRules != null) {
                LOG.debug("categoriesRules loaded with size " + this.categoriesRules.size());
            } else {
                LOG.debug("categoriesRules is null. Initializing...");
                this.categoriesRules = SecurityOwaspUtil.obtainMapCategoriesWithRules(this.owaspTop.getElements());
                pluginContext.setProperty(CONST_OWASP_MAP, this.categoriesRules);
                LOG.debug("categories rules loaded in global context. Size: " + this.categoriesRules.size());
            }
        }
        this.projectTop = ((OwaspConfigurableTop)pluginContext.getProperty(CONST_PROJECT_TOP));
        if (this.projectTop != null) {
            LOG.debug("projectTop loaded with size " + this.projectTop.getElements().size());
        } else {
            LOG.debug("projectTop is null. Initializing...");
            // Starts an empty top and publishes it, so file results can be merged into one shared
            // object.
            this.projectTop = new OwaspConfigurableTop();

            pluginContext.setProperty(CONST_PROJECT_TOP, this.projectTop);
            LOG.debug("project top loaded in global context.");
        }

        // Flattens the model into per-rule information for the issue filter and for
        // calculateTop10DataMetric.
        this.owaspRulesInfo = SecurityOwaspUtil.owaspTopToOwaspRules(this.owaspTop);
        LOG.debug("owasp rules information loaded");
        this.notInitialized = false;
    }

    @Override
    public MeasureComputer.MeasureComputerDefinition define(MeasureComputer.MeasureComputerDefinitionContext defContext) {
        return defContext
                .newDefinitionBuilder()
                .setInputMetrics(new String[]{
                        CoreMetrics.NCLOC_KEY,
                        CoreMetrics.BLOCKER_VIOLATIONS_KEY,
                        CoreMetrics.CRITICAL_VIOLATIONS_KEY,
                        CoreMetrics.MAJOR_VIOLATIONS_KEY,
                        CoreMetrics.MINOR_VIOLATIONS_KEY,
                        CoreMetrics.INFO_VIOLATIONS_KEY})
                .setOutputMetrics(new String[]{SecurityMetrics.OWASP_ACTIVE_RULES.getKey(),
                        SecurityMetrics.OWASP_FACTOR_RISK.getKey(),
                        SecurityMetrics.OWASP_PROFILE_RULES.getKey(),
                        SecurityMetrics.OWASP_RULES_DATA.getKey(),
                        SecurityMetrics.OWASP_TECHNICAL_DEBT.getKey(),
                        SecurityMetrics.OWASP_TOP10_RULES.getKey(),
                        SecurityMetrics.OWASP_TOTAL_RULES.getKey(),
                        SecurityMetrics.OWASP_VIOLATIONS.getKey(),
                        SecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey(),
                        SecurityMetrics.OWASP_VULNERABILITIES.getKey(),
                        SecurityMetrics.OWASP_WEIGHT.getKey()})
                .build();
    }

    /**
     * Initialises lazily from the first context's settings, then computes only when the enabled
     * setting is true and the license status is one of the three accepted values.
     */
    public void compute(MeasureComputer.MeasureComputerContext context) {
        if (this.notInitialized) {
            initOwaspMeasureComputer(context.getSettings());
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case, so an absent
        // setting disables the computation.
        boolean enable = Boolean.parseBoolean(context.getSettings().getString("zalrolinSecurity.enabled"));
        LOG.debug("Running Security Assessment plugin...");
        if (enable) {
            LOG.debug("Checking license status...");
            LicenseStatus status =  LicenseChecker.getLicenseStatus(
                    context.getSettings().getString("zalrolinSecurity.license_cert.secured"));
            String statusString = status.name();
            if (status.equals(LicenseStatus.EVALUATION) ||
                    status.equals(LicenseStatus.LICENSED) ||
                    status.equals(LicenseStatus.SUPPORTED)) {
                LOG.debug("License is valid and plugin is enabled.");
                computeResource(context);
            }
            else {
                LOG.debug("Security Assessment plugin is enabled but license status is not valid: {}",statusString);
            }
        }
        else {
            LOG.debug("Security Assessment plugin is disabled.");
        }
    }

    public void computeResource(MeasureComputer.MeasureComputerContext context) {
        LOG.debug("Computing measures for component {}", context.getComponent().getKey());
        // Reloads the severity weights when the weight setting differs from the value held in the
        // field.
        if (!context.getSettings().getString("zalrolinSecurity.owaspWeight").equals(this.weightPropertyValue)) {
            this.owaspWeights = SecurityOwaspUtil.getSeverityWeights(context.getSettings());
        }
        LOG.debug("Getting dependency measures... NCLOC");
        Measure ncloc = context.getMeasure(CoreMetrics.NCLOC_KEY);
        int nclocValue = 0;
        // A missing line-count measure leaves nclocValue at 0, which makes
        // calculateOwaspFactorRisk return 0.
        if (ncloc != null) {
            nclocValue = ((Measure)ncloc).getIntValue();
        }
        LOG.debug("ncloc = " + nclocValue);

        Component.Type componentType = context.getComponent().getType();
        LOG.debug("component type = " + componentType.name());

        // Keeps an issue only if it is unresolved (null resolution) and its rule key is in
        // owaspRulesInfo. This filtering is what lets calculateTop10DataMetric look up every
        // issue's rule without a null check.
        List<? extends Issue> issues = context.getIssues();
        List<Issue> owaspIssues = new ArrayList();
        for (Issue issue : issues) {
            String resolution = issue.resolution();

            LOG.debug("issue found for rule " + issue.ruleKey() + " and resolution is " + resolution);
            if (resolution == null)
            {
                if (this.owaspRulesInfo.containsKey(issue.ruleKey().rule())) {
                    owaspIssues.add(issue);
                }
            }
        }
        LOG.debug("issues in component:       " + issues.size());
        LOG.debug("owasp issues in component: " + owaspIssues.size());

        // Without the model, the map or the project top, no measure is added for this component.
        if ((this.owaspTop == null) || (this.categoriesRules == null) || (this.projectTop == null))
        {
            return;
        }
        LOG.debug("everything is ok! Go for it!");
        LOG.debug("running owasp analysis for " + componentType.name());
        Integer owaspViolations;
        Double owaspWeight;
        double owaspFactorRisk;
        if (Component.Type.FILE.equals(componentType))
        {
            // A file's measures come only from its own OWASP issues.
            Map<String, Integer> mapSeverityNumOfViolations = calculateNumOfViolations(owaspIssues, this.categoriesRules);
            owaspViolations = SecurityOwaspUtil.sum(mapSeverityNumOfViolations);
            context.addMeasure(SecurityMetrics.OWASP_VIOLATIONS.getKey(), owaspViolations.intValue());
            LOG.debug(SecurityMetrics.OWASP_VIOLATIONS.getKey() + " = " + owaspViolations);

            owaspWeight = Double.valueOf(calculateOwaspWeight(mapSeverityNumOfViolations));
            context.addMeasure(SecurityMetrics.OWASP_WEIGHT.getKey(), owaspWeight.doubleValue());
            LOG.debug(SecurityMetrics.OWASP_WEIGHT.getKey() + " = " + owaspWeight);

            owaspFactorRisk = calculateOwaspFactorRisk(nclocValue, owaspWeight);
            context.addMeasure(SecurityMetrics.OWASP_FACTOR_RISK.getKey(), owaspFactorRisk);
            LOG.debug(SecurityMetrics.OWASP_FACTOR_RISK.getKey() + " = " + owaspFactorRisk);

            Double violationsDensity = calculateOwaspViolationsDensity(context, owaspWeight);
            // A density is stored only when it is not negative, which can happen only if a
            // configured weight is negative.
            if (violationsDensity.doubleValue() >= 0.0D) {
                context.addMeasure(SecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey(), violationsDensity.doubleValue());
                LOG.debug(SecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey() + " = " + violationsDensity);
            }
            saveSomeMeasures(context, componentType, owaspIssues, this.owaspTop);
        }
        else if ((Component.Type.DIRECTORY.equals(componentType)) || (Component.Type.MODULE.equals(componentType)) || (Component.Type.PROJECT.equals(componentType)) || (Component.Type.VIEW.equals(componentType)) || (Component.Type.SUBVIEW.equals(componentType)))
        {
            Map<String, Integer> mapSeverityNumOfViolations = calculateNumOfViolations(owaspIssues, this.categoriesRules);
            Integer numOfViolationsFromChildren = Integer.valueOf(0);
            for (Measure m : context.getChildrenMeasures(SecurityMetrics.OWASP_VIOLATIONS.getKey())) {
                numOfViolationsFromChildren = Integer.valueOf(numOfViolationsFromChildren.intValue() + m.getIntValue());
            }
            owaspViolations = Integer.valueOf(numOfViolationsFromChildren.intValue() + SecurityOwaspUtil.sum(mapSeverityNumOfViolations).intValue());
            context.addMeasure(SecurityMetrics.OWASP_VIOLATIONS.getKey(), owaspViolations.intValue());
            LOG.debug(SecurityMetrics.OWASP_VIOLATIONS.getKey() + " = " + owaspViolations);

            // Child weights are summed the same way, while the risk factor and density below use
            // this component's own line count and severity counts.
            Double weightFromChildren = Double.valueOf(0.0D);
            for (Measure m : context.getChildrenMeasures(SecurityMetrics.OWASP_WEIGHT.getKey())) {
                weightFromChildren = Double.valueOf(weightFromChildren.doubleValue() + m.getDoubleValue());
            }
            owaspWeight = Double.valueOf(weightFromChildren.doubleValue() + calculateOwaspWeight(mapSeverityNumOfViolations));
            context.addMeasure(SecurityMetrics.OWASP_WEIGHT.getKey(), owaspWeight.doubleValue());
            LOG.debug(SecurityMetrics.OWASP_WEIGHT.getKey() + " = " + owaspWeight);

            owaspFactorRisk = calculateOwaspFactorRisk(nclocValue, owaspWeight);
            context.addMeasure(SecurityMetrics.OWASP_FACTOR_RISK.getKey(), owaspFactorRisk);
            LOG.debug(SecurityMetrics.OWASP_FACTOR_RISK.getKey() + " = " + owaspFactorRisk);

            Double violationsDensity = calculateOwaspViolationsDensity(context, owaspWeight);
            if (violationsDensity.doubleValue() >= 0.0D) {
                context.addMeasure(SecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey(), violationsDensity.doubleValue());
                LOG.debug(SecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey() + " = " + violationsDensity);
            }
            // Only FILE and PROJECT produce top data in saveSomeMeasures; the other aggregate
            // types fall through the switch.
            saveSomeMeasures(context, componentType, owaspIssues, this.owaspTop);
        }
    }

    /**
     * Every severity in SEVERITIES starts at zero, so calculateOwaspWeight finds a count for each.
     * For example, issues MAJOR, MAJOR and BLOCKER give INFO 0, MINOR 0, MAJOR 2, CRITICAL 0,
     * BLOCKER 1.
     */
    public final Map<String, Integer> calculateNumOfViolations(List<? extends Issue> owaspIssues, Map<String, List<OwaspRule>> categoriesRules)
    {
        Map<String, Integer> result = new HashMap();
        for (int i = 0; i < SEVERITIES.length; i++) {
            result.put(SEVERITIES[i], Integer.valueOf(0));
        }
        for (Issue i : owaspIssues)
        {
            String issueRuleKey = i.ruleKey().rule();
            if (SecurityOwaspUtil.hasRule(issueRuleKey, categoriesRules))
            {
                String severity = i.severity();
                Integer numOfViolations = result.get(severity);
                result.put(severity, Integer.valueOf(numOfViolations.intValue() + 1));
            }
        }
        return result;
    }

    /**
     * Sums count times weight over the five severities, taking each weight through the severity
     * mapping. If MAJOR mapped to weight 3 and BLOCKER to 10, counts of 2 and 1 would give 2*3 +
     * 1*10 = 16.
     */
    public final double calculateOwaspWeight(Map<String, Integer> mapSeverityNumOfViolations)
    {
        double result = 0.0D;
        for (int i = 0; i < SEVERITIES.length; i++) {
            result += mapSeverityNumOfViolations.get(SEVERITIES[i]).doubleValue() * this.owaspWeights.get(SecurityOwaspUtil.sonarSeverity2OwaspSeverity(SEVERITIES[i])).doubleValue();
        }
        return result;
    }

    /**
     * Weight per hundred lines of code. Weight 16 over 400 lines gives 16 / 400 * 100 = 4.0, and
     * zero lines give 0 instead of a division by zero.
     */
    public final double calculateOwaspFactorRisk(int ncloc, Double weight)
    {
        double result = 0.0D;
        if (ncloc != 0) {
            result = weight.doubleValue() / ncloc * 100.0D;
        }
        return result;
    }

    /**
     * OWASP weight as a percentage of the weight of all issues. A weight of 16 against an
     * all-issue weight of 80 gives 20.0. The denominator is floored at 1, so with no issues the
     * result is the weight times 100.
     */
    public final Double calculateOwaspViolationsDensity(MeasureComputer.MeasureComputerContext context, Double weight)
    {
        LOG.debug("OWASP Issues weight: " + weight);

        int weightedViolations = calculateWeightAllViolations(context);
        LOG.debug("All Issues weight: " + weightedViolations);

        weightedViolations = weightedViolations > 0 ? weightedViolations : 1;
        LOG.debug("... ... calculating owasp violations density: weight = " + weight + " / weightedViolations = " + weightedViolations + " * 100");

        Double result = Double.valueOf(weight.doubleValue() / weightedViolations * 100.0D);
        LOG.debug("Violations Density: " + result);

        return result;
    }

    /**
     * Weights the platform's per-severity issue counts, pairing blocker with SEVERE, critical with
     * SERIOUS, major with IMPORTANT, minor with APPRECIABLE and info with INSIGNIFICANT. The
     * weights are re-read from settings on each call rather than taken from the owaspWeights
     * field.
     */
    private int calculateWeightAllViolations(MeasureComputer.MeasureComputerContext context)
    {
        int blocker = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.BLOCKER_VIOLATIONS_KEY));
        int critical = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.CRITICAL_VIOLATIONS_KEY));
        int major = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.MAJOR_VIOLATIONS_KEY));
        int minor = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.MINOR_VIOLATIONS_KEY));
        int info = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.INFO_VIOLATIONS_KEY));

        LOG.debug("Blocker Value: " + blocker);
        LOG.debug("Critical Value: " + critical);
        LOG.debug("Major Value: " + major);
        LOG.debug("Minor Value: " + minor);
        LOG.debug("Info Value: " + info);

        Map<String, Integer> weightMeasures = SecurityOwaspUtil.getSeverityWeights(context.getSettings());

        Integer sevWeight = blocker * weightMeasures.get("SEVERE");
        Integer serWeight = critical * weightMeasures.get("SERIOUS");
        Integer impWeight = major * weightMeasures.get("IMPORTANT");
        Integer appWeight = minor * weightMeasures.get("APPRECIABLE");
        Integer insWeight = info * weightMeasures.get("INSIGNIFICANT");

        return sevWeight + serWeight + impWeight + appWeight + insWeight;
    }

    /**
     * Treats an absent measure as a count of zero.
     */
    private int getIntValueForMeasureOrZeroIfNull(Measure m) {
        if (m == null) {
            return 0;
        }
        return m.getIntValue();
    }

    /**
     * For a file, builds its top from its issues and stores it as a data measure, then adds the
     * vulnerability and debt measures and merges the top into the project top. For the project,
     * emits the accumulated top with the same measures and then starts a new empty one.
     */
    private void saveSomeMeasures(MeasureComputer.MeasureComputerContext context, Component.Type componentType, List<? extends Issue> owaspIssues, OwaspTop owaspTop)
    {
        LOG.debug("Save some measures for {}", context.getComponent().getKey());
        LOG.debug("-------- component type = {}", componentType.name());
        // file tops are accumulated into the project top, which is stored and reset at project level
        switch (componentType)
        {
            case FILE:
                OwaspConfigurableTop top10DataMetric = calculateTop10DataMetric(owaspIssues, owaspTop);
                String top10DataMetricStr = SecurityOwaspUtil.generateDataFromTop(top10DataMetric);

                SecurityOwaspUtil.storeDataMetric(context, SecurityMetrics.OWASP_TOP10_RULES, top10DataMetricStr);

                saveVulnerabilities(context, top10DataMetric);
                saveTechnicalDebt(context, top10DataMetric);

                // mixData returns the merged top, which replaces the field.
                this.projectTop = SecurityOwaspUtil.mixData(top10DataMetric, this.projectTop);
                break;
            case PROJECT:
                String projectTopStr = SecurityOwaspUtil.generateDataFromTop(this.projectTop);
                SecurityOwaspUtil.storeDataMetric(context, SecurityMetrics.OWASP_TOP10_RULES, projectTopStr);

                saveVulnerabilities(context, this.projectTop);
                saveTechnicalDebt(context, this.projectTop);

                this.projectTop = new OwaspConfigurableTop();
                break;
        }
    }

    /**
     * Builds the top for one set of issues in three passes: count issues per rule, group rules
     * under vulnerabilities and categories, then lay out categories in model order. Every issue's
     * rule key must be in owaspRulesInfo. Categories that come from issues but match no model
     * category are not added to the result, and model categories without issues are added empty.
     */
    public final OwaspConfigurableTop calculateTop10DataMetric(List<? extends Issue> owaspIssues, OwaspTop owaspTop)
    {
        OwaspConfigurableTop t = new OwaspConfigurableTop();
        Map<String, Integer> numOfRules2Map = new HashMap();

        LOG.debug("OWASP - calculating top 10 data metric... calculating issues per owasp rule...");
        for (Issue i : owaspIssues)
        {
            String ruleKey = i.ruleKey().rule();
            Integer num = (Integer)numOfRules2Map.get(ruleKey);
            // Counts per rule key; rules A, A, B give A 2 and B 1.
            if ((num != null) && (num.intValue() > 0)) {
                numOfRules2Map.put(ruleKey, Integer.valueOf(num.intValue() + 1));
            } else {
                numOfRules2Map.put(ruleKey, Integer.valueOf(1));
            }
        }
        Map<String, OwaspConfigurableCategory> categoryElementsById = new HashMap();
        Map<String, OwaspConfigurableVulnerability> vulnerabilitiesElementsByName = new HashMap();

        for (Issue i : owaspIssues)
        {
            String sonarRuleKey = i.ruleKey().rule();
            LOG.debug("--- Iterating issue for rule: " + sonarRuleKey);
            OwaspRuleInfo owaspRuleinfo = this.owaspRulesInfo.get(sonarRuleKey);
            String vuln = owaspRuleinfo.getVulnerabilityName();
            String vulnUrl = owaspRuleinfo.getVulnerabilityUrl();
            String vulnSev = owaspRuleinfo.getVulnerabilitySeverity();
            String owaspCatId = owaspRuleinfo.getCategoryId();
            String owaspCatName = owaspRuleinfo.getCategoryName();
            // Any category whose id is not a default id is keyed by its name. The model pass
            // applies the same rule, so issue categories and model categories meet on the same
            // key.
            if (!SecurityOwaspUtil.isDefaultId(owaspCatId)) {
                owaspCatId = owaspCatName;
            }
            OwaspConfigurableCategory catElement = (OwaspConfigurableCategory)categoryElementsById.get(owaspCatId);
            if (catElement == null)
            {
                catElement = new OwaspConfigurableCategory(owaspCatId);
                categoryElementsById.put(owaspCatId, catElement);
            }
            // Vulnerabilities are keyed by name alone, so one name under two categories shares a
            // single element.
            OwaspConfigurableVulnerability vulElement = (OwaspConfigurableVulnerability)vulnerabilitiesElementsByName.get(vuln);
            if (vulElement == null)
            {
                vulElement = new OwaspConfigurableVulnerability(vuln, vulnUrl, vulnSev);

                vulnerabilitiesElementsByName.put(vuln, vulElement);
            }
            // A rule element is created only for the first issue of its rule, since the count it
            // stores already covers every issue of that rule.
            OwaspConfigurableRule ruleElement = (OwaspConfigurableRule)vulElement.getElement(sonarRuleKey);
            if (ruleElement == null)
            {
                // The rule's display name comes from the rule finder, falling back to the bare
                // rule key when the finder returns null.
                Rule sonarRule = this.ruleFinder.findByKey(i.ruleKey());

                String sonarRuleRepositoryName = i.ruleKey().repository();
                // This message key is only written to the log.
                String i18nPropertie = "rule." + sonarRuleRepositoryName + "." + sonarRuleKey + ".name";

                String sonarRuleName = sonarRuleKey;
                if (sonarRule != null) {
                    sonarRuleName = sonarRule.getName();
                }
                Integer numOfViolations = (Integer)numOfRules2Map.get(sonarRuleKey);

                Long d = Long.valueOf(0L);
                Duration dt = i.effort();
                if (dt != null) {
                    d = Long.valueOf(dt.toMinutes());
                }

                // Debt is the rule's issue count times the effort of the first issue seen for it.
                // Three issues whose first has 10 minutes of effort give 30, and a null effort
                // gives 0.
                double techDebt = numOfViolations.intValue() * d.doubleValue();

                ruleElement = new OwaspConfigurableRule(sonarRuleKey, sonarRuleName, numOfViolations.intValue(), i.severity(), sonarRuleRepositoryName, techDebt);

                vulElement.addRule(ruleElement);

                LOG.debug("OWASP RULE ADDED: ");
                LOG.debug("                  sonarRuleKey    = " + sonarRuleKey);
                LOG.debug("                  sonarRuleName   = " + sonarRuleName);
                LOG.debug("                  numOfViolations = " + numOfViolations);
                LOG.debug("                  severity        = " + i.severity());
                LOG.debug("                  ruleRepository  = " + sonarRuleRepositoryName);
                LOG.debug("                  total debt      = " + techDebt);
                LOG.debug("                  messageKey      = " + i18nPropertie);
                LOG.debug("                  violationKey    = " + i.key());
            }
            // Links the vulnerability to the category for each issue once the vulnerability holds
            // at least one rule.
            if (!vulElement.getElements().isEmpty())
            {
                LOG.debug("VULNERABILITY {} ADDED TO CATEGORY {}", vulElement.getName(), catElement.getId());
                catElement.addVulnerability(vulElement);
            }
        }
        List<OwaspCategory> categories = owaspTop.getElements();
        LOG.debug("OWASP - Iterating categories...");
        // Walks the model's categories so the top follows model order, using the grouped category
        // when one exists.
        for (OwaspCategory owaspFromXMLCatElement : categories)
        {
            OwaspConfigurableCategory catElement = null;

            String catToAddId = owaspFromXMLCatElement.getId();
            if (!SecurityOwaspUtil.isDefaultId(catToAddId)) {
                catToAddId = owaspFromXMLCatElement.getName();
            }
            catElement = (OwaspConfigurableCategory)categoryElementsById.get(catToAddId);
            if (catElement == null) {
                catElement = new OwaspConfigurableCategory(catToAddId);
            }
            t.addCategory(catElement);
        }
        return t;
    }

    /**
     * Counts vulnerability elements summed over all categories of the given top.
     */
    public final void saveVulnerabilities(MeasureComputer.MeasureComputerContext context, OwaspConfigurableTop t)
    {
        Integer numOfVulnerabilities = Integer.valueOf(0);
        for (OwaspConfigurableCategory cat : t.getElements()) {
            numOfVulnerabilities = Integer.valueOf(numOfVulnerabilities.intValue() + cat.getElements().size());
        }
        context.addMeasure(SecurityMetrics.OWASP_VULNERABILITIES.getKey(), numOfVulnerabilities.intValue());
    }

    /**
     * Sums the debt of every rule under every vulnerability and category. The total is stored
     * through longValue, which truncates, so 30.0 + 12.5 is stored as 42.
     */
    public final void saveTechnicalDebt(MeasureComputer.MeasureComputerContext context, OwaspConfigurableTop t)
    {
        Double numOfTechnicalDebt = Double.valueOf(0.0D);
        for (OwaspConfigurableCategory cat : t.getElements()) {
            for (Object eV : cat.getElements())
            {
                OwaspConfigurableVulnerability v = (OwaspConfigurableVulnerability)eV;
                for (Object eR : v.getElements())
                {
                    OwaspConfigurableRule r = (OwaspConfigurableRule)eR;
                    Double rTechDebt = Double.valueOf(r.getTechdebt());
                    numOfTechnicalDebt = Double.valueOf(numOfTechnicalDebt.doubleValue() + rTechDebt.doubleValue());
                }
            }
        }
        context.addMeasure(SecurityMetrics.OWASP_TECHNICAL_DEBT.getKey(), numOfTechnicalDebt.longValue());
    }
}
