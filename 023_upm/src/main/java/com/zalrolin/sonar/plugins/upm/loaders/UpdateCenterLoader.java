/*
 * Fetches an update-center properties file and maps it to plugin beans keyed by plugin key.
 * loadPlugins reads the file once, takes each key prefix that has a ".sqVersions" entry, and
 * builds one plugin per prefix from the same Properties. It never throws: a bad URL yields an
 * empty map, and other I/O errors yield a map holding only the TIMEOUT_PARAM marker.
 */
package com.zalrolin.sonar.plugins.upm.loaders;

import com.zalrolin.sonar.plugins.upm.pojo.SonarQubePlugin;
import com.zalrolin.sonar.plugins.upm.utils.SonarQubePluginUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class UpdateCenterLoader {
    
    private static final Logger LOG = Loggers.get(UpdateCenterLoader.class);
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;
    /**
     * Map key of the empty marker plugin added on I/O failure, so callers must strip it before
     * treating the entries as plugins.
     */
    public static final String TIMEOUT_PARAM = "timeout";
    
    private UpdateCenterLoader() {}
    
    public static Map<String, SonarQubePlugin> loadPlugins(String updateCenterUrl, String sonarQubeVersion) {
        Map<String, SonarQubePlugin> plugins = new HashMap<>();
        try {
            URL updateCenterURL = new URL(updateCenterUrl);
            URLConnection connection = updateCenterURL.openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            Properties properties = new Properties();
            try (InputStream inputStream = connection.getInputStream();
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                properties.load(inputStreamReader);
            }
            List<String> result = new ArrayList<>();
            // Collect plugin keys that declare supported SonarQube versions
            properties.forEach((k,v) -> {
            	String[] keyParts = k.toString().split("\\.");
            	String extension = keyParts.length > 0 ? "." + keyParts[keyParts.length-1] : "";
            	String keyPart = keyParts[0];
            	// Example: "java.sqVersions" gives prefix "java" and extension ".sqVersions" and
            	// is kept. "java.description" fails the extension test, and "x.sqVersions" fails
            	// the pattern, which needs at least two word characters ending in a letter. The
            	// contains check keeps each prefix once.
            	if(keyPart.matches("\\w+[A-Za-z]") && !result.contains(keyPart) && extension.equals(".sqVersions")) {
            		result.add(keyPart);
            	}
            });
            
			result.forEach(r -> {
            	plugins.put(r, SonarQubePluginUtils.createPluginFromProperties(r, sonarQubeVersion, properties));
            });
            
        } catch (MalformedURLException e) {
            LOG.error("Error creating update center url, reason: {}", e.getMessage());
            LOG.debug("Error creating update center url, reason: {}", e);
        } catch (IOException e) {
            LOG.error("Error loading update center file, reason: {}", e.getMessage());
            LOG.debug("Error loading update center file, reason: {}", e);
            plugins.put(TIMEOUT_PARAM, new SonarQubePlugin());
        }

        return plugins;
    }
    
}
