/*
 * Declares the plugin's one custom metric, a free-form DATA value in the Security Assessment
 * domain, and exposes it both to the platform and through a static list.
 */
package com.zalrolin.sonar.plugins.security;

import java.util.Collections;
import java.util.List;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;

public class SecurityMetrics implements Metrics {
	 
    public static final Metric MAIL_METRIC = new Metric.Builder("zalrolinSecurity.mail_property", "MAIL property", Metric.ValueType.DATA)
    		.setDirection(Metric.DIRECTION_NONE)
            .setQualitative(false)
            .setDomain("Security Assessment")
            .create();
    
    @Override
    public final List<Metric> getMetrics() {
        return getAllMetrics();
    }
 
    /**
     * Static, so other code can get the immutable one-element list without an instance of this
     * class.
     */
    public static List<Metric> getAllMetrics() {
        return Collections.singletonList(MAIL_METRIC);
    }

}
