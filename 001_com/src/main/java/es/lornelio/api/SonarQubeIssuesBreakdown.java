/*
 * Collects issues into counts keyed first by a "severity|type" group string and then by rule key.
 * Every total, rule map and row list is computed again by scanning those counts on each call;
 * nothing is cached. Breakdowns built separately can be merged with add. Rule objects added
 * through addRule supply names and languages for the rows.
 */
package es.lornelio.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues.Issue;

/**
 * Open issues of one or more components counted by severity, type and rule. The issues
 * themselves, the rule objects and the per-rule rows are kept only when the breakdown was asked
 * for in full.
 */
public class SonarQubeIssuesBreakdown {

	/**
	 * These strings must match the enum names of Common.Severity and Common.RuleType. Groups are
	 * built from name(), and rows parse them back with valueOf.
	 */
	private static final String BLOCKER = "BLOCKER";
	private static final String CRITICAL = "CRITICAL";
	private static final String MAJOR = "MAJOR";
	private static final String MINOR = "MINOR";
	private static final String INFO = "INFO";
	private static final String BUG = "BUG";
	private static final String CODE_SMELL = "CODE_SMELL";
	private static final String VULNERABILITY = "VULNERABILITY";
	/**
	 * This array's order sets the row order, BLOCKER first and INFO last. A severity not listed
	 * here is still counted, but it never appears in the rows or in the totals.
	 */
	private static final String[] SEVERITIES = { BLOCKER, CRITICAL, MAJOR, MINOR, INFO };

	/** Severity and type ("MAJOR|BUG") to rule key to number of issues. */
	private final Map<String, Map<String, Long>> ruleCounts = new LinkedHashMap<>();
	/**
	 * Holds only issues added with keepIssue set. The per-severity issue lists read from here, so
	 * they are empty when no issue was kept, even though the counts are present.
	 */
	private final List<Issue> issueList = new ArrayList<>();
	/**
	 * Keyed by rule key; a later rule with the same key replaces the earlier one.
	 */
	private final Map<String, Common.Rule> rulesObjects = new HashMap<>();

	/**
	 * Counts one issue; keeps it in the issue lists when keepIssue is set.
	 */
	public void addIssue(final Issue issue, final boolean keepIssue) {
		// The group key joins severity and type. For example, a MAJOR BUG issue goes under
		// "MAJOR|BUG", and merge with Long::sum starts its rule at 1 or adds 1 to the existing
		// count.
		ruleCounts.computeIfAbsent(issue.getSeverity().name() + "|" + issue.getType().name(),
				k -> new LinkedHashMap<>()).merge(issue.getRule(), 1L, Long::sum);
		if (keepIssue) {
			issueList.add(issue);
		}
	}

	public void addRule(final Common.Rule rule) {
		rulesObjects.put(rule.getKey(), rule);
	}

	/**
	 * Adds the counts, issues and rules of another breakdown to this one.
	 */
	public void add(final SonarQubeIssuesBreakdown other) {
		// Counts are summed per group and rule, so 3 and 2 issues of the same rule in "MAJOR|BUG"
		// give 5. Kept issues are appended, so adding the same breakdown twice doubles both the
		// counts and the issue list.
		other.ruleCounts.forEach((group, rules) -> rules.forEach(
				(rule, count) -> ruleCounts.computeIfAbsent(group, k -> new LinkedHashMap<>()).merge(rule, count, Long::sum)));
		issueList.addAll(other.issueList);
		// Rules from the other breakdown overwrite rules here that have the same key.
		rulesObjects.putAll(other.rulesObjects);
	}

	/**
	 * Sums the counts of one severity over every type, or of one severity and one type when a type
	 * is given. A rule found under two types, such as "MAJOR|BUG" and "MAJOR|CODE_SMELL", ends up
	 * as a single merged entry.
	 */
	private Map<String, Long> rules(final String severity, final String type) {
		Map<String, Long> result = new LinkedHashMap<>();
		ruleCounts.forEach((group, rules) -> {
			// The pipe is escaped because split takes a regex. parts[0] is the severity and
			// parts[1] is the type.
			String[] parts = group.split("\\|");
			if (parts[0].equals(severity) && (type == null || parts[1].equals(type))) {
				rules.forEach((rule, count) -> result.merge(rule, count, Long::sum));
			}
		});
		return result;
	}

	/**
	 * The sum is computed as a long and then cast to int, so a total above Integer.MAX_VALUE would
	 * wrap.
	 */
	private int total(final String severity, final String type) {
		return (int) rules(severity, type).values().stream().mapToLong(Long::longValue).sum();
	}

	/**
	 * Filters only the kept issues and builds a new list on every call.
	 */
	private List<Issue> issues(final String severity) {
		List<Issue> result = new ArrayList<>();
		issueList.stream().filter(issue -> issue.getSeverity().name().equals(severity)).forEach(result::add);
		return result;
	}

	/**
	 * Returns the internal list itself, so a caller's changes also change this breakdown.
	 */
	public List<Issue> getIssueList() {
		return issueList;
	}

	public Map<String, Common.Rule> getRulesObjects() {
		return rulesObjects;
	}

	/**
	 * One row per severity, rule and type: BLOCKER first, then by number of issues, largest first.
	 */
	public List<SonarQubeIssuesPerRule> getSonarQubeIssuesPerRuleBySeverity() {
		List<SonarQubeIssuesPerRule> result = new ArrayList<>();
		// The outer loop fixes the severity order. Within one severity, every matching group adds
		// rows, so one rule can give several rows, one per type.
		for (String severity : SEVERITIES) {
			List<SonarQubeIssuesPerRule> rows = new ArrayList<>();
			ruleCounts.forEach((group, rules) -> {
				String[] parts = group.split("\\|");
				if (parts[0].equals(severity)) {
					rules.forEach((ruleKey, count) -> {
						SonarQubeIssuesPerRule row = new SonarQubeIssuesPerRule();
						Common.Rule rule = rulesObjects.get(ruleKey);
						row.setRuleKey(ruleKey);
						// Without a rule object, the rule key is used as the message and the
						// language is left empty.
						row.setRuleMessage(rule != null ? rule.getName() : ruleKey);
						row.setRuleLanguageName(rule != null ? rule.getLangName() : "");
						// valueOf parses back enum names that addIssue built with name(), so these
						// values always parse.
						row.setRuleType(Common.RuleType.valueOf(parts[1]));
						row.setSeverity(Common.Severity.valueOf(severity));
						row.setIssueCount(count);
						rows.add(row);
					});
				}
			});
			// List.sort is stable, so rows with equal counts keep the order in which their groups
			// and rules were first added.
			rows.sort(Comparator.comparing(SonarQubeIssuesPerRule::getIssueCount).reversed());
			result.addAll(rows);
		}
		return result;
	}

	/**
	 * Adds the five per-severity totals, so 2 BLOCKER and 3 MINOR issues give 5. Each call scans
	 * all the counts five times.
	 */
	public int getTotalIssuesCount() {
		return getTotalBlockerIssues() + getTotalCriticalIssues() + getTotalMajorIssues() + getTotalMinorIssues()
				+ getTotalInfoIssues();
	}

	/**
	 * Each per-severity issue list is a fresh filtered copy of the kept issues.
	 */
	public List<Issue> getBlockerIssues() {
		return issues(BLOCKER);
	}

	public List<Issue> getCriticalIssues() {
		return issues(CRITICAL);
	}

	public List<Issue> getMajorIssues() {
		return issues(MAJOR);
	}

	public List<Issue> getMinorIssues() {
		return issues(MINOR);
	}

	public List<Issue> getInfoIssues() {
		return issues(INFO);
	}

	/**
	 * Maps each rule key to its count for one severity, summed over all types.
	 */
	public Map<String, Long> getBlockerRules() {
		return rules(BLOCKER, null);
	}

	public Map<String, Long> getCriticalRules() {
		return rules(CRITICAL, null);
	}

	public Map<String, Long> getMajorRules() {
		return rules(MAJOR, null);
	}

	public Map<String, Long> getMinorRules() {
		return rules(MINOR, null);
	}

	public Map<String, Long> getInfoRules() {
		return rules(INFO, null);
	}

	/**
	 * These rule maps are limited to one severity and one type.
	 */
	public Map<String, Long> getBlockerBugsRules() {
		return rules(BLOCKER, BUG);
	}

	public Map<String, Long> getCriticalBugsRules() {
		return rules(CRITICAL, BUG);
	}

	public Map<String, Long> getMajorBugsRules() {
		return rules(MAJOR, BUG);
	}

	public Map<String, Long> getMinorBugsRules() {
		return rules(MINOR, BUG);
	}

	public Map<String, Long> getInfoBugsRules() {
		return rules(INFO, BUG);
	}

	public Map<String, Long> getBlockerCodeSmellsRules() {
		return rules(BLOCKER, CODE_SMELL);
	}

	public Map<String, Long> getCriticalCodeSmellsRules() {
		return rules(CRITICAL, CODE_SMELL);
	}

	public Map<String, Long> getMajorCodeSmellsRules() {
		return rules(MAJOR, CODE_SMELL);
	}

	public Map<String, Long> getMinorCodeSmellsRules() {
		return rules(MINOR, CODE_SMELL);
	}

	public Map<String, Long> getInfoCodeSmellsRules() {
		return rules(INFO, CODE_SMELL);
	}

	public Map<String, Long> getBlockerVulnerabilitiesRules() {
		return rules(BLOCKER, VULNERABILITY);
	}

	public Map<String, Long> getCriticalVulnerabilitiesRules() {
		return rules(CRITICAL, VULNERABILITY);
	}

	public Map<String, Long> getMajorVulnerabilitiesRules() {
		return rules(MAJOR, VULNERABILITY);
	}

	public Map<String, Long> getMinorVulnerabilitiesRules() {
		return rules(MINOR, VULNERABILITY);
	}

	public Map<String, Long> getInfoVulnerabilitiesRules() {
		return rules(INFO, VULNERABILITY);
	}

	/**
	 * Totals for one severity across all types.
	 */
	public int getTotalBlockerIssues() {
		return total(BLOCKER, null);
	}

	public int getTotalCriticalIssues() {
		return total(CRITICAL, null);
	}

	public int getTotalMajorIssues() {
		return total(MAJOR, null);
	}

	public int getTotalMinorIssues() {
		return total(MINOR, null);
	}

	public int getTotalInfoIssues() {
		return total(INFO, null);
	}

	/**
	 * Totals for one severity and one type.
	 */
	public int getTotalBlockerBugsIssues() {
		return total(BLOCKER, BUG);
	}

	public int getTotalCriticalBugsIssues() {
		return total(CRITICAL, BUG);
	}

	public int getTotalMajorBugsIssues() {
		return total(MAJOR, BUG);
	}

	public int getTotalMinorBugsIssues() {
		return total(MINOR, BUG);
	}

	public int getTotalInfoBugsIssues() {
		return total(INFO, BUG);
	}

	public int getTotalBlockerCodeSmellsIssues() {
		return total(BLOCKER, CODE_SMELL);
	}

	public int getTotalCriticalCodeSmellsIssues() {
		return total(CRITICAL, CODE_SMELL);
	}

	public int getTotalMajorCodeSmellsIssues() {
		return total(MAJOR, CODE_SMELL);
	}

	public int getTotalMinorCodeSmellsIssues() {
		return total(MINOR, CODE_SMELL);
	}

	public int getTotalInfoCodeSmellsIssues() {
		return total(INFO, CODE_SMELL);
	}

	public int getTotalBlockerVulnerabilitiesIssues() {
		return total(BLOCKER, VULNERABILITY);
	}

	public int getTotalCriticalVulnerabilitiesIssues() {
		return total(CRITICAL, VULNERABILITY);
	}

	public int getTotalMajorVulnerabilitiesIssues() {
		return total(MAJOR, VULNERABILITY);
	}

	public int getTotalMinorVulnerabilitiesIssues() {
		return total(MINOR, VULNERABILITY);
	}

	public int getTotalInfoVulnerabilitiesIssues() {
		return total(INFO, VULNERABILITY);
	}
}
