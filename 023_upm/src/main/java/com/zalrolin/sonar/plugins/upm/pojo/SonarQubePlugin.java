/*
 * Mutable bean carrying one plugin's descriptive fields, version data, license data and status
 * flags. The user-local handler looks instances up by key across the update center map, the jar
 * files map, the installed cache and the uninstalled cache, filters them on the organization name
 * and sets the two pending flags. Because that handler copies the installed map shallowly, flags
 * set there land on the same objects the installed cache holds. Every reference field starts null
 * and every boolean starts false.
 */
package com.zalrolin.sonar.plugins.upm.pojo;

import com.zalrolin.license.pojo.ZalrolinLicenseStatus;
import com.zalrolin.licenser.common.data.DownloadInfo;

public class SonarQubePlugin {

    /**
     * Returned by getInstalledVersion in place of a null or empty stored value.
     */
    private static final String DEFAULT_NEW_PLUGIN_VERSION = "0";

    /**
     * Lookup key in every plugin map the handler builds or reads; getKey feeds the jar map, so two
     * jar files with the same key leave only the one read last.
     */
    private String key;
    private String name;
    private String description;
    private String buildDate;
    private String organizationName;
    /**
     * The handler compares this exactly against "zalrolin" and case-insensitively against
     * "SonarSource" to hide those plugins from the user-local list. A null value keeps the plugin
     * listed.
     */
    private String category;
    private String developers;
    private String organizationUrl;
    private String termsConditionsUrl;
    private String homePageUrl;
    private String license;
    private String version;
    private String sonarVersion;
    /**
     * The setters named setInstalled, setSameVersion and so on pair with the is-getters, so under
     * JavaBeans naming the property is "installed", not "isInstalled".
     */
    private boolean isInstalled;
    private boolean isSameVersion;
    private String installedVersion;
    private String downloadUrl;
    private boolean isUpdateAvailable;
    private String lastVersion;
    private String versionDescription;
    private boolean isNextVersionCompatible;
    /**
     * The handler recomputes this on each request for every user-local plugin: true only when the
     * key appears both among the jar files in the request's temp directory and in the installed
     * cache.
     */
    private boolean isInstallationPending;
    /**
     * Set by the handler on each request to whether the key is present in the uninstalled plugins
     * cache.
     */
    private boolean isUninstallationPending;
    private ZalrolinLicenseStatus licenseStatus;
    private LicenseExpiresDate licenseExpirationDate;
    private DownloadInfo downloadInfo;
    /**
     * Primitive longs, so an unset count reads as 0 rather than null.
     */
    private long licenseRemainingDays;
    private long licenseRemainingSupportDays;
    private String fileName;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDevelopers() {
        return developers;
    }

    public void setDevelopers(String developers) {
        this.developers = developers;
    }

    public String getOrganizationUrl() {
        return organizationUrl;
    }

    public void setOrganizationUrl(String organizationUrl) {
        this.organizationUrl = organizationUrl;
    }

    public String getTermsConditionsUrl() {
        return termsConditionsUrl;
    }

    public void setTermsConditionsUrl(String termsConditionsUrl) {
        this.termsConditionsUrl = termsConditionsUrl;
    }

    public String getHomePageUrl() {
        return homePageUrl;
    }

    public void setHomePageUrl(String homePageUrl) {
        this.homePageUrl = homePageUrl;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSonarVersion() {
        return sonarVersion;
    }

    public void setSonarVersion(String sonarVersion) {
        this.sonarVersion = sonarVersion;
    }

    /**
     * Returns whatever the last setInstalled call stored; nothing in this class derives it from
     * installedVersion.
     */
    public boolean isInstalled() {
        return isInstalled;
    }

    public void setInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    public boolean isSameVersion() {
        return isSameVersion;
    }

    public void setSameVersion(boolean isSameVersion) {
        this.isSameVersion = isSameVersion;
    }

    /**
     * The stored value is returned only when it is non-null and non-empty: null or "" yields "0",
     * and "1.4" yields "1.4". The setter stores what it gets, so the field itself can still be
     * null.
     */
    public String getInstalledVersion() {
        if (this.installedVersion != null && !this.installedVersion.isEmpty())
            return installedVersion;
        else
            return DEFAULT_NEW_PLUGIN_VERSION;
    }

    public void setInstalledVersion(String installedVersion) {
        this.installedVersion = installedVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

	public boolean isUpdateAvailable() {
		return isUpdateAvailable;
	}

	public void setUpdateAvailable(boolean isUpdateAvailable) {
		this.isUpdateAvailable = isUpdateAvailable;
	}

	public String getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	public String getVersionDescription() {
		return versionDescription;
	}

	public void setVersionDescription(String versionDescription) {
		this.versionDescription = versionDescription;
	}

	public boolean isNextVersionCompatible() {
		return isNextVersionCompatible;
	}

	public void setNextVersionCompatible(boolean isNextVersionCompatible) {
		this.isNextVersionCompatible = isNextVersionCompatible;
	}
	
	public boolean isInstallationPending() {
		return isInstallationPending;
	}

	/**
	 * The handler overwrites this rather than merging it, so a plugin that is still listed but
	 * whose jar is gone reads false after the next render.
	 */
	public void setInstallationPending(boolean isInstallationPending) {
		this.isInstallationPending = isInstallationPending;
	}

	public boolean isUninstallationPending() {
		return isUninstallationPending;
	}

	public void setUninstallationPending(boolean isUninstallationPending) {
		this.isUninstallationPending = isUninstallationPending;
	}

	public ZalrolinLicenseStatus getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(ZalrolinLicenseStatus licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	public LicenseExpiresDate getLicenseExpirationDate() {
		return licenseExpirationDate;
	}

	public void setLicenseExpirationDate(LicenseExpiresDate licenseExpirationDate) {
		this.licenseExpirationDate = licenseExpirationDate;
	}

	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

	public void setDownloadInfo(DownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;
	}

	public long getLicenseRemainingDays() {
		return licenseRemainingDays;
	}

	public void setLicenseRemainingDays(long licenseRemainingDays) {
		this.licenseRemainingDays = licenseRemainingDays;
	}

	public long getLicenseRemainingSupportDays() {
		return licenseRemainingSupportDays;
	}

	public void setLicenseRemainingSupportDays(long licenseRemainingSupportDays) {
		this.licenseRemainingSupportDays = licenseRemainingSupportDays;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
