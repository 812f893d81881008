/*
 * Renders the vendor plugins card. It loads the remote update-center list and keeps only entries
 * of one organization. It then merges in install, license and update data from the
 * installed-plugins cache, and pending-state flags from the jar files waiting in the temporary
 * directory. Finally it merges a classpath Velocity template into the response. The filtered
 * entries are also put into the shared PluginInstallerCache. A self-update of this manager itself
 * is exposed to the template through separate context keys.
 */
package com.zalrolin.sonar.plugins.upm.handlers;

import com.zalrolin.license.pojo.ZalrolinLicenseStatus;
import com.zalrolin.sonar.plugins.upm.loaders.UpdateCenterLoader;
import com.zalrolin.sonar.plugins.upm.pojo.SonarQubePlugin;
import com.zalrolin.sonar.plugins.upm.properties.UPMProperties;
import com.zalrolin.sonar.plugins.upm.utils.MessageUtils;
import com.zalrolin.sonar.plugins.upm.utils.PluginInstallerCache;
import com.zalrolin.sonar.plugins.upm.utils.SVGUtils;
import com.zalrolin.sonar.plugins.upm.utils.SonarQubePluginUtils;
import com.zalrolin.sonar.plugins.upm.utils.TemplateUtils;
import com.zalrolin.sonar.plugins.upm.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.config.Configuration;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class UPMRenderZalrolinPluginsHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(UPMRenderZalrolinPluginsHandler.class);

    /**
     * Status set when the card cannot be rendered.
     */
    private static final int ERROR_CODE = 600;
    private final Server server;
    private final Configuration settings;

    /**
     * Default update-center address, also used as the default of the property registered by the
     * plugin class.
     */
    public static final String ZALROLIN_URL = "https://www.vendor.example/update-center.properties";
    private static final String ENCODING_UTF8 = "UTF-8";

    private static final String TEMPLATE_PATH = "/static/templates/zalrolin-plugins-card.vm";
    /**
     * Key of this manager itself. An installed entry with this key that has a newer catalogue
     * version fills the self-update fields below.
     */
    private static final String PLUGIN_KEY = "zalrolinUniversalPluginManager";
    /**
     * Only catalogue entries whose organization name equals this exact, case-sensitive value are
     * shown.
     */
    private static final String ZALROLIN_ORGANIZATION_NAME = "zalrolin";

    public UPMRenderZalrolinPluginsHandler(Server server, Configuration settings) {
        this.server = server;
        this.settings = settings;
    }

    @Override
    public void handle(Request request, Response response) {
        LOG.debug("Requesting Vendor Plugins Section ...");

        try {
            Locale locale = TemplateUtils.getUserLocaleFromRequest(request);
            String baseUrl = SonarQubePluginUtils.getPublicRootUrl(settings);

            // A new engine is built and initialized on each request, configured to load templates
            // from the classpath, so TEMPLATE_PATH is resolved there.
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.setProperty("resource.loader", "classpath");
            velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            velocityEngine.init();
            Template template = velocityEngine.getTemplate(TEMPLATE_PATH, ENCODING_UTF8);

            VelocityContext context = new VelocityContext();

            template.setEncoding(ENCODING_UTF8);
            context.put("messages", new MessageUtils(locale));
            context.put("baseUrl", baseUrl);
            context.put("pluginKey", PLUGIN_KEY);

            context.put("svgUtils", new SVGUtils());

            // Jar files waiting in the temporary directory are the pending changes. They are
            // indexed by plugin key, so if two pending jars share a key, only the last one read is
            // kept.
            List<File> pendingInstallationFiles = SonarQubePluginUtils.getJarFiles(SonarQubePluginUtils.getTempDir(request));
            Map<String, SonarQubePlugin> fileMap = new HashMap<>();
            pendingInstallationFiles.forEach(pendingInstallationFile -> {
                SonarQubePlugin currentFileFromPlugin = SonarQubePluginUtils.createPluginFromFile(request, pendingInstallationFile);
                fileMap.put(currentFileFromPlugin.getKey(), currentFileFromPlugin);
            });

            // The configured update-center address wins; ZALROLIN_URL is used only when the
            // property is unset. The server version is passed along to the loader.
            Map<String, SonarQubePlugin> availableZalrolinPluginsMap = UpdateCenterLoader.loadPlugins(settings.get(UPMProperties.UPDATE_CENTER_URL_KEY).orElse(ZALROLIN_URL), server.getVersion());

            // The loader can return a pseudo entry keyed "timeout". It is removed so it is never
            // filtered or shown as a plugin, and the template gets a timeout flag instead.
            if (availableZalrolinPluginsMap.containsKey("timeout")) {
                availableZalrolinPluginsMap.remove("timeout");
                context.put("timeout", true);
            }

            // Entries with no organization name are dropped too. The null check comes first so
            // equals is never called on null.
            availableZalrolinPluginsMap.entrySet().removeIf(entry -> entry.getValue().getOrganizationName() == null || !entry.getValue().getOrganizationName().equals(ZALROLIN_ORGANIZATION_NAME));

            // The filtered entries are added to the shared cache without clearing it first, so
            // entries from earlier requests stay in it.
            PluginInstallerCache.getZalrolinPluginsMap().putAll(availableZalrolinPluginsMap);

            Map<String, SonarQubePlugin> installedPluginsMap = PluginInstallerCache.getSonarQubeInstalledPluginsMap();

            // For each installed plugin that also appears in the catalogue, the catalogue entry
            // takes on the installed state, license data and download info, and gets an update
            // flag from comparing the installed version with the catalogue version.
            installedPluginsMap.forEach((key, value) -> {
                installedPluginsMap.put(key, value);

                if (availableZalrolinPluginsMap.containsKey(key)) {

                    SonarQubePlugin availablePlugin = availableZalrolinPluginsMap.get(key);

                    availablePlugin.setInstalled(true);
                    availablePlugin.setUpdateAvailable(VersionUtils.isNewVersion(installedPluginsMap.get(key).getVersion(), availablePlugin.getVersion()));
                    availablePlugin.setLicenseStatus(value.getLicenseStatus());
                    availablePlugin.setLicenseRemainingDays(value.getLicenseRemainingDays());
                    availablePlugin.setLicenseRemainingSupportDays(value.getLicenseRemainingSupportDays());
                    availablePlugin.setDownloadInfo(value.getDownloadInfo());

                    // Evaluation and expired-evaluation licenses show a date built from the
                    // license end date in the download info. Every other status derives the date
                    // from the remaining days, cast to int.
                    if (ZalrolinLicenseStatus.EVALUATION.equals(availablePlugin.getLicenseStatus()) ||
                            ZalrolinLicenseStatus.EVALUATION_EXPIRED.equals(availablePlugin.getLicenseStatus())) {
                        availablePlugin.setLicenseExpirationDate(SonarQubePluginUtils.getEvalExpiresDate(availablePlugin.getDownloadInfo().getLicenseEndDate(), locale));
                    } else {
                        availablePlugin.setLicenseExpirationDate(SonarQubePluginUtils.getExpiresDate((int) value.getLicenseRemainingDays(), locale));
                    }

                    // This must come after the isNewVersion call above, which needs the catalogue
                    // version still in place. Afterwards the card shows the installed version.
                    availablePlugin.setVersion(installedPluginsMap.get(key).getVersion());

                    // When this manager has a newer version available, the template gets its
                    // download address and latest version for a self-update prompt.
                    if (availablePlugin.getKey().equals(PLUGIN_KEY) && availablePlugin.isUpdateAvailable()) {
                        context.put("updatePluginAvailable", true);
                        context.put("updatePluginUrl", availablePlugin.getDownloadUrl());
                        context.put("updatePluginVersion", availablePlugin.getLastVersion());
                    }
                }
            });

            // Every key here is pending. A pending jar whose key is not in the installed map marks
            // the entry as uninstallation pending; one whose key is installed marks it as
            // installation pending. The uninstall handler leaves a copy in the temporary directory
            // and removes the key from the installed cache, which is how an uninstalled plugin
            // reaches the first case.
            fileMap.forEach((key, value) -> {
                if(availableZalrolinPluginsMap.containsKey(key)) {

                    SonarQubePlugin availablePlugin = availableZalrolinPluginsMap.get(key);
                    availablePlugin.setUninstallationPending(!installedPluginsMap.containsKey(key) && fileMap.containsKey(key));
                    availablePlugin.setInstallationPending(fileMap.containsKey(key) && installedPluginsMap.containsKey(key));
                }
            });

            // With an empty catalogue the key is left unset, so the template can tell there is
            // nothing to list.
            if (!availableZalrolinPluginsMap.isEmpty()) {
                context.put("zalrolinPlugins", availableZalrolinPluginsMap);
            }

            StringWriter writer = new StringWriter();
            template.merge(context, writer);

            OutputStream outputStream = response.stream().output();
            // The whole card is built in memory before writing, so a template merge error is
            // raised before any bytes reach the response.
            outputStream.write(writer.toString().getBytes(ENCODING_UTF8));
        } catch (IOException e) {

            LOG.error("Couldn't read the html: {}", e.getMessage());
            LOG.debug("Couldn't read the html: ", e);
            // Only IOException is caught; other exceptions from loading or merging propagate to
            // the caller.
            response.stream().setStatus(ERROR_CODE);
        }

        LOG.debug("Vendor Plugins Section rendered");
    }
}
