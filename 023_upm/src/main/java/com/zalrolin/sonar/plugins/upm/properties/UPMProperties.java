/*
 * Constants for the plugin: its key, the UTF-8 name, a template resource path, and two setting
 * keys built as PLUGIN_KEY plus a suffix.
 */
package com.zalrolin.sonar.plugins.upm.properties;

public class UPMProperties {

	public static final String PLUGIN_KEY = "zalrolinUniversalPluginManager";
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final String TEMPLATE_PATH = "/static/templates/install-render.vm" ;
    public static final String UPDATE_CENTER_URL_KEY = PLUGIN_KEY + ".updateCenterUrl";
    public static final String SONARQUBE_UPDATE_CENTER_URL_KEY = PLUGIN_KEY + ".sonarQubeUpdateCenterUrl";

    /**
     * Private, so the class is used only statically.
     */
    private UPMProperties(){

    }
}
