/*
 * Reads SonarQube's email settings from the server configuration on every call and substitutes a
 * fixed default for each absent key, so a configuration change shows on the next read.
 */
package com.zalrolin.sonar.plugins.report.model;

import org.sonar.api.config.Configuration;

/**
 * SonarQube's own email settings (General > Email), read from the server configuration. Unset
 * values give the server defaults, never null.
 */
public class ZalrolinEmailSettings {
    private final Configuration configuration;

    public ZalrolinEmailSettings(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Shared lookup in which Optional.orElse returns the default only when the key is absent from
     * the configuration.
     */
    private String get(String key, String defaultValue) {
        return configuration.get(key).orElse(defaultValue);
    }

    public String getSmtpHostValue() {
        return get("email.smtp_host.secured", "");
    }

    public String getSmtpPortValue() {
        // The port comes back as text, "25" when unset, so callers must parse it.
        return get("email.smtp_port.secured", "25");
    }

    public String getSmtpUsernameValue() {
        return get("email.smtp_username.secured", "");
    }

    public String getSmtpPasswordValue() {
        return get("email.smtp_password.secured", "");
    }

    public String getFromValue() {
        return get("email.from", "noreply@nowhere");
    }

    public String getSecureConnection() {
        return get("email.smtp_secure_connection.secured", "");
    }

    public String getPrefix() {
        return get("email.prefix", "[SONARQUBE]");
    }
}
