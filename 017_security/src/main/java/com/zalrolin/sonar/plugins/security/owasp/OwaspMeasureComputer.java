/*
 * Computes measures from OWASP-tagged issues for each analysed component and rolls them up the
 * component tree. compute checks the enabled setting and the license checker, then computeResource
 * loads the per-severity weights into the shared owaspWeights field, keeps unresolved non-hotspot
 * issues that carry an owasp-a tag, and dispatches by component type. Files get counts, total,
 * weight, factor risk, density, technical debt and rating from their own issues alone. Directories
 * and higher levels add their children's stored measures to the same figures for their own issues,
 * so they rely on those child measures being present.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.ce.measure.Component.Type;
import org.sonar.api.ce.measure.Issue;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.measures.Metric;
import org.sonar.api.rules.RuleFinder;
import org.sonar.api.rules.RuleType;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class OwaspMeasureComputer implements MeasureComputer {

	private static final Logger LOG = Loggers.get(OwaspMeasureComputer.class);

	/**
	 * Per-severity weights read from settings at the start of each computeResource call;
	 * computeOwaspWeight reads them, so this field must be filled before any weight is computed.
	 */
	private Map<String, Integer> owaspWeights;
	/**
	 * The five severities that every per-severity map is keyed by; computeOwaspIssues seeds each
	 * with 0, so lookups on these keys never return null.
	 */
	private static final String[] SEVERITIES = {"INFO", "MINOR", "MAJOR", "CRITICAL", "BLOCKER" };

	private RuleFinder ruleFinder;
	
	
	public OwaspMeasureComputer(RuleFinder ruleFinder) {		
		this.ruleFinder = ruleFinder;
	}

	/**
	 * Declares NCLOC and the core violation counts as inputs and the eleven OWASP keys as outputs;
	 * computeFile and computeTopLevel add measures only under these output keys, so any new
	 * measure needs its key added here too.
	 */
	@Override
	public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
		return defContext.newDefinitionBuilder().setInputMetrics(CoreMetrics.NCLOC_KEY, CoreMetrics.BLOCKER_VIOLATIONS_KEY,
				CoreMetrics.CRITICAL_VIOLATIONS_KEY, CoreMetrics.MAJOR_VIOLATIONS_KEY, CoreMetrics.MINOR_VIOLATIONS_KEY,
				CoreMetrics.INFO_VIOLATIONS_KEY)
				.setOutputMetrics(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey(),
						OwaspSecurityMetrics.OWASP_TECHNICAL_DEBT.getKey(),
						OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey(),
						OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey(),
						OwaspSecurityMetrics.OWASP_WEIGHT.getKey(),
						OwaspSecurityMetrics.OWASP_RATING.getKey(),
						OwaspSecurityMetrics.OWASP_BLOCKER_VIOLATIONS.getKey(),
						OwaspSecurityMetrics.OWASP_CRITICAL_VIOLATIONS.getKey(),
						OwaspSecurityMetrics.OWASP_MAJOR_VIOLATIONS.getKey(),
						OwaspSecurityMetrics.OWASP_MINOR_VIOLATIONS.getKey(),
						OwaspSecurityMetrics.OWASP_INFO_VIOLATIONS.getKey())
				.build();
	}

	@Override
	public void compute(MeasureComputerContext context) {
		// Boolean.parseBoolean yields false for a missing setting or for any value other than true
		// (in any case), so the work stays off unless the setting is given explicitly.
		boolean pluginEnabled = Boolean.parseBoolean(context.getSettings().getString("zalrolinSecurity.enabled"));
		LOG.debug("Running Security Assessment OWASP...");
		if (pluginEnabled) {
			// Measures are written only when both the setting and the license check pass;
			// otherwise the component gets no OWASP measures, only a debug line.
			if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
				LOG.debug("License is valid and plugin is enabled.");
				this.computeResource(context);
			} else {
				LOG.debug("Security Assessment plugin is enabled but license status is not valid");
			}
		} else {
			LOG.debug("Security Assessment plugin is disabled.");
		}
	}

	public void computeFile(MeasureComputerContext fsContext, List<? extends Issue> issues) {
		// OWASP VIOLATIONS BY SEVERITY
		Map<String, Integer> violations = computeOwaspIssues(issues);
		// The map always holds all five severities, so each of these measures gets a number, 0
		// when there is no issue of that severity.
		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_BLOCKER_VIOLATIONS.getKey(), violations.get("BLOCKER"));
		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_CRITICAL_VIOLATIONS.getKey(), violations.get("CRITICAL"));
		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_MAJOR_VIOLATIONS.getKey(), violations.get("MAJOR"));
		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_MINOR_VIOLATIONS.getKey(), violations.get("MINOR"));
		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_INFO_VIOLATIONS.getKey(), violations.get("INFO"));

		// OWASP VIOLATIONS TOTAL
		Integer violationsTotal = SecurityPluginUtils.computeTotalValueFromMap(violations);
		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey(), violationsTotal);
		LOG.debug(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey() + " = " + violationsTotal);

		// OWASP WEIGHT
		Double weight = computeOwaspWeight(violations);
		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_WEIGHT.getKey(), weight);
		LOG.debug(OwaspSecurityMetrics.OWASP_WEIGHT.getKey() + " = " + weight);

		// OWASP FACTOR RISK
		int ncloc = 0;
		// A file without an NCLOC measure counts as zero lines of code when the factor risk is
		// derived.
		Measure tempMeasure = fsContext.getMeasure(CoreMetrics.NCLOC.getKey());
		if (tempMeasure != null) {
			ncloc = tempMeasure.getIntValue();
		}
		Double factorRisk = SecurityPluginUtils.computeFactorRisk(ncloc, weight);

		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey(), factorRisk);
		LOG.debug(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey() + " = " + factorRisk);

		// OWASP VIOLATIONS DENSITY
		Double violationsDensity = SecurityPluginUtils.computeViolationsDensity(fsContext, weight, "zalrolinSecurity.owaspWeight");
		// The density is stored only when it is non-negative; a negative result from the helper
		// leaves the metric unset for this component.
		if (violationsDensity >= 0) {
			fsContext.addMeasure(OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey(), violationsDensity);
			LOG.debug(OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey() + " = " + violationsDensity);
		}
		// OWASP TECHNICAL DEBT
		Long technicalDebt = SecurityPluginUtils.computeTechnicalDebt(issues);
		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_TECHNICAL_DEBT.getKey(), technicalDebt);

		// OWASP RATING
		String rating = SecurityPluginUtils.computeRating(issues);
		// The rating is computed as a letter and stored as its integer form, which computeTopLevel
		// turns back into a letter when it merges children.
		fsContext.addMeasure(OwaspSecurityMetrics.OWASP_RATING.getKey(), SecurityPluginUtils.ratingToInteger(rating));
	}

	/**
	 * Computes the OWASP metrics for directories and higher level components by
	 * aggregating the children's measures with the component's own issues.
	 *
	 * @param context measure computer context of the component
	 * @param issues OWASP issues of the component
	 */
	public void computeTopLevel(MeasureComputerContext context, List<? extends Issue> issues) {

		// OWASP ISSUES BY SEVERITY
		Map<String, Integer> issuesMap = computeOwaspIssues(issues);
		// aggregate owasp issues by severities
		Integer blockerViolations = computeIntMeasure(context, OwaspSecurityMetrics.OWASP_BLOCKER_VIOLATIONS) + issuesMap.get("BLOCKER");
		// Each severity count is the sum of the children's stored counts plus this component's own
		// issues of that severity; for example, children with 2 and 3 blockers plus one own
		// blocker give 6.
		context.addMeasure(OwaspSecurityMetrics.OWASP_BLOCKER_VIOLATIONS.getKey(), blockerViolations);
		Integer criticalViolations = computeIntMeasure(context, OwaspSecurityMetrics.OWASP_CRITICAL_VIOLATIONS) + issuesMap.get("CRITICAL");
		context.addMeasure(OwaspSecurityMetrics.OWASP_CRITICAL_VIOLATIONS.getKey(), criticalViolations);
		Integer majorViolations = computeIntMeasure(context, OwaspSecurityMetrics.OWASP_MAJOR_VIOLATIONS) + issuesMap.get("MAJOR");
		context.addMeasure(OwaspSecurityMetrics.OWASP_MAJOR_VIOLATIONS.getKey(), majorViolations);
		Integer minorViolations = computeIntMeasure(context, OwaspSecurityMetrics.OWASP_MINOR_VIOLATIONS) + issuesMap.get("MINOR");
		context.addMeasure(OwaspSecurityMetrics.OWASP_MINOR_VIOLATIONS.getKey(), minorViolations);
		Integer infoViolations = computeIntMeasure(context, OwaspSecurityMetrics.OWASP_INFO_VIOLATIONS) + issuesMap.get("INFO");
		context.addMeasure(OwaspSecurityMetrics.OWASP_INFO_VIOLATIONS.getKey(), infoViolations);

		// OWASP VIOLATIONS TOTAL
		Integer violationsTotal;
		// The total follows the same pattern: children's stored totals plus the sum of this
		// component's own severity counts.
		violationsTotal = computeIntMeasure(context, OwaspSecurityMetrics.OWASP_VIOLATIONS);
		violationsTotal += SecurityPluginUtils.computeTotalValueFromMap(issuesMap);
		context.addMeasure(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey(), violationsTotal);
		LOG.debug(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey() + " = " + violationsTotal);

		// OWASP WEIGHT
		Double weight = 0.0;
		// Child weights are summed as doubles and this component's own weighted issues are then
		// added, so the weight covers the whole subtree and is not recomputed from the aggregated
		// counts.
		for (Measure childWeight : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_WEIGHT.getKey())) {
			weight += childWeight.getDoubleValue();
		}
		weight += computeOwaspWeight(issuesMap);
		context.addMeasure(OwaspSecurityMetrics.OWASP_WEIGHT.getKey(), weight);
		LOG.debug(OwaspSecurityMetrics.OWASP_WEIGHT.getKey() + " = " + weight);

		// OWASP FACTOR RISK
		int ncloc = 0;
		Measure tempMeasure = context.getMeasure(CoreMetrics.NCLOC.getKey());
		if (tempMeasure != null) {
			ncloc = tempMeasure.getIntValue();
		}
		Double factorRisk = SecurityPluginUtils.computeFactorRisk(ncloc, weight);

		context.addMeasure(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey(), factorRisk);
		LOG.debug(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey() + " = " + factorRisk);

		// OWASP VIOLATIONS DENSITY
		Double violationsDensity = SecurityPluginUtils.computeViolationsDensity(context, weight, "zalrolinSecurity.owaspWeight");
		if (violationsDensity >= 0) {
			context.addMeasure(OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey(), violationsDensity);
			LOG.debug(OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey() + " = " + violationsDensity);
		}
		
		// OWASP TECHNICAL DEBT
		Long technicalDebt = 0L;
		// Technical debt is summed as long values over the children before the debt of this
		// component's own issues is added.
		for (Measure t : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_TECHNICAL_DEBT.getKey())) {
			technicalDebt += t.getLongValue();
		}
		technicalDebt += SecurityPluginUtils.computeTechnicalDebt(issues);
		context.addMeasure(OwaspSecurityMetrics.OWASP_TECHNICAL_DEBT.getKey(), technicalDebt);

		// OWASP RATING
		String rating = "A";
		// Starts from A and keeps the worst of all children's ratings and of the rating from this
		// component's own issues, so one poorly rated child pulls the parent down.
		for (Measure childRating : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_RATING.getKey())) {
			rating = SecurityPluginUtils.getWorstRating(SecurityPluginUtils.ratingToString(childRating.getIntValue()), rating);
		}
		rating = SecurityPluginUtils.getWorstRating(rating, SecurityPluginUtils.computeRating(issues));
		context.addMeasure(OwaspSecurityMetrics.OWASP_RATING.getKey(), SecurityPluginUtils.ratingToInteger(rating));
	}

	/**
	 * Sums the integer values of a metric over the direct children's measures and returns 0 when
	 * no child has that measure.
	 */
	private int computeIntMeasure(MeasureComputerContext context, Metric<?> metric) {
		int sum = 0;
		for (Measure t : context.getChildrenMeasures(metric.getKey())) {
			sum = sum + t.getIntValue();
		}
		return sum;
	}

	
	public void computeResource(MeasureComputerContext context) {
		LOG.debug("Computing measures for component {}", context.getComponent().getKey());

		// get owasp weights of per severity configuration
		owaspWeights = SecurityPluginUtils.getSeverityWeights(context.getSettings(),
				"zalrolinSecurity.owaspWeight");

		// owaspWeights was reloaded just above because computeOwaspWeight, which both branches
		// below call, depends on it.
		Type componentType = context.getComponent().getType();
		LOG.debug("component type = " + componentType.name());

		List<? extends Issue> issues = context.getIssues();
		List<Issue> owaspIssues = new ArrayList<>();

		for (Issue issue : issues) {
			String resolution = issue.resolution();
			Collection<String> tags = ((org.sonar.api.issue.Issue) issue).tags();
			LOG.debug("issue found for rule {} and resolution is {}", issue.ruleKey(), resolution);
			LOG.debug("issue tags: {}", tags);
			LOG.debug("issue type: {}", issue.type().name());

			// Only unresolved issues count; an issue with any resolution value is excluded.
			if (resolution == null) {
				for(String tag : tags) {
					if(tag.contains("owasp-a")) {
						LOG.debug("issue with tag {} ... add to check OWASP!", tag);
						// An issue with several owasp-a tags reaches this point once for each
						// matching tag, so the contains check keeps it in the list only once.
						if(!owaspIssues.contains(issue)) {
							// Security hotspots are skipped even when they carry an owasp-a tag.
							if(!issue.type().name().equals(RuleType.SECURITY_HOTSPOT.name())) {
								owaspIssues.add(issue);
							}
						}		
					}
				}
			}
		}

		LOG.debug("issues in component:       " + issues.size());
		LOG.debug("owasp issues in component: " + owaspIssues.size());

		LOG.debug("everything is ok! Go for it!");
		LOG.debug("running owasp analysis for " + componentType.name());
		// Files use only their own issues, the listed container types also aggregate their
		// children, and any other component type gets no OWASP measures.
		if (Type.FILE.equals(componentType)) {
			computeFile(context, owaspIssues);
		} else if (Type.DIRECTORY.equals(componentType) || Type.MODULE.equals(componentType) || Type.PROJECT.equals(componentType)
				|| Type.VIEW.equals(componentType) || Type.SUBVIEW.equals(componentType)) {
			computeTopLevel(context, owaspIssues);
		}
	}

	/**
	 * Counts issues per severity, starting every severity at 0. An issue is counted once, at its
	 * first tag containing owasp-a; for example, a MAJOR issue tagged owasp-a1 and a BLOCKER issue
	 * tagged owasp-a3 and owasp-a5 give MAJOR 1, BLOCKER 1 and 0 for the rest.
	 */
	public final Map<String, Integer> computeOwaspIssues(List<? extends Issue> issues) {
		Map<String, Integer> issuesBySeverity = new HashMap<String, Integer>();
		for (int i = 0; i < SEVERITIES.length; i++) {
			issuesBySeverity.put(SEVERITIES[i], 0);
		}
		
		for (Issue issue : issues) {
			Collection<String> tags = ((org.sonar.api.issue.Issue) issue).tags();
			for (String tag : tags) {
				if (tag.contains("owasp-a")) {
					String severity = issue.severity();
					ruleFinder.findByKey(issue.ruleKey());
					// The issue's severity is used directly as the map key, so it has to be one of
					// the five seeded values.
					issuesBySeverity.put(severity, issuesBySeverity.get(severity) + 1);
					break;
				}
			}			
		}
		return issuesBySeverity;
	}

	/**
	 * Sums each severity's count times the configured weight for that severity, looked up under
	 * the plugin's own severity name; with weights of 10 for blocker and 3 for major, 2 blockers
	 * and 1 major give 23.0.
	 */
	public final double computeOwaspWeight(Map<String, Integer> issuesBySeverity) {
		double weight = 0.0;
		for (int i = 0; i < SEVERITIES.length; i++) {
			weight = weight + (issuesBySeverity.get(SEVERITIES[i]).doubleValue()
					* owaspWeights.get(SecurityPluginUtils.parseSonarQubeSeverity2SecurityPluginSeverity(SEVERITIES[i])).doubleValue());
		}
		return weight;
	}
}
