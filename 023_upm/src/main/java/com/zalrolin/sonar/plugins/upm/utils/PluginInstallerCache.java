package com.zalrolin.sonar.plugins.upm.utils;

import com.zalrolin.sonar.plugins.upm.pojo.SonarQubePlugin;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Utility class for managing a cache of plugin installers and their version classifications.
 * This cache maintains different views of plugins based on their installation status and version:
 * <ul>
 *   <li>All installed plugins (pluginInstallerCacheMap)</li>
 *   <li>Plugins with newest versions (newestVersionPluginMap)</li>
 *   <li>Plugins with older versions (oldestVersionPluginMap)</li>
 *   <li>ZalroLin-specific plugins</li>
 *   <li>Uninstalled plugins</li>
 *   <li>User's local plugins</li>
 *   <li>Plugins installed in SonarQube</li>
 * </ul>
 * 
 * The class is designed to be thread-safe through the use of ConcurrentHashMap instances
 * and cannot be instantiated (private constructor).
 * 
 */
public class PluginInstallerCache {

	private static final Logger LOG = Loggers.get(PluginInstallerCache.class);

	/**
	 * Private constructor to prevent instantiation of this utility class.
	 * This class is designed to be used statically only.
	 */
	private PluginInstallerCache() {
		// This is a Utils class, do not create instances
	}

	/**
	 * Concurrent map that stores all plugin installers indexed by their plugin key.
	 * This map serves as the central repository for plugin installation information.
	 */
	private static final ConcurrentHashMap<String, SonarQubePlugin> pluginInstallerCacheMap = new ConcurrentHashMap<>();
	
	/**
	 * Concurrent map containing plugins classified as having the newest version.
	 */
	private static final ConcurrentHashMap<String, SonarQubePlugin> newestVersionPluginMap = new ConcurrentHashMap<>();
	
	/**
	 * Concurrent map containing plugins classified as having an older version.
	 */
	private static final ConcurrentHashMap<String, SonarQubePlugin> oldestVersionPluginMap = new ConcurrentHashMap<>();
	
	/**
	 * Concurrent map containing only ZalroLin-specific plugins.
	 */
	private static final ConcurrentHashMap<String, SonarQubePlugin> zalrolinPluginMap = new ConcurrentHashMap<>();
	
	/**
	 * Concurrent map containing plugins that are not installed.
	 * A plugin is removed from it once it is added as installed.
	 */
	private static final ConcurrentHashMap<String, SonarQubePlugin> uninstalledPlugins = new ConcurrentHashMap<>();
	
	/**
	 * Concurrent map containing the user's local plugins.
	 */
	private static final ConcurrentHashMap<String, SonarQubePlugin> userLocalPlugins = new ConcurrentHashMap<>();
	
	/**
	 * Concurrent map containing plugins that are installed in the SonarQube server.
	 */
	private static final ConcurrentHashMap<String, SonarQubePlugin> sonarQubeInstalledPlugins = new ConcurrentHashMap<>();

	
	/**
	 * Adds a SonarQube plugin to the installer cache and manages its version tracking.
	 * 
	 * <p>This method performs the following operations:</p>
	 * <ul>
	 *   <li>Validates the plugin argument is not null</li>
	 *   <li>Registers the plugin in the main installer cache map</li>
	 *   <li>Removes the plugin from uninstalled plugins tracking</li>
	 *   <li>Categorizes the plugin based on its version against the installed version:
	 *     <ul>
	 *       <li>If no installed version exists, adds to newest version map</li>
	 *       <li>If versions are identical, marks as same version and adds to newest version map</li>
	 *       <li>If the available version is newer, adds to newest version map</li>
	 *       <li>Otherwise, adds to oldest version map</li>
	 *     </ul>
	 *   </li>
	 * </ul>
	 * 
	 * @param plugin the SonarQube plugin to be added to the cache; if null, the method returns without action
	 * @see SonarQubePlugin
	 * @see #pluginInstallerCacheMap
	 * @see #newestVersionPluginMap
	 * @see #oldestVersionPluginMap
	 * @see #uninstalledPlugins
	 * @see VersionUtils#isNewVersion(String, String)
	 */
	public static void addPluginInstalled (SonarQubePlugin plugin) {
		// A null plugin is ignored. Its key must still be non-null, because ConcurrentHashMap
		// rejects null keys.
		if (plugin == null) {
			LOG.debug("All arguments are required");
			return;
		}		
		// Adding the same key again replaces the earlier entry. The key also stops being listed as
		// uninstalled.
		pluginInstallerCacheMap.put(plugin.getKey(), plugin);
		uninstalledPlugins.remove(plugin.getKey());
		LOG.debug("New plugin installed with key {}", plugin.getKey()) ;
		// With no installed version, the plugin always counts as newest.
		if (plugin.getInstalledVersion() == null) {
			newestVersionPluginMap.put(plugin.getKey(), plugin);
		} else if (plugin.getVersion().equalsIgnoreCase(plugin.getInstalledVersion())) {
			// This class only ever sets the flag to true and never resets it.
			plugin.setSameVersion(true);
			newestVersionPluginMap.put(plugin.getKey(), plugin);
			oldestVersionPluginMap.remove(plugin.getKey());
		} else if (VersionUtils.isNewVersion(plugin.getInstalledVersion(), plugin.getVersion())) {
			newestVersionPluginMap.put(plugin.getKey(), plugin);
			oldestVersionPluginMap.remove(plugin.getKey());
		} else {
			oldestVersionPluginMap.put(plugin.getKey(), plugin);
			newestVersionPluginMap.remove(plugin.getKey());
		}
	}
	
	/**
	 * Returns the number of plugins currently registered in the plugin installer cache.
	 * 
	 * @return the number of plugins in the cache as a long value
	 */
	public static long size() {
		// ConcurrentHashMap.size caps at Integer.MAX_VALUE, so this long never goes beyond it.
		return pluginInstallerCacheMap.size();
	}

	/**
	 * Returns the map containing plugins with the newest versions.
	 * 
	 * @return ConcurrentMap containing plugin keys as String and their corresponding SonarQubePlugin objects with the newest versions
	 */
	public static ConcurrentMap<String, SonarQubePlugin> getNewestVersionPluginMap() {
		// This returns the live map, not a copy, so writes by callers change the cache directly.
		// The same holds for every getter below.
		return newestVersionPluginMap;
	}

	/**
	 * Returns a map containing plugins with older versions.
	 * 
	 * @return ConcurrentMap where the key is the plugin key and the value is the corresponding SonarQubePlugin instance
	 */
	public static ConcurrentMap<String, SonarQubePlugin> getOldestVersionPluginMap() {
		return oldestVersionPluginMap;
	}

	/**
	 * Returns the map containing ZalroLin plugins.
	 * 
	 * @return a ConcurrentMap with plugin keys as String and their corresponding SonarQubePlugin objects
	 */
	public static ConcurrentMap<String, SonarQubePlugin> getZalrolinPluginsMap() {
		return zalrolinPluginMap;
	}

	/**
	 * Returns a map containing uninstalled plugins.
	 * 
	 * @return a ConcurrentMap with plugin keys as String and their corresponding SonarQubePlugin objects that are currently uninstalled
	 */
	public static ConcurrentMap<String, SonarQubePlugin> getUninstalledPluginsMap() {
		return uninstalledPlugins;
	}

	/**
	 * Returns the map containing all plugin installer cache entries.
	 * 
	 * @return a ConcurrentMap with String keys and SonarQubePlugin values representing all cached plugins
	 */
	public static ConcurrentMap<String, SonarQubePlugin> getPluginInstallerCacheMap() {
		return pluginInstallerCacheMap;
	}

	/**
	 * Gets the map of user local plugins.
	 *
	 * @return a ConcurrentMap with String keys and the corresponding SonarQubePlugin objects
	 */
	public static ConcurrentMap<String, SonarQubePlugin> getUserLocalPluginsMap() {
		return userLocalPlugins;
	}

	/**
	 * Returns a map containing the SonarQube plugins currently installed.
	 * 
	 * @return a ConcurrentMap with plugin keys as String and their corresponding SonarQubePlugin objects
	 */
	public static ConcurrentMap<String, SonarQubePlugin> getSonarQubeInstalledPluginsMap() {
		return sonarQubeInstalledPlugins;
	}

	/**
	 * Clears all maps containing SonarQube plugin information.
	 * This includes the plugin installer cache, newest versions, oldest versions, ZalroLin plugins, uninstalled plugins, user local plugins, and SonarQube installed plugins.
	 */
	public static void clearAllMaps() {
		// Each map is cleared on its own, so a concurrent reader can see some maps empty while
		// others are still filled.
		pluginInstallerCacheMap.clear();
		newestVersionPluginMap.clear();
		oldestVersionPluginMap.clear();

		zalrolinPluginMap.clear();
		uninstalledPlugins.clear();

		userLocalPlugins.clear();
		sonarQubeInstalledPlugins.clear();
	}
}
