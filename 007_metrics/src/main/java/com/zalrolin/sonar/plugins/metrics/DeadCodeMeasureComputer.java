/*
 * Counts each component's unresolved issues from rules in a configured dead-code rule list, and
 * stores the count under the dead-code issues metric. Files count their own issues, while any
 * other component sums its children's measures, so totals roll up the component tree. The rule
 * list comes from settings, with a built-in default. No measure is recorded unless the enabled
 * setting is "true".
 */
package com.zalrolin.sonar.plugins.metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.Issue;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class DeadCodeMeasureComputer implements MeasureComputer {

	private static final Logger LOG = Loggers.get(DeadCodeMeasureComputer.class);

	@Override
	public MeasureComputerDefinition define(MeasureComputerDefinitionContext def) {
		return def.newDefinitionBuilder()
				.setOutputMetrics(MetricsPackMetrics.DEAD_CODE_ISSUES.getKey())
				.build();
	}

	@Override
	public void compute(MeasureComputerContext context) {
		// parseBoolean gives false for null or for anything but "true" in any case, so an unset
		// setting skips the computation.
		if (!Boolean.parseBoolean(context.getSettings().getString("metrics_pack.enabled"))) {
			LOG.debug("Metrics Pack Plugin is disabled.");
			return;
		} else {
			LOG.debug("Running Metrics Pack Plugin...");
		}
		
		List<String> deadCodeRules = getDeadCodeRules(context.getSettings());
		Integer squidIssues = 0;
		if (context.getComponent().getType().equals(Component.Type.FILE)) {
			LOG.info("Computing Dead Code Issues metric for file...");
			for (Issue issue : context.getIssues()) {
				LOG.info("Issue rule key: " + issue.ruleKey().toString());
				// Builds "repository:rule" so configured entries such as
				// "squid:UnusedPrivateMethod" match, while bare keys such as "S1481" match that
				// rule in any repository.
				String ruleFullKey = issue.ruleKey().repository() + ":" + issue.ruleKey().rule();
				for (String deadCodeRule : deadCodeRules) {
					// Matching is by exact rule key or exact repository:rule key, and an issue is
					// counted at most once.
					if (ruleFullKey.equals(deadCodeRule) || issue.ruleKey().rule().equals(deadCodeRule)) {
						// A resolved issue still ends the search for its rule but adds nothing.
						if (issueIsNotResolved(issue)) {
							squidIssues++;
						}
						break;
					}
				}
			}
		} else {
			// Sums the measures already on the children, so directories with files of 3 and 2
			// issues get 5.
			for (Measure childMeasure : context.getChildrenMeasures(MetricsPackMetrics.DEAD_CODE_ISSUES.getKey())) {
				int value = childMeasure.getIntValue();
				squidIssues += value;
			}
		}
		
		LOG.debug("Dead Code Issues = " + squidIssues);
		context.addMeasure(MetricsPackMetrics.DEAD_CODE_ISSUES.getKey(), squidIssues);
	}
	
	private boolean issueIsNotResolved(Issue issue) {
		return (issue.resolution() == null) ? true : false;
	}
    
	public List<String> getDeadCodeRules(Settings settings) {
	    String rulesSetting = settings.getString("metrics_pack.dead_code_rules");
	    if (rulesSetting == null || rulesSetting.isEmpty()) {
	        rulesSetting = "S1481,S1128,S1144,S1172,S1133,S1065,S1068,S1461,S1763,S1862,S2583,S5536,S1854,S1116,S3261,S125,S2187,S4487,S3241,S3235,S3532,S2326,S3264,S2123,S2333,squid:UselessImportCheck,squid:UnusedPrivateMethod,squid:UnusedProtectedMethod,squid:CallToDeprecatedMethod,cobol:COBOL.ParagraphEmptyCheck,findbugs:UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD,cobol:COBOL.FileUnusedCheck";
	    }
	    LOG.trace("Dead Code Rules from settings: " + rulesSetting);
	    // Entries are kept as written, without trimming.
	    String[] ruleKeys = rulesSetting.split(",");
	    return new ArrayList<>(Arrays.asList(ruleKeys));
    }
}
