/*
 * Holder for a list of installed-plugin entries; the list is null until setPlugins runs.
 */
package com.zalrolin.sonar.plugins.upm.pojo;

import java.util.List;

public class SonarQubeInstalledPlugins {
	
	List<SonarQubeInstalledPlugin> plugins;

	public List<SonarQubeInstalledPlugin> getPlugins() {
		return plugins;
	}

	public void setPlugins(List<SonarQubeInstalledPlugin> plugins) {
		this.plugins = plugins;
	}

	
}
