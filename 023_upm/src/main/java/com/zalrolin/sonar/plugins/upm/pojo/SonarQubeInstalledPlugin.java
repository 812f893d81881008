package com.zalrolin.sonar.plugins.upm.pojo;

/**
 * Element type of {@link SonarQubeInstalledPlugins}; no caller reads any member of it.
 */
public class SonarQubeInstalledPlugin {
}
