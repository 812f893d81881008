/*
 * Computes technical-debt measures for each component during the compute-engine run. Remediation
 * effort, in minutes, is grouped by nine quality characteristics and five severities, and each
 * group is split into ordinary issues and security hotspots. For a file, computeResource reads its
 * open issues that have an effort and assigns each one to a single characteristic: first by the
 * issue's own tags, then (when enabled) by its rule's tags, then by its issue type. For any other
 * component it sums the same measures already stored on its children. The totals then give a debt
 * ratio against a development cost of 30 minutes per non-comment line, a rating from 1 to 5 from
 * debtToRating, and a count of files per rating, all written back under keys declared in define.
 */
package com.zalrolin.sonar.plugins.sqale.ce;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;
import com.zalrolin.sonar.plugins.sqale.utils.FormatUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.config.Configuration;
import org.sonar.api.issue.Issue;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.rules.Rule;
import org.sonar.api.rules.RuleFinder;
import org.sonar.api.rules.RuleType;
import org.sonar.api.utils.Duration;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Implements the compute-engine MeasureComputer contract. define declares the metrics, compute
 * gates the work on a setting and the license check, and computeResource does the per-component
 * work. Parent components read their children's stored outputs through getChildrenMeasures, so the
 * roll-up depends on children being computed before their parent.
 */
public class QualityModelMeasureComputer implements MeasureComputer {

  private static final Logger LOG = Loggers.get(QualityModelMeasureComputer.class);

  /**
   * Only dereferenced in the fallback for issues without a characteristic tag, to load the rule
   * behind an issue and read that rule's tags.
   */
  private final RuleFinder ruleFinder;
  private final Configuration settings;

  /**
   * Stores the collaborators as given; no work happens until compute is called for a component.
   */
  public QualityModelMeasureComputer(final RuleFinder ruleFinder, Configuration settings) {
    this.ruleFinder = ruleFinder;
    this.settings = settings;
  }

  @Override
  public MeasureComputerDefinition define(MeasureComputerDefinitionContext context) {
    // Input metrics are the measures computeResource may read with getMeasure, and only NCLOC is
    // actually read. The output list must name every key passed to addMeasure at the end of
    // computeResource, and every key read back from children. The engine rejects addMeasure for
    // undeclared keys, so a new measure needs an entry here as well as its write below.
    return context.newDefinitionBuilder()
        .setInputMetrics(CoreMetrics.NCLOC_KEY,
            CoreMetrics.DEVELOPMENT_COST_KEY,
            CoreMetrics.BLOCKER_VIOLATIONS_KEY,
            CoreMetrics.CRITICAL_VIOLATIONS_KEY,
            CoreMetrics.MAJOR_VIOLATIONS_KEY,
            CoreMetrics.MINOR_VIOLATIONS_KEY,
            CoreMetrics.INFO_VIOLATIONS_KEY)
        .setOutputMetrics(QualityModelMetrics.REUSABILITY_INDEX.getKey(),
            QualityModelMetrics.PORTABILITY_INDEX.getKey(),
            QualityModelMetrics.MAINTAINABILITY_INDEX.getKey(),
            QualityModelMetrics.SECURITY_INDEX.getKey(),
            QualityModelMetrics.USABILITY_INDEX.getKey(),
            QualityModelMetrics.EFFICIENCY_INDEX.getKey(),
            QualityModelMetrics.CHANGEABILITY_INDEX.getKey(),
            QualityModelMetrics.RELIABILITY_INDEX.getKey(),
            QualityModelMetrics.TESTABILITY_INDEX.getKey(),
            QualityModelMetrics.REUSABILITY_ISSUES_INDEX.getKey(),
            QualityModelMetrics.PORTABILITY_ISSUES_INDEX.getKey(),
            QualityModelMetrics.MAINTAINABILITY_ISSUES_INDEX.getKey(),
            QualityModelMetrics.SECURITY_ISSUES_INDEX.getKey(),
            QualityModelMetrics.USABILITY_ISSUES_INDEX.getKey(),
            QualityModelMetrics.EFFICIENCY_ISSUES_INDEX.getKey(),
            QualityModelMetrics.CHANGEABILITY_ISSUES_INDEX.getKey(),
            QualityModelMetrics.RELIABILITY_ISSUES_INDEX.getKey(),
            QualityModelMetrics.TESTABILITY_ISSUES_INDEX.getKey(),
            QualityModelMetrics.REUSABILITY_HOTSPOTS_INDEX.getKey(),
            QualityModelMetrics.PORTABILITY_HOTSPOTS_INDEX.getKey(),
            QualityModelMetrics.MAINTAINABILITY_HOTSPOTS_INDEX.getKey(),
            QualityModelMetrics.SECURITY_HOTSPOTS_INDEX.getKey(),
            QualityModelMetrics.USABILITY_HOTSPOTS_INDEX.getKey(),
            QualityModelMetrics.EFFICIENCY_HOTSPOTS_INDEX.getKey(),
            QualityModelMetrics.CHANGEABILITY_HOTSPOTS_INDEX.getKey(),
            QualityModelMetrics.RELIABILITY_HOTSPOTS_INDEX.getKey(),
            QualityModelMetrics.TESTABILITY_HOTSPOTS_INDEX.getKey(),
            QualityModelMetrics.SQALE_INDEX_RATIO.getKey(),
            QualityModelMetrics.SQALE_INDEX_DEBT.getKey(),
            QualityModelMetrics.SQALE_ISSUES_INDEX_DEBT.getKey(),
            QualityModelMetrics.SQALE_HOTSPOTS_INDEX_DEBT.getKey(),
            QualityModelMetrics.SQALE_INDEX_DEVELOPMENT_COST.getKey(),
            QualityModelMetrics.SQALE_INDEX_RATING.getKey(),
            QualityModelMetrics.SQALE_INDEX_BLOCKER.getKey(),
            QualityModelMetrics.SQALE_INDEX_CRITICAL.getKey(),
            QualityModelMetrics.SQALE_INDEX_MAJOR.getKey(),
            QualityModelMetrics.SQALE_INDEX_MINOR.getKey(),
            QualityModelMetrics.SQALE_INDEX_INFO.getKey(),
            QualityModelMetrics.SQALE_ISSUES_INDEX_BLOCKER.getKey(),
            QualityModelMetrics.SQALE_ISSUES_INDEX_CRITICAL.getKey(),
            QualityModelMetrics.SQALE_ISSUES_INDEX_MAJOR.getKey(),
            QualityModelMetrics.SQALE_ISSUES_INDEX_MINOR.getKey(),
            QualityModelMetrics.SQALE_ISSUES_INDEX_INFO.getKey(),
            QualityModelMetrics.SQALE_HOTSPOTS_INDEX_BLOCKER.getKey(),
            QualityModelMetrics.SQALE_HOTSPOTS_INDEX_CRITICAL.getKey(),
            QualityModelMetrics.SQALE_HOTSPOTS_INDEX_MAJOR.getKey(),
            QualityModelMetrics.SQALE_HOTSPOTS_INDEX_MINOR.getKey(),
            QualityModelMetrics.SQALE_HOTSPOTS_INDEX_INFO.getKey(),
            QualityModelMetrics.SQALE_INDEX_A_DISTRIBUTION.getKey(),
            QualityModelMetrics.SQALE_INDEX_B_DISTRIBUTION.getKey(),
            QualityModelMetrics.SQALE_INDEX_C_DISTRIBUTION.getKey(),
            QualityModelMetrics.SQALE_INDEX_D_DISTRIBUTION.getKey(),
            QualityModelMetrics.SQALE_INDEX_E_DISTRIBUTION.getKey()

        )
        .build();
  }

  @Override
  public void compute(MeasureComputerContext context) {
    // Boolean.parseBoolean yields false for null or for any text other than a case-insensitive
    // "true". A missing setting therefore leaves the plugin off, and no measures are added for
    // this component.
    boolean zalrolinSqaleEnabled = Boolean.parseBoolean(context.getSettings().getString("zalrolinSqale.enabled"));
    LOG.debug("Running SQALE plugin...");
    if (zalrolinSqaleEnabled) {
      // The setting and the license check must both pass. When the license is not valid, an error
      // is logged for every component visited and nothing is written for it.
      if (QualityModelPlugin.getLicenseChecker().isValidLicense()) {
        computeResource(context);
      } else {
        LOG.error("SQALE plugin is enabled but license status is not valid");
      }
    } else {
      LOG.debug("SQALE plugin is disabled.");
    }
  }

  /**
   * Called once per component. It builds seven accumulators: three characteristic maps, three
   * severity maps and one rating distribution. It fills them from the component's own issues for a
   * file, or from its children's stored measures for anything else. It then derives the totals,
   * the ratio and the rating, and writes everything as measures.
   */
  public void computeResource(MeasureComputerContext context) {
    final String resourceId = context.getComponent().getKey();
    final Component.Type resourceType = context.getComponent().getType();

    LOG.debug("SQALE: Computing measures for " + resourceType.name() + " with resource id: " + resourceId);

    // dependency measures
    LOG.debug("SQALE: Getting dependency measures... NCLOC");
    // Stays 0 when the component has no NCLOC measure. That makes the development cost 0, which
    // keeps the ratio at 0.0 further down.
    int loc = 0;
    Measure ncloc = context.getMeasure(CoreMetrics.NCLOC_KEY);
    if (ncloc != null) {
      loc = ncloc.getIntValue();
    }

    LOG.debug("SQALE: ncloc = " + loc);

    // the issues implement both the compute engine and the generic issue interfaces
    List issues = context.getIssues();

    LOG.debug("SQALE: issues in component:       " + issues.size());

    LOG.debug("SQALE: running sqale analysis for " + resourceType.name());

    // All debt values are in minutes, taken from Duration.toMinutes on each issue's effort, or
    // from children's measures that were built the same way.
    Double debt = 0.0;
    Double issuesDebt = 0.0;
    Double hotspotsDebt = 0.0;
    // Development cost assumes 30 minutes per non-comment line, so 250 lines give 7500 minutes.
    // The long literal makes the multiplication run in long arithmetic, which avoids int overflow
    // for very large line counts.
    Long developmentCost = loc * 30L;

    Double debtRatio = 0.0;

    // Seeded with all nine characteristic names at 0.0, so every later get on these keys finds an
    // entry and the unboxing additions cannot hit null. The same nine names are the only tags the
    // switches below accept.
    Map<String, Double> characteristicDebt = new HashMap<String, Double>();
    characteristicDebt.put("reusability", 0.0);
    characteristicDebt.put("portability", 0.0);
    characteristicDebt.put("maintainability", 0.0);
    characteristicDebt.put("security", 0.0);
    characteristicDebt.put("usability", 0.0);
    characteristicDebt.put("efficiency", 0.0);
    characteristicDebt.put("changeability", 0.0);
    characteristicDebt.put("reliability", 0.0);
    characteristicDebt.put("testability", 0.0);

    // Holds the share of each characteristic that comes from issues whose type is anything other
    // than security hotspot.
    Map<String, Double> characteristicIssuesDebt = new HashMap<String, Double>();
    characteristicIssuesDebt.put("reusability", 0.0);
    characteristicIssuesDebt.put("portability", 0.0);
    characteristicIssuesDebt.put("maintainability", 0.0);
    characteristicIssuesDebt.put("security", 0.0);
    characteristicIssuesDebt.put("usability", 0.0);
    characteristicIssuesDebt.put("efficiency", 0.0);
    characteristicIssuesDebt.put("changeability", 0.0);
    characteristicIssuesDebt.put("reliability", 0.0);
    characteristicIssuesDebt.put("testability", 0.0);

    // Holds the share of each characteristic that comes from issues whose type name equals
    // SECURITY_HOTSPOT.
    Map<String, Double> characteristicHotspotsDebt = new HashMap<String, Double>();
    characteristicHotspotsDebt.put("reusability", 0.0);
    characteristicHotspotsDebt.put("portability", 0.0);
    characteristicHotspotsDebt.put("maintainability", 0.0);
    characteristicHotspotsDebt.put("security", 0.0);
    characteristicHotspotsDebt.put("usability", 0.0);
    characteristicHotspotsDebt.put("efficiency", 0.0);
    characteristicHotspotsDebt.put("changeability", 0.0);
    characteristicHotspotsDebt.put("reliability", 0.0);
    characteristicHotspotsDebt.put("testability", 0.0);

    // Keyed by the severity string each issue returns. It is seeded with the five standard
    // severities, so an issue's severity must be one of these for the additions below to find an
    // entry.
    Map<String, Double> severityDebt = new HashMap<String, Double>();
    severityDebt.put("BLOCKER", 0.0);
    severityDebt.put("CRITICAL", 0.0);
    severityDebt.put("MAJOR", 0.0);
    severityDebt.put("MINOR", 0.0);
    severityDebt.put("INFO", 0.0);

    Map<String, Double> severityIssuesDebt = new HashMap<String, Double>();
    severityIssuesDebt.put("BLOCKER", 0.0);
    severityIssuesDebt.put("CRITICAL", 0.0);
    severityIssuesDebt.put("MAJOR", 0.0);
    severityIssuesDebt.put("MINOR", 0.0);
    severityIssuesDebt.put("INFO", 0.0);

    Map<String, Double> severityHotspotsDebt = new HashMap<String, Double>();
    severityHotspotsDebt.put("BLOCKER", 0.0);
    severityHotspotsDebt.put("CRITICAL", 0.0);
    severityHotspotsDebt.put("MAJOR", 0.0);
    severityHotspotsDebt.put("MINOR", 0.0);
    severityHotspotsDebt.put("INFO", 0.0);

    // Keys 1 to 5 are the ratings returned by debtToRating, and the values count files. A file
    // ends with a single 1 at its own rating. Any other component holds the sums of its children's
    // counts.
    Map<Integer, Integer> distribution = new HashMap<Integer, Integer>();
    distribution.put(1, 0);
    distribution.put(2, 0);
    distribution.put(3, 0);
    distribution.put(4, 0);
    distribution.put(5, 0);

    // Only files read their issues. For every other component type the issue list fetched above
    // goes unused and every total comes from the children, so each issue is counted once, at its
    // file, and then rolled up.
    if (Component.Type.FILE.equals(resourceType)) {

      // The raw list is cast element by element. type() belongs to the compute-engine issue
      // interface, which is why a second cast appears wherever the type is read.
      for (Issue issue : (List<Issue>) issues) {

        String resolution = ((Issue) issue).resolution();

        LOG.trace("SQALE: issue found for rule " + ((Issue) issue).ruleKey() + " and resolution is " + resolution);

        // Any resolution, for example fixed or false positive, removes the issue from all totals;
        // only unresolved issues count.
        if (resolution != null) {
          continue;
        }
        // Issues without an effort contribute no minutes. They are skipped before any tag or rule
        // lookup, so they never reach the tag-matching logs.
        Duration issueDebt = ((Issue) issue).effort();

        if (issueDebt == null) {
          continue;
        }
        LOG.debug("SQALE: issue debt: " + issueDebt.encode(FormatUtils.HOURS_IN_DAY));
        LOG.debug("SQALE: issue debt (minutes): " + issueDebt.toMinutes());
        LOG.debug("SQALE: issue gap: " + ((Issue) issue).gap());

        // Records whether one of the issue's own tags named a characteristic. When it stays false,
        // the rule and type fallbacks below may still assign the issue.
        boolean found = false;
        for (String tag : ((Issue) issue).tags()) {
          LOG.debug("Tag: " + tag);
          // A break inside the switch only leaves the switch, not the loop, so the found flag is
          // what stops the tag scan after the first match. Tags that name no characteristic fall
          // through untouched. For example, tags [convention, security, reliability] put the whole
          // effort under security only.
          switch (tag) {
            case "reusability":
            case "portability":
            case "maintainability":
            case "security":
            case "usability":
            case "efficiency":
            case "changeability":
            case "reliability":
            case "testability":
              characteristicDebt.put(tag, characteristicDebt.get(tag) + issueDebt.toMinutes());
              // The severity total gets the same minutes as the characteristic, keyed by the
              // issue's own severity string.
              severityDebt.put(((Issue) issue).severity(), severityDebt.get(((Issue) issue).severity()) + issueDebt.toMinutes());

              // The issue type decides whether the minutes also go to the hotspot maps or to the
              // issue maps, never both. In this path a characteristic's overall value therefore
              // grows by exactly what its issues part plus its hotspots part grow.
              if (RuleType.SECURITY_HOTSPOT.name().equals(((org.sonar.api.ce.measure.Issue) issue).type().name())) {
                characteristicHotspotsDebt.put(tag, characteristicHotspotsDebt.get(tag) + issueDebt.toMinutes());
                severityHotspotsDebt.put(((Issue) issue).severity(), severityHotspotsDebt.get(((Issue) issue).severity()) + issueDebt.toMinutes());
              } else {
                characteristicIssuesDebt.put(tag, characteristicIssuesDebt.get(tag) + issueDebt.toMinutes());
                severityIssuesDebt.put(((Issue) issue).severity(), severityIssuesDebt.get(((Issue) issue).severity()) + issueDebt.toMinutes());
              }

              // Set only after all three map updates, so the check below ends the tag scan with
              // this issue fully recorded.
              found = true;
              break;
          }

          // Ends the tag loop on the first characteristic tag, which the switch's own break cannot
          // do.
          if (true == found) {
            break; // no need to scan rest of tags, one is enough
          }
        }

        // The rule-tag lookup and the type fallback run only when
        // zalrolinSqale.issue_type_enabled parses as true. Otherwise an issue without a
        // characteristic tag adds nothing to any total.
        if (false == found && Boolean.parseBoolean(context.getSettings().getString("zalrolinSqale.issue_type_enabled"))) {
          LOG.debug("SQALE: issue is not tagged with any SQALE characteristic, getting info from rule...");

          boolean ruleTagFound = false;
          // Looks the rule up by the issue's rule key. When no rule is found, the rule-tag step is
          // skipped and the issue goes straight to the type fallback.
          Rule rule = ruleFinder.findByKey(((Issue) issue).ruleKey());
          if (rule != null) {
            // Uses the same first-match rule as the issue tags: the first rule tag naming a
            // characteristic takes all the minutes, and the hotspot/issue split again follows the
            // issue's type, not the rule.
            for (String ruleTag : rule.getTags()) {
              LOG.debug("Rule tag:" + ruleTag);
              switch (ruleTag) {
                case "reusability":
                case "portability":
                case "maintainability":
                case "security":
                case "usability":
                case "efficiency":
                case "changeability":
                case "reliability":
                case "testability":
                  characteristicDebt.put(ruleTag, characteristicDebt.get(ruleTag) + issueDebt.toMinutes());
                  severityDebt.put(((Issue) issue).severity(), severityDebt.get(((Issue) issue).severity()) + issueDebt.toMinutes());

                  if (RuleType.SECURITY_HOTSPOT.name().equals(((org.sonar.api.ce.measure.Issue) issue).type().name())) {
                    characteristicHotspotsDebt.put(ruleTag, characteristicHotspotsDebt.get(ruleTag) + issueDebt.toMinutes());
                    severityHotspotsDebt.put(((Issue) issue).severity(), severityHotspotsDebt.get(((Issue) issue).severity()) + issueDebt.toMinutes());
                  } else {
                    characteristicIssuesDebt.put(ruleTag, characteristicIssuesDebt.get(ruleTag) + issueDebt.toMinutes());
                    severityIssuesDebt.put(((Issue) issue).severity(), severityIssuesDebt.get(((Issue) issue).severity()) + issueDebt.toMinutes());
                  }

                  ruleTagFound = true;
                  break;
              }

              if (true == ruleTagFound) {
                break; // no need to scan rest of tags, one is enough
              }
            }

          }
          if (false == ruleTagFound && Boolean.parseBoolean(context.getSettings().getString("zalrolinSqale.issue_type_enabled"))) {
            // Reached only when neither the issue nor its rule names a characteristic. Each type
            // then maps to one fixed characteristic: bugs to reliability, code smells to
            // maintainability, and vulnerabilities and hotspots to security.
            LOG.debug("SQALE: issue and rule are not tagged with any SQALE characteristic, assuming issue type: " + ((org.sonar.api.ce.measure.Issue) issue).type().name());
            // Reliability:
            // * Bugs
            if (RuleType.BUG.name().equals(((org.sonar.api.ce.measure.Issue) issue).type().name())) {
              // Bugs, like code smells and vulnerabilities, count as ordinary issues. Only the
              // characteristic total and its issues part grow here; the severity totals are
              // handled once after the type checks.
              characteristicDebt.put("reliability", characteristicDebt.get("reliability") + issueDebt.toMinutes());
              characteristicIssuesDebt.put("reliability", characteristicIssuesDebt.get("reliability") + issueDebt.toMinutes());
            }

            // Maintainability:
            // * Code Smells
            if (RuleType.CODE_SMELL.name().equals(((org.sonar.api.ce.measure.Issue) issue).type().name())) {
              characteristicDebt.put("maintainability", characteristicDebt.get("maintainability") + issueDebt.toMinutes());
              characteristicIssuesDebt.put("maintainability", characteristicIssuesDebt.get("maintainability") + issueDebt.toMinutes());
            }

            // Security:
            // * Vulnerabilities
            if (RuleType.VULNERABILITY.name().equals(((org.sonar.api.ce.measure.Issue) issue).type().name())) {
              characteristicDebt.put("security", characteristicDebt.get("security") + issueDebt.toMinutes());
              characteristicIssuesDebt.put("security", characteristicIssuesDebt.get("security") + issueDebt.toMinutes());
            }

            // Security:
            // * Security hotspots
            if (RuleType.SECURITY_HOTSPOT.name().equals(((org.sonar.api.ce.measure.Issue) issue).type().name())) {
              // A hotspot adds to security and to the hotspot characteristic map, and its severity
              // minutes go to the hotspot severity map. Every other type takes the else branch
              // into the issues severity map.
              characteristicDebt.put("security", characteristicDebt.get("security") + issueDebt.toMinutes());
              characteristicHotspotsDebt.put("security", characteristicHotspotsDebt.get("security") + issueDebt.toMinutes());
              severityHotspotsDebt.put(((Issue) issue).severity(), severityHotspotsDebt.get(((Issue) issue).severity()) + issueDebt.toMinutes());
            } else {
              severityIssuesDebt.put(((Issue) issue).severity(), severityIssuesDebt.get(((Issue) issue).severity()) + issueDebt.toMinutes());
            }
            // Runs once for any type, so the overall severity total grows by the issue's minutes
            // in this fallback whichever branch above was taken.
            severityDebt.put(((Issue) issue).severity(), severityDebt.get(((Issue) issue).severity()) + issueDebt.toMinutes());
          }
        }
      }
    } else {
      // Get results of children for these characteristics:
      characteristicDebt.put("reusability", characteristicDebt.get("reusability") + getTotalChildrenMeasures(QualityModelMetrics.REUSABILITY_INDEX.getKey(), context));
      // Each child sum reads the child's stored measure under the same key. Every level's value is
      // therefore the sum over the level below, and is ultimately built from file values.
      characteristicDebt.put("portability", characteristicDebt.get("portability") + getTotalChildrenMeasures(QualityModelMetrics.PORTABILITY_INDEX.getKey(), context));
      characteristicDebt.put("maintainability", characteristicDebt.get("maintainability") + getTotalChildrenMeasures(QualityModelMetrics.MAINTAINABILITY_INDEX.getKey(), context));
      characteristicDebt.put("security", characteristicDebt.get("security") + getTotalChildrenMeasures(QualityModelMetrics.SECURITY_INDEX.getKey(), context));
      characteristicDebt.put("usability", characteristicDebt.get("usability") + getTotalChildrenMeasures(QualityModelMetrics.USABILITY_INDEX.getKey(), context));
      characteristicDebt.put("efficiency", characteristicDebt.get("efficiency") + getTotalChildrenMeasures(QualityModelMetrics.EFFICIENCY_INDEX.getKey(), context));
      characteristicDebt.put("changeability", characteristicDebt.get("changeability") + getTotalChildrenMeasures(QualityModelMetrics.CHANGEABILITY_INDEX.getKey(), context));
      characteristicDebt.put("reliability", characteristicDebt.get("reliability") + getTotalChildrenMeasures(QualityModelMetrics.RELIABILITY_INDEX.getKey(), context));
      characteristicDebt.put("testability", characteristicDebt.get("testability") + getTotalChildrenMeasures(QualityModelMetrics.TESTABILITY_INDEX.getKey(), context));

      // The issues part and the hotspots part are rolled up separately from their own child
      // measures, not derived from the overall value, so each stays equal to what the files
      // recorded.
      characteristicIssuesDebt.put("reusability", characteristicIssuesDebt.get("reusability") + getTotalChildrenMeasures(QualityModelMetrics.REUSABILITY_ISSUES_INDEX.getKey(), context));
      characteristicIssuesDebt.put("portability", characteristicIssuesDebt.get("portability") + getTotalChildrenMeasures(QualityModelMetrics.PORTABILITY_ISSUES_INDEX.getKey(), context));
      characteristicIssuesDebt.put("maintainability", characteristicIssuesDebt.get("maintainability") + getTotalChildrenMeasures(QualityModelMetrics.MAINTAINABILITY_ISSUES_INDEX.getKey(), context));
      characteristicIssuesDebt.put("security", characteristicIssuesDebt.get("security") + getTotalChildrenMeasures(QualityModelMetrics.SECURITY_ISSUES_INDEX.getKey(), context));
      characteristicIssuesDebt.put("usability", characteristicIssuesDebt.get("usability") + getTotalChildrenMeasures(QualityModelMetrics.USABILITY_ISSUES_INDEX.getKey(), context));
      characteristicIssuesDebt.put("efficiency", characteristicIssuesDebt.get("efficiency") + getTotalChildrenMeasures(QualityModelMetrics.EFFICIENCY_ISSUES_INDEX.getKey(), context));
      characteristicIssuesDebt.put("changeability", characteristicIssuesDebt.get("changeability") + getTotalChildrenMeasures(QualityModelMetrics.CHANGEABILITY_ISSUES_INDEX.getKey(), context));
      characteristicIssuesDebt.put("reliability", characteristicIssuesDebt.get("reliability") + getTotalChildrenMeasures(QualityModelMetrics.RELIABILITY_ISSUES_INDEX.getKey(), context));
      characteristicIssuesDebt.put("testability", characteristicIssuesDebt.get("testability") + getTotalChildrenMeasures(QualityModelMetrics.TESTABILITY_ISSUES_INDEX.getKey(), context));

      characteristicHotspotsDebt.put("reusability", characteristicHotspotsDebt.get("reusability") + getTotalChildrenMeasures(QualityModelMetrics.REUSABILITY_HOTSPOTS_INDEX.getKey(), context));
      characteristicHotspotsDebt.put("portability", characteristicHotspotsDebt.get("portability") + getTotalChildrenMeasures(QualityModelMetrics.PORTABILITY_HOTSPOTS_INDEX.getKey(), context));
      characteristicHotspotsDebt.put("maintainability", characteristicHotspotsDebt.get("maintainability") + getTotalChildrenMeasures(QualityModelMetrics.MAINTAINABILITY_HOTSPOTS_INDEX.getKey(), context));
      characteristicHotspotsDebt.put("security", characteristicHotspotsDebt.get("security") + getTotalChildrenMeasures(QualityModelMetrics.SECURITY_HOTSPOTS_INDEX.getKey(), context));
      characteristicHotspotsDebt.put("usability", characteristicHotspotsDebt.get("usability") + getTotalChildrenMeasures(QualityModelMetrics.USABILITY_HOTSPOTS_INDEX.getKey(), context));
      characteristicHotspotsDebt.put("efficiency", characteristicHotspotsDebt.get("efficiency") + getTotalChildrenMeasures(QualityModelMetrics.EFFICIENCY_HOTSPOTS_INDEX.getKey(), context));
      characteristicHotspotsDebt.put("changeability", characteristicHotspotsDebt.get("changeability") + getTotalChildrenMeasures(QualityModelMetrics.CHANGEABILITY_HOTSPOTS_INDEX.getKey(), context));
      characteristicHotspotsDebt.put("reliability", characteristicHotspotsDebt.get("reliability") + getTotalChildrenMeasures(QualityModelMetrics.RELIABILITY_HOTSPOTS_INDEX.getKey(), context));
      characteristicHotspotsDebt.put("testability", characteristicHotspotsDebt.get("testability") + getTotalChildrenMeasures(QualityModelMetrics.TESTABILITY_HOTSPOTS_INDEX.getKey(), context));

      // Severity totals are rolled up the same way, from the children's stored overall, issues and
      // hotspot severity measures.
      severityDebt.put("BLOCKER", severityDebt.get("BLOCKER") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_INDEX_BLOCKER.getKey(), context));
      severityDebt.put("CRITICAL", severityDebt.get("CRITICAL") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_INDEX_CRITICAL.getKey(), context));
      severityDebt.put("MAJOR", severityDebt.get("MAJOR") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_INDEX_MAJOR.getKey(), context));
      severityDebt.put("MINOR", severityDebt.get("MINOR") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_INDEX_MINOR.getKey(), context));
      severityDebt.put("INFO", severityDebt.get("INFO") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_INDEX_INFO.getKey(), context));

      severityIssuesDebt.put("BLOCKER", severityIssuesDebt.get("BLOCKER") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_ISSUES_INDEX_BLOCKER.getKey(), context));
      severityIssuesDebt.put("CRITICAL", severityIssuesDebt.get("CRITICAL") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_ISSUES_INDEX_CRITICAL.getKey(), context));
      severityIssuesDebt.put("MAJOR", severityIssuesDebt.get("MAJOR") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_ISSUES_INDEX_MAJOR.getKey(), context));
      severityIssuesDebt.put("MINOR", severityIssuesDebt.get("MINOR") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_ISSUES_INDEX_MINOR.getKey(), context));
      severityIssuesDebt.put("INFO", severityIssuesDebt.get("INFO") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_ISSUES_INDEX_INFO.getKey(), context));


      severityHotspotsDebt.put("BLOCKER", severityHotspotsDebt.get("BLOCKER") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_BLOCKER.getKey(), context));
      severityHotspotsDebt.put("CRITICAL", severityHotspotsDebt.get("CRITICAL") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_CRITICAL.getKey(), context));
      severityHotspotsDebt.put("MAJOR", severityHotspotsDebt.get("MAJOR") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_MAJOR.getKey(), context));
      severityHotspotsDebt.put("MINOR", severityHotspotsDebt.get("MINOR") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_MINOR.getKey(), context));
      severityHotspotsDebt.put("INFO", severityHotspotsDebt.get("INFO") + getTotalChildrenMeasures(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_INFO.getKey(), context));

      // File counts per rating are summed as integers. A non-file component's own rating, computed
      // below, is written as a measure but is not added to these counts.
      distribution.put(1, distribution.get(1) + getTotalChildrenRating(QualityModelMetrics.SQALE_INDEX_A_DISTRIBUTION.getKey(), context));
      distribution.put(2, distribution.get(2) + getTotalChildrenRating(QualityModelMetrics.SQALE_INDEX_B_DISTRIBUTION.getKey(), context));
      distribution.put(3, distribution.get(3) + getTotalChildrenRating(QualityModelMetrics.SQALE_INDEX_C_DISTRIBUTION.getKey(), context));
      distribution.put(4, distribution.get(4) + getTotalChildrenRating(QualityModelMetrics.SQALE_INDEX_D_DISTRIBUTION.getKey(), context));
      distribution.put(5, distribution.get(5) + getTotalChildrenRating(QualityModelMetrics.SQALE_INDEX_E_DISTRIBUTION.getKey(), context));
    }

    // The total is recomputed from the nine characteristic entries rather than counted per issue,
    // so for every component the overall debt equals the sum of its characteristic measures.
    debt = characteristicDebt.get("reusability")
        + characteristicDebt.get("portability")
        + characteristicDebt.get("maintainability")
        + characteristicDebt.get("security")
        + characteristicDebt.get("usability")
        + characteristicDebt.get("efficiency")
        + characteristicDebt.get("changeability")
        + characteristicDebt.get("reliability")
        + characteristicDebt.get("testability");

    // The issues-only total is built the same way, from the nine entries of the issues
    // characteristic map.
    issuesDebt = characteristicIssuesDebt.get("reusability")
        + characteristicIssuesDebt.get("portability")
        + characteristicIssuesDebt.get("maintainability")
        + characteristicIssuesDebt.get("security")
        + characteristicIssuesDebt.get("usability")
        + characteristicIssuesDebt.get("efficiency")
        + characteristicIssuesDebt.get("changeability")
        + characteristicIssuesDebt.get("reliability")
        + characteristicIssuesDebt.get("testability");

    // Every minute added to characteristicDebt also goes into exactly one of the issues or hotspot
    // characteristic maps, in each file path and in the roll-up. So debt equals issuesDebt plus
    // hotspotsDebt.
    hotspotsDebt = characteristicHotspotsDebt.get("reusability")
        + characteristicHotspotsDebt.get("portability")
        + characteristicHotspotsDebt.get("maintainability")
        + characteristicHotspotsDebt.get("security")
        + characteristicHotspotsDebt.get("usability")
        + characteristicHotspotsDebt.get("efficiency")
        + characteristicHotspotsDebt.get("changeability")
        + characteristicHotspotsDebt.get("reliability")
        + characteristicHotspotsDebt.get("testability");

    // Skipping the division when the cost is 0 keeps the ratio at 0.0 instead of infinity or NaN.
    // A component without lines therefore gets rating 1 whatever its debt.
    if (developmentCost != 0) {
      // development cost is the time it took to write those lines in the first place (in minutes),
      // 30 minutes per line
      debtRatio = 100.0 * debt / developmentCost;
    }

    // debtRatio is a percentage, so dividing by 100 gives the fraction debtToRating expects. For
    // example, 600 minutes of debt over 3000 minutes of cost gives 20.0, then 0.20, then rating 4.
    Integer rating = debtToRating(debtRatio / 100);

    // For a file the distribution is still all zeros at this point, so this leaves exactly one
    // entry set to 1, at the file's own rating.
    if (Component.Type.FILE.equals(resourceType)) {
      distribution.put(rating, 1);
    }

    // Debug output only; the addMeasure calls below decide what the engine stores.
    LOG.debug("Resource debt:          " + debt);
    LOG.debug("Resource issues debt:   " + issuesDebt);
    LOG.debug("Resource hotspots debt: " + hotspotsDebt);
    LOG.debug("Dev Cost:      " + developmentCost);
    LOG.debug("debtRatio:     " + debtRatio);
    LOG.debug("Reusability:     " + characteristicDebt.get("reusability") + " ( " + characteristicIssuesDebt.get("reusability") + " + " + characteristicHotspotsDebt.get("reusability") + " )");
    LOG.debug("Portability:     " + characteristicDebt.get("portability") + " ( " + characteristicIssuesDebt.get("portability") + " + " + characteristicHotspotsDebt.get("portability") + " )");
    LOG.debug("Maintainability: " + characteristicDebt.get("maintainability") + " ( " + characteristicIssuesDebt.get("maintainability") + " + " + characteristicHotspotsDebt.get("maintainability") + " )");
    LOG.debug("Security:        " + characteristicDebt.get("security") + " ( " + characteristicIssuesDebt.get("security") + " + " + characteristicHotspotsDebt.get("security") + " )");
    LOG.debug("Usability:       " + characteristicDebt.get("usability") + " ( " + characteristicIssuesDebt.get("usability") + " + " + characteristicHotspotsDebt.get("usability") + " )");
    LOG.debug("Efficiency:      " + characteristicDebt.get("efficiency") + " ( " + characteristicIssuesDebt.get("efficiency") + " + " + characteristicHotspotsDebt.get("efficiency") + " )");
    LOG.debug("Changeability:   " + characteristicDebt.get("changeability") + " ( " + characteristicIssuesDebt.get("changeability") + " + " + characteristicHotspotsDebt.get("changeability") + " )");
    LOG.debug("Reliability:     " + characteristicDebt.get("reliability") + " ( " + characteristicIssuesDebt.get("reliability") + " + " + characteristicHotspotsDebt.get("reliability") + " )");
    LOG.debug("Testability:     " + characteristicDebt.get("testability") + " ( " + characteristicIssuesDebt.get("testability") + " + " + characteristicHotspotsDebt.get("testability") + " )");
    LOG.debug("SQALE Rating: " + rating);

    LOG.debug("Blocker:         " + severityDebt.get("BLOCKER") + " ( " + severityIssuesDebt.get("BLOCKER") + " + " + severityHotspotsDebt.get("BLOCKER") + " )");
    LOG.debug("Critical:        " + severityDebt.get("CRITICAL") + " ( " + severityIssuesDebt.get("CRITICAL") + " + " + severityHotspotsDebt.get("CRITICAL") + " )");
    LOG.debug("Major:           " + severityDebt.get("MAJOR") + " ( " + severityIssuesDebt.get("MAJOR") + " + " + severityHotspotsDebt.get("MAJOR") + " )");
    LOG.debug("Minor:           " + severityDebt.get("MINOR") + " ( " + severityIssuesDebt.get("MINOR") + " + " + severityHotspotsDebt.get("MINOR") + " )");
    LOG.debug("Info:            " + severityDebt.get("INFO") + " ( " + severityIssuesDebt.get("INFO") + " + " + severityHotspotsDebt.get("INFO") + " )");

    LOG.debug("Rating A files:  " + distribution.get(1));
    LOG.debug("Rating B files:  " + distribution.get(2));
    LOG.debug("Rating C files:  " + distribution.get(3));
    LOG.debug("Rating D files:  " + distribution.get(4));
    LOG.debug("Rating E files:  " + distribution.get(5));

    // longValue drops any fraction. The sums here are built from whole minutes and whole child
    // values, so the stored debts match the accumulated ones. The ratio is the only value stored
    // as a double.
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_DEBT.getKey(), debt.longValue());
    context.addMeasure(QualityModelMetrics.SQALE_ISSUES_INDEX_DEBT.getKey(), issuesDebt.longValue());
    context.addMeasure(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_DEBT.getKey(), hotspotsDebt.longValue());
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_DEVELOPMENT_COST.getKey(), developmentCost.longValue());
    // Stored as a percentage, not as the fraction that was passed to debtToRating.
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_RATIO.getKey(), debtRatio.doubleValue());
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_RATING.getKey(), rating.intValue());

    // Parents read these five counts back with getTotalChildrenRating, so they are written as
    // integer measures.
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_A_DISTRIBUTION.getKey(), distribution.get(1));
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_B_DISTRIBUTION.getKey(), distribution.get(2));
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_C_DISTRIBUTION.getKey(), distribution.get(3));
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_D_DISTRIBUTION.getKey(), distribution.get(4));
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_E_DISTRIBUTION.getKey(), distribution.get(5));


    // Every characteristic, issues and hotspot value is written, zeros included, so a parent's
    // child sums cover each child that was computed.
    context.addMeasure(QualityModelMetrics.REUSABILITY_INDEX.getKey(), characteristicDebt.get("reusability").longValue());
    context.addMeasure(QualityModelMetrics.PORTABILITY_INDEX.getKey(), characteristicDebt.get("portability").longValue());
    context.addMeasure(QualityModelMetrics.MAINTAINABILITY_INDEX.getKey(), characteristicDebt.get("maintainability").longValue());
    context.addMeasure(QualityModelMetrics.SECURITY_INDEX.getKey(), characteristicDebt.get("security").longValue());
    context.addMeasure(QualityModelMetrics.USABILITY_INDEX.getKey(), characteristicDebt.get("usability").longValue());
    context.addMeasure(QualityModelMetrics.EFFICIENCY_INDEX.getKey(), characteristicDebt.get("efficiency").longValue());
    context.addMeasure(QualityModelMetrics.CHANGEABILITY_INDEX.getKey(), characteristicDebt.get("changeability").longValue());
    context.addMeasure(QualityModelMetrics.RELIABILITY_INDEX.getKey(), characteristicDebt.get("reliability").longValue());
    context.addMeasure(QualityModelMetrics.TESTABILITY_INDEX.getKey(), characteristicDebt.get("testability").longValue());

    context.addMeasure(QualityModelMetrics.REUSABILITY_ISSUES_INDEX.getKey(), characteristicIssuesDebt.get("reusability").longValue());
    context.addMeasure(QualityModelMetrics.PORTABILITY_ISSUES_INDEX.getKey(), characteristicIssuesDebt.get("portability").longValue());
    context.addMeasure(QualityModelMetrics.MAINTAINABILITY_ISSUES_INDEX.getKey(), characteristicIssuesDebt.get("maintainability").longValue());
    context.addMeasure(QualityModelMetrics.SECURITY_ISSUES_INDEX.getKey(), characteristicIssuesDebt.get("security").longValue());
    context.addMeasure(QualityModelMetrics.USABILITY_ISSUES_INDEX.getKey(), characteristicIssuesDebt.get("usability").longValue());
    context.addMeasure(QualityModelMetrics.EFFICIENCY_ISSUES_INDEX.getKey(), characteristicIssuesDebt.get("efficiency").longValue());
    context.addMeasure(QualityModelMetrics.CHANGEABILITY_ISSUES_INDEX.getKey(), characteristicIssuesDebt.get("changeability").longValue());
    context.addMeasure(QualityModelMetrics.RELIABILITY_ISSUES_INDEX.getKey(), characteristicIssuesDebt.get("reliability").longValue());
    context.addMeasure(QualityModelMetrics.TESTABILITY_ISSUES_INDEX.getKey(), characteristicIssuesDebt.get("testability").longValue());

    context.addMeasure(QualityModelMetrics.REUSABILITY_HOTSPOTS_INDEX.getKey(), characteristicHotspotsDebt.get("reusability").longValue());
    context.addMeasure(QualityModelMetrics.PORTABILITY_HOTSPOTS_INDEX.getKey(), characteristicHotspotsDebt.get("portability").longValue());
    context.addMeasure(QualityModelMetrics.MAINTAINABILITY_HOTSPOTS_INDEX.getKey(), characteristicHotspotsDebt.get("maintainability").longValue());
    context.addMeasure(QualityModelMetrics.SECURITY_HOTSPOTS_INDEX.getKey(), characteristicHotspotsDebt.get("security").longValue());
    context.addMeasure(QualityModelMetrics.USABILITY_HOTSPOTS_INDEX.getKey(), characteristicHotspotsDebt.get("usability").longValue());
    context.addMeasure(QualityModelMetrics.EFFICIENCY_HOTSPOTS_INDEX.getKey(), characteristicHotspotsDebt.get("efficiency").longValue());
    context.addMeasure(QualityModelMetrics.CHANGEABILITY_HOTSPOTS_INDEX.getKey(), characteristicHotspotsDebt.get("changeability").longValue());
    context.addMeasure(QualityModelMetrics.RELIABILITY_HOTSPOTS_INDEX.getKey(), characteristicHotspotsDebt.get("reliability").longValue());
    context.addMeasure(QualityModelMetrics.TESTABILITY_HOTSPOTS_INDEX.getKey(), characteristicHotspotsDebt.get("testability").longValue());


    // The severity totals complete the set; every key written in this method is also listed among
    // the outputs in define.
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_BLOCKER.getKey(), severityDebt.get("BLOCKER").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_CRITICAL.getKey(), severityDebt.get("CRITICAL").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_MAJOR.getKey(), severityDebt.get("MAJOR").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_MINOR.getKey(), severityDebt.get("MINOR").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_INDEX_INFO.getKey(), severityDebt.get("INFO").longValue());

    context.addMeasure(QualityModelMetrics.SQALE_ISSUES_INDEX_BLOCKER.getKey(), severityIssuesDebt.get("BLOCKER").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_ISSUES_INDEX_CRITICAL.getKey(), severityIssuesDebt.get("CRITICAL").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_ISSUES_INDEX_MAJOR.getKey(), severityIssuesDebt.get("MAJOR").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_ISSUES_INDEX_MINOR.getKey(), severityIssuesDebt.get("MINOR").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_ISSUES_INDEX_INFO.getKey(), severityIssuesDebt.get("INFO").longValue());

    context.addMeasure(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_BLOCKER.getKey(), severityHotspotsDebt.get("BLOCKER").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_CRITICAL.getKey(), severityHotspotsDebt.get("CRITICAL").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_MAJOR.getKey(), severityHotspotsDebt.get("MAJOR").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_MINOR.getKey(), severityHotspotsDebt.get("MINOR").longValue());
    context.addMeasure(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_INFO.getKey(), severityHotspotsDebt.get("INFO").longValue());

  }

  /**
   * Maps a debt fraction to 1..5 using bands: above 0.50 gives 5, 0.20 to 0.50 inclusive gives 4,
   * 0.10 up to 0.20 gives 3, and 0.05 up to 0.10 gives 2. Anything lower, including 0 and negative
   * values, gives 1. For example, 0.05 gives 2 and 0.0499 gives 1. A null argument fails when it
   * is unboxed for the first comparison.
   */
  public static Integer debtToRating(Double debtRatio) {

    // Checked first, with a strict comparison, so the value 0.50 itself falls into band 4 below
    // rather than 5.
    if (debtRatio > 0.50) {
      return 5;
    }
    if (debtRatio >= 0.20 && debtRatio <= 0.50) {
      return 4;
    }
    if (debtRatio >= 0.10 && debtRatio < 0.20) {
      return 3;
    }
    if (debtRatio >= 0.05 && debtRatio < 0.10) {
      return 2;
    }
    // Also reached for NaN, since every comparison with NaN is false.
    return 1;
  }

  /**
   * Sums the long values of one metric over all child measures, returning 0.0 when no child has
   * it. The result is a Double so it can be added directly to the debt maps.
   */
  public Double getTotalChildrenMeasures(String name, MeasureComputerContext context) {

    Double value = Double.valueOf(0);
    for (Measure measure : context.getChildrenMeasures(name)) {
      // Each child value is read as a long, matching the longValue measures written for these
      // keys, and is accumulated as a double.
      value += measure.getLongValue();
    }
    return value;
  }

  /**
   * Integer variant for the per-rating file counts, which are written as int measures. It returns
   * 0 when no child has the measure.
   */
  public Integer getTotalChildrenRating(String name, MeasureComputerContext context) {

    Integer value = 0;
    for (Measure measure : context.getChildrenMeasures(name)) {
      value += measure.getIntValue();
    }
    return value;
  }
}
