/*
 * Renders the install page HTML from a classpath Velocity template. The page gets messages in the
 * user's locale, the public base URL and state from PluginInstallerCache. On each render, every
 * jar in the plugins folder is read into a SonarQubePlugin, which also makes one license call per
 * jar, and the results are merged into the cache's installed-plugins map. Optional context keys
 * are added only when their value is present or non-empty, so the template can test whether they
 * are defined.
 */
package com.zalrolin.sonar.plugins.upm.utils;

import com.zalrolin.sonar.plugins.upm.pojo.SonarQubePlugin;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class TemplateUtils {

    private static final Logger LOG = Loggers.get(TemplateUtils.class);


    private TemplateUtils() {

    }

    /**
     * Creates and initialises a new Velocity engine on every call. Rendering needs the request
     * both for locale and for the system info and license web-service calls.
     */
    public static String renderTemplate(Request request, Configuration config) {
        var messagesUtils = getUserLocaleFromRequest(request);
        var baseUrl = SonarQubePluginUtils.getPublicRootUrl(config);
        var velocityEngine = new VelocityEngine();
        // The classpath loader makes the template path below resolve inside the plugin jar, not on
        // disk.
        velocityEngine.setProperty("resource.loader", "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocityEngine.init();
        var template = velocityEngine.getTemplate("/static/templates/install-render.vm", "UTF-8");
        var context = new VelocityContext();
        template.setEncoding("UTF-8");
        context.put("messages", new MessageUtils(messagesUtils));
        context.put("baseUrl", baseUrl);
        context.put("pluginKey", "zalrolinUniversalPluginManager");
        if(PluginInstallerCache.size() > 0) {
            context.put("installedPluginSize", PluginInstallerCache.size());
        }
        List<File> pluginsList = SonarQubePluginUtils.getJarFiles(SonarQubePluginUtils.getPluginsPath(request));
        Map<String, SonarQubePlugin> sonarqubeInstalledPluginsMap = new HashMap<>();
        pluginsList.forEach((File f) -> {
            var p = SonarQubePluginUtils.createPluginFromFile(request, f);
            // Jars are keyed by manifest key, so when two jars share a key, the one listed last
            // wins.
            sonarqubeInstalledPluginsMap.put(p.getKey(), p);
            if("zalrolinUniversalPluginManager".equals(p.getKey())) {
                context.put("pluginVersion", p.getVersion());
            }
        });
        // putAll overwrites cached entries with the same key but keeps entries for jars that are
        // no longer present.
        PluginInstallerCache.getSonarQubeInstalledPluginsMap().putAll(sonarqubeInstalledPluginsMap);
        Map<String, SonarQubePlugin> installedPluginsMap = PluginInstallerCache.getNewestVersionPluginMap();
        if(!installedPluginsMap.isEmpty()) {
            context.put("newPluginInstalledMap", installedPluginsMap);
        }
        Map<String, SonarQubePlugin> userRemovedPluginsMap = PluginInstallerCache.getOldestVersionPluginMap();
        if(!userRemovedPluginsMap.isEmpty()) {
            context.put("oldPluginInstalledMap", userRemovedPluginsMap);
        }
        if(!PluginInstallerCache.getUninstalledPluginsMap().isEmpty()) {
            context.put("uninstalledPluginSize", PluginInstallerCache.getUninstalledPluginsMap().size());
        }
        var writer = new StringWriter();
        template.merge(context, writer);
        return writer.toString();
    }

    /**
     * Keeps only the language of the first parsed range, cut to at most two letters. Example:
     * "fr-CA,en;q=0.8" gives "fr", and "deu" gives "de". A missing header, an unparsable header or
     * "*" leaves the JVM default locale.
     */
    public static Locale getUserLocaleFromRequest(Request request) {
        var defaultLocale = Locale.getDefault();
        var requestLocale = request.header("Accept-Language");
        if (requestLocale.isPresent()) {
            LOG.debug("Accept-Language header: " + requestLocale);
            List<Locale.LanguageRange> languageRanges;
            try {
                languageRanges = Locale.LanguageRange.parse(requestLocale.get());
            } catch (IllegalArgumentException e) {
                LOG.debug("Unable to parse Accept-Language header: " + e.getMessage());
                languageRanges = List.of();
            }
            if (!languageRanges.isEmpty()) {
                var languageRange = languageRanges.get(0);
                LOG.debug("Locale Language Range: " + languageRange.getRange());
                var primaryLanguage = languageRange.getRange().split("-")[0];
                if (!"*".equals(primaryLanguage)) {
                    defaultLocale = new Locale(primaryLanguage.substring(0, Math.min(2, primaryLanguage.length())));
                }
            }
        }
        LOG.debug("User locale language:  " + defaultLocale.getLanguage());
        LOG.debug("User locale country:  " + defaultLocale.getCountry());
        LOG.debug("User display language: " + defaultLocale.getDisplayLanguage());
        return defaultLocale;
    }

}
