/*
 * Carries one project's data between the SonarQube web-service types and the rest of the program.
 * It is a mutable bean with a getter and setter per field and no logic or validation. Gson fills
 * it by field name, so the two annotated fields read JSON keys that differ from their Java names.
 * Quality-gate and main-branch data each appear twice, once as a web-service object and once as a
 * plain value, and each pair is set independently.
 */
package es.lornelio.api;

import com.google.gson.annotations.SerializedName;

import es.lornelio.model.SonarQubeQualifier;

import java.util.List;

import org.sonarqube.ws.Components.Component.Tags;
import org.sonarqube.ws.ProjectBranches.Branch;
import org.sonarqube.ws.Qualitygates.ProjectStatusResponse.ProjectStatus;
import org.sonarqube.ws.Rules.Rule;

public class SonarQubeProject {

	private String key;
	private String name;
	private String lastAnalysis;
	private String version;
	private String visibility;
	private SonarQubeQualifier sonarQubeQualifier;
	/**
	 * Web-service quality-gate status, kept apart from sonarQubeQualityGate below; nothing here
	 * keeps the two in step.
	 */
	private ProjectStatus qualityGate;
	private String url;
	private Branch mainBranch;
	private List<Branch> sonarQubeBranchList;
	private List<SonarQubeMeasure> sonarQubeMeasureList;
	/**
	 * The accessors are named getTagList and setTagList, but Gson goes by field name, so the JSON
	 * key it reads and writes is still tagsList.
	 */
	private Tags tagsList;
	private List<Rule> ruleList;
	private String uuid;
	/**
	 * The JSON key branch fills branchName; without the annotation Gson would look for a key named
	 * branchName.
	 */
	@SerializedName("branch")
	private String branchName;
	/**
	 * The JSON key isMain fills this flag, which is independent of the mainBranch object.
	 */
	@SerializedName("isMain")
	private boolean isMainBranch;
	private SonarQubeQualityGate sonarQubeQualityGate;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getLastAnalysis() {
		return lastAnalysis;
	}

	public void setLastAnalysis(final String lastAnalysis) {
		this.lastAnalysis = lastAnalysis;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(final String visibility) {
		this.visibility = visibility;
	}

	public SonarQubeQualifier getSonarQubeQualifier() {
		return sonarQubeQualifier;
	}

	public void setSonarQubeQualifier(final SonarQubeQualifier sonarQubeQualifier) {
		this.sonarQubeQualifier = sonarQubeQualifier;
	}

	public ProjectStatus getQualityGate() {
		return qualityGate;
	}

	public void setQualityGate(final ProjectStatus qualityGate) {
		this.qualityGate = qualityGate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public List<SonarQubeMeasure> getSonarQubeMeasureList() {
		return sonarQubeMeasureList;
	}

	public void setSonarQubeMeasureList(final List<SonarQubeMeasure> sonarQubeMeasureList) {
		this.sonarQubeMeasureList = sonarQubeMeasureList;
	}

	public Tags getTagList() {
		return tagsList;
	}

	public void setTagList(final Tags tagsList) {
		this.tagsList = tagsList;
	}

	public List<Rule> getRuleList() {
		return ruleList;
	}

	public void setRuleList(final List<Rule> ruleList) {
		this.ruleList = ruleList;
	}

	public List<Branch> getSonarQubeBranchList() {
		return sonarQubeBranchList;
	}

	public void setSonarQubeBranchList(final List<Branch> sonarQubeBranchList) {
		this.sonarQubeBranchList = sonarQubeBranchList;
	}

	public Branch getMainBranch() {
		return mainBranch;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(final String branchName) {
		this.branchName = branchName;
	}

	/**
	 * Reads the boolean flag, not the mainBranch object, so it can return false while
	 * getMainBranch returns a branch.
	 */
	public boolean isMainBranch() {
		return isMainBranch;
	}

	/**
	 * Overloaded with the boolean setter below: setMainBranch(true) picks the boolean one, and
	 * setMainBranch(null) can only pick this one, since a primitive cannot take null.
	 */
	public void setMainBranch(final Branch mainBranch) {
		this.mainBranch = mainBranch;
	}

	public void setMainBranch(final boolean isMainBranch) {
		this.isMainBranch = isMainBranch;
	}

	public SonarQubeQualityGate getSonarQubeQualityGate() {
		return sonarQubeQualityGate;
	}

	public void setSonarQubeQualityGate(final SonarQubeQualityGate sonarQubeQualityGate) {
		this.sonarQubeQualityGate = sonarQubeQualityGate;
	}
}
