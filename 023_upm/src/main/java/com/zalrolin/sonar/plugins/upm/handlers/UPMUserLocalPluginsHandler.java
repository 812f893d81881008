package com.zalrolin.sonar.plugins.upm.handlers;

import com.zalrolin.sonar.plugins.upm.loaders.UpdateCenterLoader;
import com.zalrolin.sonar.plugins.upm.pojo.SonarQubePlugin;
import com.zalrolin.sonar.plugins.upm.properties.UPMProperties;
import com.zalrolin.sonar.plugins.upm.utils.MessageUtils;
import com.zalrolin.sonar.plugins.upm.utils.PluginInstallerCache;
import com.zalrolin.sonar.plugins.upm.utils.SonarQubePluginUtils;
import com.zalrolin.sonar.plugins.upm.utils.TemplateUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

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

/**
 * Renders the user-local plugins card: installed plugins that are neither in the public update
 * center nor published by zalrolin or SonarSource, together with their pending install and
 * uninstall flags.
 */
public class UPMUserLocalPluginsHandler implements RequestHandler {

	private static final Logger LOG = Loggers.get(UPMUserLocalPluginsHandler.class);
	
	/**
	 * Status set on the response when reading or writing the template fails with an IOException.
	 */
	private static final int ERROR_CODE = 600;

	private final Server server;
	private final Configuration settings;
	
	private static final String ENCODING_UTF8 = "UTF-8";
	private static final String TEMPLATE_PATH = "/static/templates/user-local-plugins-card.vm";
	private static final String PLUGIN_KEY = "zalrolinUniversalPluginManager";
	private static final String ZALROLIN_ORGANIZATION_NAME = "zalrolin";
	private static final String SONARSOURCE_ORGANIZATION_NAME = "SonarSource";
	
	public static final String SONARQUBE_MARKETPLACE_URL = "http://update.sonarsource.org/update-center.properties";

	public UPMUserLocalPluginsHandler(Server server, Configuration settings) {
		this.server = server;
		this.settings = settings;
	}

	@Override
	public void handle(Request request, Response response) {
		// Requesting content
		LOG.debug("Requesting User Local Plugins Section ...");
		
		try {
			Locale locale = TemplateUtils.getUserLocaleFromRequest(request);
			String baseUrl = SonarQubePluginUtils.getPublicRootUrl(settings);
			// A new engine is built for each request and set to load templates from the classpath,
			// so TEMPLATE_PATH is looked up there, not on disk.
			VelocityEngine velocityEngine = new VelocityEngine();
		    velocityEngine.setProperty("resource.loader", "classpath");
		    velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		    velocityEngine.init();
		    
		    Template template = velocityEngine.getTemplate(TEMPLATE_PATH, ENCODING_UTF8);
		    VelocityContext velocityContext = new VelocityContext();
		    template.setEncoding(ENCODING_UTF8);
		    
		    velocityContext.put("messages", new MessageUtils(locale));
		    velocityContext.put("baseUrl", baseUrl);
		    velocityContext.put("pluginKey", PLUGIN_KEY);
		    
			List<File> jarFiles = SonarQubePluginUtils.getJarFiles(SonarQubePluginUtils.getTempDir(request));
			Map<String, SonarQubePlugin> jarPluginsByKey = new HashMap<>();
		    
		    // Jars that share a plugin key collapse to one entry, and the jar read last wins.
		    jarFiles.forEach(file ->{
				SonarQubePlugin sonarQubePlugin = SonarQubePluginUtils.createPluginFromFile(request, file);
				jarPluginsByKey.put(sonarQubePlugin.getKey(), sonarQubePlugin);
			});
		    
		    // Getting installed plugins
		    ConcurrentMap<String, SonarQubePlugin> installedPlugins =  PluginInstallerCache.getSonarQubeInstalledPluginsMap();
		    
		    // Loading Public Plugins for comparison
		    Map<String, SonarQubePlugin> marketplacePluginsByKey = UpdateCenterLoader.loadPlugins(settings.get(UPMProperties.SONARQUBE_UPDATE_CENTER_URL_KEY).orElse(SONARQUBE_MARKETPLACE_URL), server.getVersion());
		    // Shallow copy, so the removals below leave the cached map untouched. The plugin
		    // objects are shared, so the flags set later also land in the cached instances. An
		    // entry is kept only when its key is absent from the update center and its
		    // organization is null, or is neither "zalrolin" (exact case) nor "SonarSource" (any
		    // case).
		    Map<String, SonarQubePlugin> userLocalPlugins = new HashMap<>(installedPlugins);
		    
		    // Check if there is timeout connection error
		    if(marketplacePluginsByKey.containsKey(UpdateCenterLoader.TIMEOUT_PARAM)) {
		    	// A TIMEOUT_PARAM key is a marker, not a plugin. It is dropped from the update
		    	// center plugins and passed to the template as a flag.
		    	marketplacePluginsByKey.remove(UpdateCenterLoader.TIMEOUT_PARAM);
		    	velocityContext.put(UpdateCenterLoader.TIMEOUT_PARAM, true);
		    }
		    
		    // Remove Public Plugins from User Local Plugins
		    userLocalPlugins.entrySet().removeIf(entry -> 
		    marketplacePluginsByKey.containsKey(entry.getKey()) || 
			(entry.getValue().getOrganizationName() != null && (
					entry.getValue().getOrganizationName().equals(ZALROLIN_ORGANIZATION_NAME) || 
					entry.getValue().getOrganizationName().equalsIgnoreCase(SONARSOURCE_ORGANIZATION_NAME)))
		    );
		    
		    // Checking UPM plugins status
		    userLocalPlugins.forEach((key, upmPlugin) -> {
		    	upmPlugin.setUninstallationPending(PluginInstallerCache.getUninstalledPluginsMap().containsKey(key));
				// Installation is pending only when the key is both among the jars in the temp
				// directory and among the installed plugins.
				upmPlugin.setInstallationPending(jarPluginsByKey.containsKey(key) && installedPlugins.containsKey(key));
		    });
		    
		    // Caching User Local Plugins
			PluginInstallerCache.getUserLocalPluginsMap().putAll(userLocalPlugins);
		    
			// Check if there are plugins to be displayed
		    if (!userLocalPlugins.isEmpty()) {
		    	// Left unset when there are no plugins, so the template sees no variable rather
		    	// than an empty map.
		    	velocityContext.put("userLocalPlugins", userLocalPlugins);
		    } 
		    
			StringWriter writer = new StringWriter();
			template.merge(velocityContext, writer);
			response.stream().output().write(writer.toString().getBytes(ENCODING_UTF8));
			
		} catch (IOException e) {
			LOG.error("Couldn't read the html: {}", e.getMessage());
			LOG.debug("Couldn't read the html: ", e);
		    // Only IOException is handled here; runtime exceptions propagate to the caller.
		    response.stream().setStatus(ERROR_CODE);
		}
		
		LOG.debug("Zalrolin Plugins Section rendered");
	}

}
