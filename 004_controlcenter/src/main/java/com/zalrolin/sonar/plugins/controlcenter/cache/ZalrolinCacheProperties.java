/*
 * Key constants for entries kept in the shared cache.
 */
package com.zalrolin.sonar.plugins.controlcenter.cache;

public class ZalrolinCacheProperties {

    public static final String INSTANCE_LANGUAGE_MAP = "INSTANCE_LANGUAGE_MAP";

    private ZalrolinCacheProperties() {
        // Noop
    }

}
