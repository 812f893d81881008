/*
 * Counts open vulnerability issues by severity for each analysed component and records them as
 * five integer measures. File components tally their own issues, while other components add up the
 * values already recorded on their children, so totals roll up from files to the top. Nothing is
 * computed or recorded when the "metrics_pack.enabled" setting is not "true".
 */
package com.zalrolin.sonar.plugins.metrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.Issue;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.rule.Severity;
import org.sonar.api.rules.RuleType;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class VulnerabilitiesBySeverityMeasureComputer implements MeasureComputer {

	private static final Logger LOG = Loggers.get(VulnerabilitiesBySeverityMeasureComputer.class);
	
	@Override
	public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
		// The same five keys declared as outputs here are written by compute and read back from
		// children when aggregating.
		return defContext.newDefinitionBuilder()
				.setOutputMetrics(new String[]
						{MetricsPackMetrics.BLOCKER_VULNERABILITIES.getKey(),
							MetricsPackMetrics.CRITICAL_VULNERABILITIES.getKey(),
							MetricsPackMetrics.MAJOR_VULNERABILITIES.getKey(),
							MetricsPackMetrics.MINOR_VULNERABILITIES.getKey(),
							MetricsPackMetrics.INFO_VULNERABILITIES.getKey()})
				.build();
	}

	@Override
	public void compute(MeasureComputerContext context) {
		// parseBoolean gives false for null or any text other than "true" in any case, so a
		// missing setting also disables the computer.
		if(!Boolean.parseBoolean(context.getSettings().getString("metrics_pack.enabled"))) {
			LOG.debug("Metrics Pack Plugin is disabled.");
			return;
		}else {
			LOG.debug("Running Metrics Pack Plugin...");
		}
		// Seeding all five severities with zero means every measure is written even when nothing
		// matches, and the per-issue lookup finds a starting value for each standard severity.
		Map<String,Integer> severityCounts = new HashMap<String,Integer>();
		severityCounts.put(Severity.BLOCKER.toLowerCase(), 0);
		severityCounts.put(Severity.CRITICAL.toLowerCase(), 0);
		severityCounts.put(Severity.MAJOR.toLowerCase(), 0);
		severityCounts.put(Severity.MINOR.toLowerCase(), 0);
		severityCounts.put(Severity.INFO.toLowerCase(), 0);
		if(context.getComponent().getType().equals(Component.Type.FILE)) {
			LOG.debug("Computing vulnerabilities by severity for file...");
			for(Issue issue : context.getIssues()){ //get the current level of the total counts for this file
				LOG.debug("Issue for "+
						"(rule: ["+issue.ruleKey().toString()+"]) " +
						"(severity: ["+issue.severity()+"]) " +
						"(type: ["+issue.type().name()+"])");
				// Only unresolved vulnerabilities are counted; e.g. a file with two open MAJOR
				// vulnerabilities and one resolved MAJOR vulnerability ends with major = 2.
				if(issue.type().name().equals(RuleType.VULNERABILITY.name()) && issueIsNotResolved(issue)) {
					// Keys are stored lowercased, so the issue's severity is lowercased to match
					// them.
					Integer count = severityCounts.get(issue.severity().toLowerCase());
					count++;
					severityCounts.put(issue.severity().toLowerCase(), count);
				}
			}
		}else {
			// For non-file components the seeded zero is the starting value, and each child's
			// stored measure is added to it; e.g. children holding 1 and 3 blocker vulnerabilities
			// give 4.
			Integer blocker = getMetricValueForChildren(context, MetricsPackMetrics.BLOCKER_VULNERABILITIES.getKey(), severityCounts.get(Severity.BLOCKER.toLowerCase()));
			Integer critical = getMetricValueForChildren(context, MetricsPackMetrics.CRITICAL_VULNERABILITIES.getKey(), severityCounts.get(Severity.CRITICAL.toLowerCase()));
			Integer major = getMetricValueForChildren(context, MetricsPackMetrics.MAJOR_VULNERABILITIES.getKey(), severityCounts.get(Severity.MAJOR.toLowerCase()));
			Integer minor = getMetricValueForChildren(context, MetricsPackMetrics.MINOR_VULNERABILITIES.getKey(), severityCounts.get(Severity.MINOR.toLowerCase()));
			Integer info = getMetricValueForChildren(context, MetricsPackMetrics.INFO_VULNERABILITIES.getKey(), severityCounts.get(Severity.INFO.toLowerCase()));
			severityCounts.put(Severity.BLOCKER.toLowerCase(), blocker);
			severityCounts.put(Severity.CRITICAL.toLowerCase(), critical);
			severityCounts.put(Severity.MAJOR.toLowerCase(), major);
			severityCounts.put(Severity.MINOR.toLowerCase(), minor);
			severityCounts.put(Severity.INFO.toLowerCase(), info);
		}
		LOG.debug("vulnerabilities by severity = "+severityCounts);
		// Every component receives all five measures, including zero counts.
		context.addMeasure(MetricsPackMetrics.BLOCKER_VULNERABILITIES.getKey(), severityCounts.get(Severity.BLOCKER.toLowerCase()));
		context.addMeasure(MetricsPackMetrics.CRITICAL_VULNERABILITIES.getKey(), severityCounts.get(Severity.CRITICAL.toLowerCase()));
		context.addMeasure(MetricsPackMetrics.MAJOR_VULNERABILITIES.getKey(), severityCounts.get(Severity.MAJOR.toLowerCase()));
		context.addMeasure(MetricsPackMetrics.MINOR_VULNERABILITIES.getKey(), severityCounts.get(Severity.MINOR.toLowerCase()));
		context.addMeasure(MetricsPackMetrics.INFO_VULNERABILITIES.getKey(), severityCounts.get(Severity.INFO.toLowerCase()));
	}

	/**
	 * Sums the integer value of each child measure for the key onto metricValue; with no child
	 * measures the starting value is returned unchanged.
	 */
	private Integer getMetricValueForChildren(MeasureComputerContext context, String metricKey, Integer metricValue) {
		Integer count = metricValue;
		for(Measure childMeasure : context.getChildrenMeasures(metricKey)) {
			int child = childMeasure.getIntValue();
			count += child;
		}
		return count;
	}
	
	private boolean issueIsNotResolved(Issue issue) {
		// Any non-null resolution counts as resolved, so only issues with no resolution are
		// treated as open.
		return (issue.resolution() == null);
	}
	
}
