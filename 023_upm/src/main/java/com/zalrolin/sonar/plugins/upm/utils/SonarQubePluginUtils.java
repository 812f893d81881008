/*
 * Installs, backs up, deletes and describes SonarQube plugin jars, and reads plugin license
 * status. installPluginFromUrl downloads a jar into the temp directory and builds a
 * SonarQubePlugin from its manifest. Any installed jar in the plugins folder with the same
 * Plugin-Key is copied to the revert directory and deleted. The new jar is then copied, renamed,
 * into the plugins folder and the temp directory. Every folder path comes from a fresh call to the
 * local system info web service. Copies and deletes run an external bash or cmd.exe process and
 * block on its exit code, and each successful copy of a plugin with a key is recorded in
 * PluginInstallerCache.
 */
package com.zalrolin.sonar.plugins.upm.utils;

import com.zalrolin.license.pojo.LicenseStatusResponse;
import com.zalrolin.sonar.plugins.upm.pojo.LicenseExpiresDate;
import com.zalrolin.sonar.plugins.upm.pojo.SonarQubePlugin;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Users;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.WsClientFactories;

public class SonarQubePluginUtils {

    /**
     * Keys read from the "Settings" object that getSystemSettingsInfo returns.
     */
    public static final String TEMP_FOLDER_PATH_KEY = "sonar.path.temp";
    public static final String HOME_FOLDER_PATH_KEY = "sonar.path.home";
    /**
     * These folder suffixes start and end with a separator, so a file name can be appended
     * directly, e.g. "/opt/sq/temp" + "/zalrolin/".
     */
    public static final String ZALROLIN_TEMP_DIR = File.separator + "zalrolin" + File.separator;
    public static final String REVERT_TEMP_DIR = File.separator + "zalrolin-revert" + File.separator;
    public static final String PLUGINS_PATH = File.separator + "extensions" + File.separator + "plugins" + File.separator;
    /**
     * Main-attribute names read from a plugin jar's manifest by createPluginFromFile.
     */
    public static final String PLUGIN_KEY_ATTRIBUTE = "Plugin-Key";
    public static final String PLUGIN_NAME_ATTRIBUTE = "Plugin-Name";
    public static final String PLUGIN_DESCRIPTION_ATTRIBUTE = "Plugin-Description";
    public static final String PLUGIN_BUILD_DATE_ATTRIBUTE = "Plugin-BuildDate";
    public static final String PLUGIN_VERSION_ATTRIBUTE = "Plugin-Version";
    public static final String PLUGIN_SONAR_VERSION_ATTRIBUTE = "Sonar-Version";
    public static final String PLUGIN_ORGANIZATION_NAME_ATTRIBUTE = "Plugin-Organization";
    public static final String PLUGIN_ORGANIZATION_URL_ATTRIBUTE = "Plugin-OrganizationUrl";
    public static final String PLUGIN_DEVELOPERS_ATTRIBUTE = "Plugin-Developers";
    public static final String PLUGIN_TERMS_AND_CONDITIONS_URL_ATTRIBUTE = "Plugin-TermsConditionsUrl";
    public static final String PLUGIN_HOMEPAGE_URL_ATTRIBUTE = "Plugin-Homepage";
    public static final String PLUGIN_LICENSE_ATTRIBUTE = "Plugin-License";
    public static final String PLUGIN_ARTIFACT_ID_ATTRIBUTE = "ArtifactId";
    /**
     * Update-center property suffixes; global ones follow the plugin key ("foo.name"), per-version
     * ones follow key + "." + version ("foo.1.2.downloadUrl").
     */
    public static final String ORGANIZATION = ".organization";
    public static final String CATEGORY = ".category";
    public static final String DESCRIPTION = ".description";
    public static final String HOMEPAGE_URL = ".homepageUrl";
    public static final String LICENSE = ".license";
    public static final String VERSIONS = ".versions";
    public static final String NAME = ".name";
    public static final String ORGANIZATION_URL = ".organizationUrl";
    public static final String TERMS_AND_CONDITIONS_URL = ".termsConditionsUrl";
    public static final String SONARQUBE_VERSION = ".sqVersions";
    public static final String DOWNLOAD_URL = ".downloadUrl";
    public static final String MAVEN_ARTIFACT_ID = ".mavenArtifactId";
    /**
     * Request parameter that getFileNamePath falls back to when the plugin has no file name.
     */
    public static final String PLUGIN_FILE_NAME_PARAM = "fileName";

    private static final Logger LOG = Loggers.get(SonarQubePluginUtils.class);


    private SonarQubePluginUtils() {

    }

    /**
     * Either finishes all copies or throws; errors are logged and rethrown unchanged. Each step
     * that needs a folder path makes its own system info call.
     */
    public static void installPluginFromUrl(final String url, final Request request) throws IOException, InterruptedException {
        try {
            var pluginUrl = new URL(url);
            // The random UUID name keeps concurrent downloads from overwriting each other in the
            // shared temp folder.
            var tempFile = new File(getTempDir(request)+ File.separator + UUID.randomUUID() + ".jar");
            FileUtils.copyURLToFile(pluginUrl, tempFile);
            var newPlugin = createPluginFromFile(request, tempFile);
            // The plugins folder is listed before the new jar is copied into it, so the download
            // is never compared with itself.
            var installedFiles = getJarFiles(getPluginsPath(request));
            for(var pluginFile: installedFiles) {
                LOG.debug("Checking installed plugin: {}", pluginFile.getName());
                var installedPlugin = createPluginFromFile(request, pluginFile);
                var installedPluginKey = installedPlugin.getKey();
                LOG.debug("Installed plugin version: {}", installedPlugin.getVersion());
                LOG.debug("Installed plugin key: {}", installedPluginKey);
                // Matching uses the manifest key, not the file name, so an installed jar with a
                // different name but the same key is still replaced.
                if(installedPluginKey.equals(newPlugin.getKey())) {
                    LOG.debug("Same plugin detected, delete installed plugin with version ({}) to install new plugin with version ({})",
                            installedPlugin.getVersion(), newPlugin.getVersion());
                    // The old jar is backed up before it is deleted and keeps its own name,
                    // because the three-argument overload passes no rename plugin. The cache entry
                    // made by that copy is for newPlugin, since newPlugin is the object passed.
                    copyPluginToFolder(newPlugin, pluginFile, getRevertTempDir(request));
                    deletePluginCommand(pluginFile);
                    // Set before the final copies below, so the cache entries they add hold the
                    // replaced version.
                    newPlugin.setInstalledVersion(installedPlugin.getVersion());
                }
            }
            // Both copies rename the jar to fileName-or-key + "-" + version + ".jar", so the
            // plugins folder and temp folder hold the same name.
            copyPluginToFolder(newPlugin, tempFile, getPluginsPath(request), newPlugin);
            copyPluginToFolder(newPlugin, tempFile, getTempDir(request), newPlugin);
        } catch (MalformedURLException exception) {
            LOG.error("Error creating zalrolin update center url, reason: {}", exception.getMessage());
            LOG.debug("Error creating zalrolin update center url, reason: {}", exception);
            throw exception;
        } catch (IOException | InterruptedException exception) {
            LOG.error("Error loading jar file, reason: {}", exception.getMessage());
            LOG.debug("Error loading jar file, reason: {}", exception);
            throw exception;
        }
    }

    /**
     * The key + ".versions" property must exist, because its value is split without a null check.
     * The last comma-separated entry is taken as the newest version. Example:
     * "foo.versions=1.0,1.1" makes lastVersion "1.1" and reads "foo.1.1.sqVersions".
     */
    public static SonarQubePlugin createPluginFromProperties(String pluginKey, String sonarQubeVersion, Properties prop) {
        var versions = prop.getProperty(pluginKey + VERSIONS).split(",");
        // This chosen version, not the last one, drives every per-version lookup below: server
        // version, description, download URL and artifact id.
        String pluginVersion = VersionUtils.getPluginCompatibleVersion(pluginKey, versions, sonarQubeVersion, prop);
        var lastSonarVersions = prop.getProperty(pluginKey + "." + versions[versions.length - 1] + SONARQUBE_VERSION);
        // True when VersionUtils.isNewVersion returns false, or the server version is "LATEST", or
        // it equals the newest version's sqVersions string. Both string checks ignore case.
        var isNewPluginVersionAvailable = !VersionUtils.isNewVersion(sonarQubeVersion, lastSonarVersions) || sonarQubeVersion.equalsIgnoreCase("LATEST") || sonarQubeVersion.equalsIgnoreCase(lastSonarVersions);
        var plugin = new SonarQubePlugin();
        plugin.setKey(pluginKey);
        plugin.setName(prop.getProperty(pluginKey + NAME));
        plugin.setDescription(prop.getProperty(pluginKey + DESCRIPTION));
        // Built from update-center data alone, so installed and sameVersion always start false.
        plugin.setInstalled(false);
        plugin.setSameVersion(false);
        plugin.setSonarVersion(prop.getProperty(pluginKey + "." + pluginVersion + SONARQUBE_VERSION));
        plugin.setLicense(prop.getProperty(pluginKey + LICENSE));
        plugin.setHomePageUrl(prop.getProperty(pluginKey + HOMEPAGE_URL));
        plugin.setTermsConditionsUrl(prop.getProperty(pluginKey + TERMS_AND_CONDITIONS_URL));
        plugin.setOrganizationUrl(prop.getProperty(pluginKey + ORGANIZATION_URL));
        plugin.setOrganizationName(prop.getProperty(pluginKey + ORGANIZATION));
        plugin.setCategory(prop.getProperty(pluginKey + CATEGORY));
        plugin.setVersion(pluginVersion);
        plugin.setVersionDescription(prop.getProperty(pluginKey + "." + pluginVersion + DESCRIPTION));
        plugin.setLastVersion(versions[versions.length - 1]);
        plugin.setDownloadUrl(prop.getProperty(pluginKey + "." + pluginVersion + DOWNLOAD_URL));
        plugin.setNextVersionCompatible(isNewPluginVersionAvailable);
        plugin.setFileName(prop.getProperty(pluginKey + "." + pluginVersion + MAVEN_ARTIFACT_ID));
        return plugin;
    }

    /**
     * A missing manifest attribute leaves its field null. When the manifest cannot be read, an
     * empty plugin is returned and no license call is made. Otherwise one web-service call is made
     * per jar.
     */
    public static SonarQubePlugin createPluginFromFile(final Request request, final File file) {
        var manifestAttributes = getManifest(file);
        if (manifestAttributes != null) {
            var attributes = manifestAttributes.getMainAttributes();
            var plugin = new SonarQubePlugin();
            plugin.setKey(attributes.getValue(PLUGIN_KEY_ATTRIBUTE));
            plugin.setName(attributes.getValue(PLUGIN_NAME_ATTRIBUTE));
            plugin.setDescription(attributes.getValue(PLUGIN_DESCRIPTION_ATTRIBUTE));
            plugin.setBuildDate(attributes.getValue(PLUGIN_BUILD_DATE_ATTRIBUTE));
            plugin.setOrganizationName(attributes.getValue(PLUGIN_ORGANIZATION_NAME_ATTRIBUTE));
            plugin.setDevelopers(attributes.getValue(PLUGIN_DEVELOPERS_ATTRIBUTE));
            plugin.setOrganizationUrl(attributes.getValue(PLUGIN_ORGANIZATION_URL_ATTRIBUTE));
            plugin.setTermsConditionsUrl(attributes.getValue(PLUGIN_TERMS_AND_CONDITIONS_URL_ATTRIBUTE));
            plugin.setHomePageUrl(attributes.getValue(PLUGIN_HOMEPAGE_URL_ATTRIBUTE));
            plugin.setLicense(attributes.getValue(PLUGIN_LICENSE_ATTRIBUTE));
            plugin.setVersion(attributes.getValue(PLUGIN_VERSION_ATTRIBUTE));
            plugin.setSonarVersion(attributes.getValue(PLUGIN_SONAR_VERSION_ATTRIBUTE));
            plugin.setFileName(attributes.getValue(PLUGIN_ARTIFACT_ID_ATTRIBUTE));
            // getLicenseStatus catches its own exceptions and returns a response holding only an
            // error message, so these fields may be unset.
            LicenseStatusResponse status = SonarQubePluginUtils.getLicenseStatus(request, plugin.getKey());
            plugin.setLicenseStatus(status.getLicenseStatus());
            plugin.setLicenseRemainingDays(status.getUseRemainingDays());
            plugin.setDownloadInfo(status.getDownloadInfo());
            return plugin;
        }
        return new SonarQubePlugin();
    }

    /**
     * Returns null both on an IOException and when the jar has no manifest. try-with-resources
     * closes the jar in either case.
     */
    private static Manifest getManifest(final File file) {
        Manifest manifest = null;
        try(JarFile jarFile = new JarFile(file)) {
            manifest = jarFile.getManifest();
        } catch (IOException exception) {
            LOG.error("Error getting jar manifest, reason: {}", exception.getMessage());
            LOG.debug("Error getting jar manifest, reason: {}", exception);
        }
        return manifest;
    }

    /**
     * Returns true or throws; it never returns false. The IOException thrown for a nonzero exit is
     * caught by the generic branch and wrapped again. InterruptedException is rethrown as-is.
     */
    public static boolean deletePluginCommand(final File file) throws IOException, InterruptedException {
        try {
            ProcessBuilder pb = getProcessBuilderWithDeleteCommand(file);
            Process p = pb.start();
            int resultCode = p.waitFor();
            if (resultCode != 0) {
                LOG.error("Error executing delete command");
                throw new IOException("Error deleting plugin ("+file.getName()+")");
            } else {
                LOG.debug("Plugin deleted successfully!");
                return true;
            }
        } catch (InterruptedException exception) {
            LOG.error("Error trying to delete plugin ({})", file.getAbsolutePath());
            throw exception;
        } catch (Exception exception) {
            LOG.error("Error trying to delete plugin ({})", file.getAbsolutePath());
            throw new IOException(exception);
        }
    }

    /**
     * When UPMSystemUtils reports neither Unix nor Windows, the command list stays empty.
     * ProcessBuilder.start then throws IndexOutOfBoundsException, which the callers' generic catch
     * wraps in an IOException.
     */
    public static ProcessBuilder getProcessBuilderWithDeleteCommand(File file) {
        ProcessBuilder pb = new ProcessBuilder();
        if (UPMSystemUtils.isUnix()) {
            // the path is passed as a single argument, never parsed by a shell
            pb.command("rm", "-rf", file.getAbsolutePath());
        } else if (UPMSystemUtils.isWindows()) {
            String commandString = "del /f " + file.getAbsolutePath();
            pb.command("cmd.exe", "/c", commandString);
        }
        return pb;
    }

    /**
     * With no rename plugin, the file keeps its own name in the destination.
     */
    public static void copyPluginToFolder(final SonarQubePlugin plugin, final File file, final String destination) throws IOException, InterruptedException {
        copyPluginToFolder(plugin, file, destination, null);
    }

    /**
     * Returns true or throws; a nonzero exit, a launch failure or an interrupt all end in an
     * exception. The cache records the plugin argument, not renamePlugin.
     */
    public static boolean copyPluginToFolder(final SonarQubePlugin plugin, final File file, final String destination, SonarQubePlugin renamePlugin) throws IOException, InterruptedException {
        try {
            ProcessBuilder pb = getProcessBuilderWithCopyCommand(file, destination, renamePlugin);
            Process p = pb.start();
            int resultCode = p.waitFor();
            if (resultCode != 0) {
                LOG.error("An error occurred when trying to copy plugin, ({})", plugin.getName());
                throw new IOException("Error copying plugin ("+plugin.getName()+")");
            } else {
                LOG.debug("Plugin copied successfully!");
                // A plugin built from an unreadable manifest has no key, so it is skipped here and
                // never cached.
                if(plugin.getKey() != null) {
                    PluginInstallerCache.addPluginInstalled(plugin);
                }
                return true;
            }
        } catch (InterruptedException exception) {
            LOG.error("Error trying to copy plugin ({})", plugin.getName());
            throw exception;
        } catch (Exception exception) {
            LOG.error("Error trying to copy plugin ({})", plugin.getName());
            throw new IOException(exception);
        }
    }

    /**
     * The target is destination alone, or destination + separator + (fileName, else key) + "-" +
     * version + ".jar". Example: "/tmp/x", "foo", "1.2" gives "/tmp/x/foo-1.2.jar". Whether the
     * folder exists is checked when the command is built, not when it runs.
     */
    public static ProcessBuilder getProcessBuilderWithCopyCommand(final File file, String destination, SonarQubePlugin plugin) {
        ProcessBuilder pb = new ProcessBuilder();
        if (UPMSystemUtils.isUnix()) {
            // paths go in as positional parameters ($1..$3) instead of being spliced into the script
            var copyCommand = new StringBuilder();
            if (!Files.exists(Paths.get(destination))) {
                // With &&, cp runs only if mkdir succeeds.
                copyCommand.append("mkdir -p \"$1\" && ");
            }
            copyCommand.append("cp \"$2\" \"$3\"");
            var target = new StringBuilder(destination);
            if (plugin != null) {
                var renameTo = plugin.getFileName() == null ? plugin.getKey() : plugin.getFileName();
                target.append(File.separator).append(renameTo).append("-").append(plugin.getVersion()).append(".jar");
            }
            // After the script, the first "bash" becomes $0, and destination, source and target
            // fill $1, $2 and $3.
            pb.command("bash", "-c", copyCommand.toString(), "bash", destination, file.getAbsolutePath(), target.toString());
        } else if (UPMSystemUtils.isWindows()) {
            StringBuilder copyCommand = new StringBuilder();
            // xcopy is used when the destination folder does not exist yet, and copy when it does.
            if (!Files.exists(Paths.get(destination))) {
                copyCommand.append("xcopy ").append(file.getAbsolutePath()).append(" ").append(destination);
            } else {
                copyCommand.append("copy ").append(file.getAbsolutePath()).append(" ").append(destination);
            }
            if (plugin != null) {
                var renameTo = plugin.getFileName() == null ? plugin.getKey() : plugin.getFileName();
                copyCommand.append(File.separator).append(renameTo).append("-").append(plugin.getVersion()).append(".jar*");
            }
            pb.command("cmd.exe", "/c", copyCommand.toString());
        }
        return pb;
    }

    /**
     * Each call runs a new system info request, so getPluginsPath, getTempDir and getRevertTempDir
     * each cost one call.
     */
    public static String getHomeDir(final Request request) {
        JsonObject json = getSystemSettingsInfo(request);
        return json.get(HOME_FOLDER_PATH_KEY).getAsString();
    }

    public static String getTempDir(final Request request) {
        JsonObject json = getSystemSettingsInfo(request);
        return json.get(TEMP_FOLDER_PATH_KEY).getAsString() + ZALROLIN_TEMP_DIR;
    }

    public static String getRevertTempDir(final Request request) {
        JsonObject json = getSystemSettingsInfo(request);
        return json.get(TEMP_FOLDER_PATH_KEY).getAsString() + REVERT_TEMP_DIR;
    }

    public static String getPluginsPath(final Request request) {
        return getHomeDir(request) + PLUGINS_PATH;
    }

    /**
     * Calls the system info web service through the request's local connector, parses the JSON
     * with Gson and returns only its "Settings" member.
     */
    private static JsonObject getSystemSettingsInfo(final Request request) {
        var info = WsClientFactories.getLocal().newClient(request.localConnector()).system().info();
        var infoJson = new Gson().fromJson(info, JsonObject.class);
        return infoJson.getAsJsonObject("Settings");
    }

    /**
     * Lists only the top level of dir and matches ".jar" case-sensitively. A missing or unreadable
     * folder gives an empty list, and the list order is whatever File.listFiles returns. The list
     * from Arrays.asList is fixed-size, so callers cannot add to it.
     */
    public static List<File> getJarFiles(String dir) {
        var dirFile = new File(dir);
        if (dirFile.listFiles() != null) {
            // The two-argument lambda makes this a FilenameFilter, which gets the parent folder
            // and the entry name.
            File[] files = dirFile.listFiles((File pathname, String name) -> name.endsWith(".jar"));
            if (files != null) {
                return Arrays.asList(files);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Returns sonar.web.context without its trailing slashes, or "" when the key is unset.
     * Example: "/sonar//" gives "/sonar", and "/" gives "".
     */
    public static String getPublicRootUrl(final Configuration config) {
        var baseUrl = new StringBuilder();
        var key = "sonar.web.context";
        if (config.hasKey(key)) {
            var value = config.get(key);
            String url = value.orElse("");
            baseUrl.append(url.replaceFirst("(\\/+)$",""));
        }
        if (baseUrl.toString().endsWith("/")) {
            baseUrl.setLength(baseUrl.length() - 1);
        }
        return baseUrl.toString();
    }

    /**
     * Callers always get a non-null response; a null reply is replaced by an empty default one.
     */
    public static Users.CurrentWsResponse getCurrentUser(final Request request) {
        Users.CurrentWsResponse currentWsResponse = WsClientFactories.getLocal().newClient(request.localConnector()).users().current();
        if (currentWsResponse == null) {
            LOG.error("Error getting current user, returning empty response");
            return Users.CurrentWsResponse.newBuilder().build();
        } else {
            return currentWsResponse;
        }
    }

    /**
     * Calls the plugin's own endpoint, e.g. key "foo" gives "api/foo/license/status". Any
     * exception is caught and turned into a response holding only an error message, so callers
     * never see an exception from here.
     */
    public static LicenseStatusResponse getLicenseStatus(final Request request, final String pluginKey) {

        try {
            var getRequest = new GetRequest("api/" + pluginKey + "/license/status");
            var wsResponse = WsClientFactories.getLocal().newClient(request.localConnector()).wsConnector().call(getRequest);
            var jsonResponse = wsResponse.content();
            return new Gson().fromJson(jsonResponse, LicenseStatusResponse.class);
        } catch (Exception e) {
            LOG.error("Error getting license status for plugin ({}), reason -> ", pluginKey, e.getMessage());
            LOG.debug("Error getting license status for plugin ({})", pluginKey, e);
            var response = new LicenseStatusResponse();
            response.setErrorMessage("Error getting license status, reason: " +  e.getMessage());
            var jsonResponse = new Gson().toJson(response);
            return new Gson().fromJson(jsonResponse, LicenseStatusResponse.class);
        }
    }

    /**
     * Splits date into day of month, full month name in the given locale, and year, using the
     * default time zone.
     */
    public static LicenseExpiresDate getEvalExpiresDate(final Date date, final Locale locale) {
        var expires = new LicenseExpiresDate();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        expires.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        expires.setMonth(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
        expires.setYear(calendar.get(Calendar.YEAR));
        return expires;
    }

    /**
     * Adds days to the current date in the default time zone, so months and years roll over.
     * Example: 3 days from January 30 gives day 2, February. Negative days go back in time.
     */
    public static LicenseExpiresDate getExpiresDate(final int days, final Locale locale) {
        var expires = new LicenseExpiresDate();
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, days);
        expires.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        expires.setMonth(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
        expires.setYear(calendar.get(Calendar.YEAR));
        return expires;
    }

    /**
     * The path is built from the first of these that applies: the plugin's file name plus
     * "-version.jar", the request's fileName parameter used as given, or key + "-" + version +
     * ".jar". Example: "/tmp/x", "foo", "1.2" gives "/tmp/x/foo-1.2.jar".
     */
    public static String getFileNamePath(String extractPath, Request request, SonarQubePlugin sonarQubePlugin) {
        if (sonarQubePlugin.getFileName() != null) {
            return extractPath + File.separator + sonarQubePlugin.getFileName() + "-" + sonarQubePlugin.getVersion() + ".jar";
        } else {
            if(request.hasParam(SonarQubePluginUtils.PLUGIN_FILE_NAME_PARAM)) {
                // Parameter values are held as String arrays; only the first value is used.
                String[] params = (String[])request.getParams().get(SonarQubePluginUtils.PLUGIN_FILE_NAME_PARAM);
                // Only a bare file name is accepted, so the result stays directly inside
                // extractPath.
                if (!isPlainFileName(params[0])) {
                    throw new IllegalArgumentException("Invalid plugin file name (" + params[0] + ")");
                }
                return extractPath + File.separator + params[0];
            } else {
                return extractPath + File.separator + sonarQubePlugin.getKey() + "-" + sonarQubePlugin.getVersion() + ".jar";
            }
        }
    }

    /**
     * Accepts exactly one relative name segment other than "." or "..". Examples: "a/b.jar" has
     * two segments, "/x.jar" has a root, and ".." is rejected. An InvalidPathException from
     * Paths.get is not caught here.
     */
    private static boolean isPlainFileName(final String name) {
        if (name == null) {
            return false;
        }
        var path = Paths.get(name);
        var fileName = path.getFileName();
        return path.getRoot() == null && path.getNameCount() == 1 && fileName != null
                && !"..".equals(fileName.toString()) && !".".equals(fileName.toString());
    }

}
