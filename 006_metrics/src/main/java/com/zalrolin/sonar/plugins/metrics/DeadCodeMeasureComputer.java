/*
 * Counts unresolved issues raised by configured dead-code rules and stores the count as the
 * dead-code metric. On a file, the count comes from that file's own issues. On any other
 * component, it is the sum of the same metric already stored on its children, so file values must
 * exist before their parents are computed. Nothing is recorded when the plugin is switched off.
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
    public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
        return defContext.newDefinitionBuilder()
                .setOutputMetrics(MetricsPackMetrics.DEAD_CODE_ISSUES.getKey())
                .build();
    }

    @Override
    public void compute(MeasureComputerContext context) {
        // Boolean.parseBoolean returns false for an unset value, so only "true", in any case, lets
        // the computer run.
        if (!Boolean.parseBoolean(context.getSettings().getString(MetricsPackPlugin.PLUGIN_ENABLED_PROPERTY))) {
            LOG.debug("Metrics Pack Plugin is disabled.");
            return;
        }
        LOG.debug("Running Metrics Pack Plugin...");
        List<String> deadCodeRules = getDeadCodeRules(context.getSettings());
        Integer deadCodeIssues = 0;
        if (context.getComponent().getType().equals(Component.Type.FILE)) {
            LOG.debug("Computing Dead Code Issues metric for file...");
            for (Issue issue : context.getIssues()) {
                LOG.debug("Issue rule key: " + issue.ruleKey().toString());
                // Builds "repository:rule", e.g. "java:S1481", so that contains matches a
                // configured bare key as well as a qualified one.
                String ruleFullKey = issue.ruleKey().repository() + ":" + issue.ruleKey().rule();
                for (String deadCodeRule : deadCodeRules) {
                    if (ruleFullKey.contains(deadCodeRule) && this.issueIsNotResolved(issue)) {
                        deadCodeIssues = deadCodeIssues + 1;
                        // Stops at the first matching entry, so an issue matched by several
                        // entries is counted once.
                        break;
                    }
                }
            }
        } else {
            for (Measure measure : context.getChildrenMeasures(MetricsPackMetrics.DEAD_CODE_ISSUES.getKey())) {
                int measureValue = measure.getIntValue();
                // For example, children holding 2, 0 and 5 give a parent value of 7.
                deadCodeIssues = deadCodeIssues + measureValue;
            }
        }
        LOG.debug("Dead Code Issues = " + deadCodeIssues);
        context.addMeasure(MetricsPackMetrics.DEAD_CODE_ISSUES.getKey(), deadCodeIssues);
    }

    /**
     * An issue counts as open only when it has no resolution.
     */
    private boolean issueIsNotResolved(Issue issue) {
        return !(issue.resolution() != null);
    }

    /**
     * Uses the plugin default when the setting is unset or empty. Entries are split on commas
     * without trimming, so a space beside a comma stays part of the entry.
     */
    public List<String> getDeadCodeRules(Settings settings) {
        String deadCodeRules;
        deadCodeRules = settings.getString(MetricsPackPlugin.DEAD_CODE_RULES_PROPERTY_KEY);
        if (deadCodeRules == null || deadCodeRules.isEmpty()) {
            deadCodeRules = MetricsPackPlugin.DEAD_CODE_RULES_PROPERTY_DEFAULT_VALUE;
        }
        LOG.trace("Dead Code Rules from settings: " + deadCodeRules);
        String[] parts = deadCodeRules.split(",");
        return new ArrayList<String>(Arrays.asList(parts));
    }
}
