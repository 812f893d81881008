package com.zalrolin.sonar.plugins.upm.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class VersionUtils {
    private static final Logger LOG = Loggers.get(VersionUtils.class);

    //Private constructor to not instantiate the class
    private VersionUtils(){}

    /**
     * Check if there is a new version comparing with the one installed by the user
     * Missing trailing numbers are compared as 0
     * @param installedVersion Installed version plugins
     * @param newVersion New version from config file
     * @return true if have new version, otherwise false
     */
    public static boolean isNewVersion(final String installedVersion, final String newVersion) {
        LOG.debug("Checking version with installed version ({}) and new version ({})", installedVersion, newVersion);
        // Only an empty installed version with a non-empty new one counts as new here. A null for
        // either throws NullPointerException, because this check sits outside the try.
        if (installedVersion.isEmpty() && !newVersion.isEmpty()) {
            LOG.debug("New plugin detected, not previous version...");
            return true;
        }
        try {
            // Everything but digits and dots is dropped, so "1.2-SNAPSHOT" compares as "1.2". An
            // empty segment, such as from "1..2", fails parseInt and ends in the catch, which
            // returns false.
            String[] arrInstalledVersion = installedVersion.replaceAll("[^\\d.]", "").split("\\.");
            String[] arrNewVersion = newVersion.replaceAll("[^\\d.]", "").split("\\.");
            int maxVersion = Math.max(arrInstalledVersion.length, arrNewVersion.length);
            //Checking version by number
            for (int i = 0; i < maxVersion; i++) {
                // Missing trailing parts count as 0: "1.2" against "1.2.1" compares 1 with 1, 2
                // with 2, then 0 with 1, and returns true.
                Integer installedVersionNumber = i < arrInstalledVersion.length ? Integer.parseInt(arrInstalledVersion[i]) : 0;
                Integer newVersionNumber = i < arrNewVersion.length ? Integer.parseInt(arrNewVersion[i]) : 0;
                // Major version
                if (i == 0 && installedVersionNumber.compareTo(newVersionNumber) > 0) {
                    return false;
                }
                // Minor version
                if (i == 1 && installedVersionNumber.compareTo(newVersionNumber) > 0) {
                    return false;
                }
                // Patch number and later parts
                if (i >= 2 && installedVersionNumber.compareTo(newVersionNumber) > 0) {
                    return false;
                }
                // Equal parts move on to the next index, so fully equal versions return false.
                if (installedVersionNumber.compareTo(newVersionNumber) < 0) {
                    LOG.debug("New version detected!");
                    return true;
                }
            }
        } catch (Exception e) {
            LOG.error("Error checking version, throw exception ({}) in line ({}) with reason ({})", e.getClass().getName(), ExceptionUtils.getThrownLine(e, VersionUtils.class.getName()), e.getMessage());
            LOG.debug("Error checking version, throw exception ({}) in line ({})", e.getClass().getName(), ExceptionUtils.getThrownLine(e, VersionUtils.class.getName()), e);
        }

        LOG.debug("New version NOT detected!");
        return false;
    }

    /**
     * Get plugin compatible version
     * @param fileConfigKey Prefix of the properties keys
     * @param pluginKeys All plugins supported
     * @param sonarVersion Sonar version to validate
     * @param properties properties compatible to read
     * @return string with compatible version
     */
    public static String getPluginCompatibleVersion(String fileConfigKey, String[] pluginKeys, String sonarVersion, Properties properties) {
        List<String> compatibleVersions = new ArrayList<>();
        for (String pluginKey : pluginKeys) {
            // Brackets are stripped and entries are not trimmed, so "[9.9,LATEST]" gives "9.9" and
            // "LATEST". A missing key yields one empty entry, which is skipped.
            String[] sqVersions = properties.getProperty(fileConfigKey + "." + pluginKey + ".sqVersions", "").replaceAll("[\\[\\]]", "").split(",");
            if (sqVersions.length > 0 && !sqVersions[0].isEmpty()) {
                for (String sqVersion : sqVersions) {
                    if (sqVersion.equals(sonarVersion) || sqVersion.equals("LATEST")) {
                        compatibleVersions.add(pluginKey);
                    }
                }
            }
        }
        if (!compatibleVersions.isEmpty()) {
            // Keys sort by version number, so "1.10" comes after "1.9". A key matching both its
            // version and LATEST is added twice, which does not change the last element.
            compatibleVersions.sort((a, b) -> isNewVersion(a, b) ? -1 : (isNewVersion(b, a) ? 1 : 0));
            return compatibleVersions.get(compatibleVersions.size() -1);
        }
        return "";
    }
}
