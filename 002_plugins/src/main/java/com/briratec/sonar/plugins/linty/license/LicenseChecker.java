/*
 * Validates the license for an analysis using the scanner configuration. check() reads the license
 * key and server ID, builds a web-service client from token, host and optional truststore
 * settings, sums lines of code over all projects the client can list, and passes that total with
 * the plugin and bug-finder flag to License.checkAll. checkFromVsCode reads the same key and
 * server ID but makes no network calls and calls License.checkFromVsCode.
 */
package com.briratec.sonar.plugins.linty.license;

import com.briratec.utils.LintyException;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Optional;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class LicenseChecker {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class);

    private final SensorContext context;
    private final String plugin;
    private final boolean activeBugFinderRules;

    public LicenseChecker(SensorContext context, String plugin, boolean activeBugFinderRules) {
        this.context = context;
        this.plugin = plugin;
        this.activeBugFinderRules = activeBugFinderRules;
    }

    public void check() throws LicenseCheckerException {
        String encodedLicenseKey = getEncodedLicenseKey();
        // With no key configured, the no-arg constructor throws "not found" before anything else
        // runs.
        License license = encodedLicenseKey == null ? new License() : new License(encodedLicenseKey);
        // The client is built before any details are logged, so missing token or host settings
        // abort first.
        LicenseWebService webService = new LicenseWebService(getWsClient());

        LOG.info("Linty license details:");
        LOG.info("  Company: " + license.company());
        LOG.info("  Server ID: " + license.serverID());
        LOG.info("  Valid until: " + license.expirationDate());
        LOG.info("  Max number of lines of code: " + license.ncloc());
        LOG.info("  Linty Ultra: " + license.bugFinder());

        // totalNcloc also throws when the analyzed project is not among the listed projects.
        license.checkAll(getServerID(), webService.totalNcloc(context.project().key()), plugin, activeBugFinderRules);
        LOG.info("Linty license is valid");
    }

    public void checkFromVsCode() throws LicenseCheckerException {
        String encodedLicenseKey = getEncodedLicenseKey();
        License license = encodedLicenseKey == null ? new License() : new License(encodedLicenseKey);

        license.checkFromVsCode(getServerID(), plugin);
    }

    private @Nullable String getServerID() {
        // An absent property yields null, which checkServerID reports as a missing server ID.
        return context.config().get("sonar.core.id").orElse(null);
    }

    private @Nullable String getEncodedLicenseKey() {
        return context.config().get("linty.license").orElse(null);
    }

    private WsClient getWsClient() throws LicenseCheckerException {
        String login;
        // Credential precedence is the sonar.token property, then the SONAR_TOKEN variable, then
        // sonar.login; empty values count as unset.
        if (context.config().get("sonar.token").isPresent() && !context.config().get("sonar.token").get().isEmpty()) {
            login = context.config().get("sonar.token").get();
        } else if (System.getenv("SONAR_TOKEN") != null && !System.getenv("SONAR_TOKEN").isEmpty()) {
            login = System.getenv("SONAR_TOKEN");
        } else if (context.config().get("sonar.login").isPresent() && !context.config().get("sonar.login").get().isEmpty()) {
            login = context.config().get("sonar.login").get();
        } else {
            throw new LicenseCheckerException("Mandatory \"sonar.token\" property or \"sonar.login\" property or \"SONAR_TOKEN\" environment variable is not set.");
        }

        String hostUrl;
        // The host comes from sonar.host.url first, then the SONAR_HOST_URL variable, again
        // skipping empty values.
        if (context.config().get("sonar.host.url").isPresent() && !context.config().get("sonar.host.url").get().isEmpty()) {
            hostUrl = context.config().get("sonar.host.url").get();
        } else if (System.getenv("SONAR_HOST_URL") != null && !System.getenv("SONAR_HOST_URL").isEmpty()) {
            hostUrl = System.getenv("SONAR_HOST_URL");
        } else {
            throw new LicenseCheckerException("Mandatory \"sonar.host.url\" property or \"SONAR_HOST_URL\" environment variable is not set.");
        }

        // Stays null unless a truststore path is set, in which case the connector gets the custom
        // trust manager; otherwise the builder's default trust applies.
        X509TrustManager trustManager = null;
        Optional<String> truststorePath = context.config().get("sonar.scanner.truststorePath");
        if (truststorePath.isPresent() && !truststorePath.get().isEmpty()) {
            Optional<String> trustStorePassword = context.config().get("sonar.scanner.truststorePassword");
            // A fixed default password is used when no truststore password is configured.
            String actualPassword = "changeit";
            if (trustStorePassword.isPresent() && !trustStorePassword.get().isEmpty()) {
                actualPassword = trustStorePassword.get();
            }
            try {
                trustManager = createTrustManager(truststorePath.get(), actualPassword);
            } catch (Exception e) {
                // Wrapped in LintyException rather than LicenseCheckerException, so the message
                // has no documentation suffix and handlers catching only LicenseCheckerException
                // do not see it.
                throw new LintyException("Cannot create trust manager", e);
            }
        }

        HttpConnector httpConnector;
        if (trustManager != null) {
            httpConnector = HttpConnector.newBuilder()
                .url(hostUrl)
                .setTrustManager(trustManager)
                .credentials(login, context.config().get("sonar.password").orElse(""))
                .build();
        } else {
            httpConnector = HttpConnector.newBuilder()
                .url(hostUrl)
                .credentials(login, context.config().get("sonar.password").orElse(""))
                .build();
        }

        return WsClientFactories.getDefault().newClient(httpConnector);
    }

    /**
     * Loads the PKCS12 file with the given password, initialises the platform's default
     * TrustManagerFactory from it and returns the first X509TrustManager it offers.
     */
    private static X509TrustManager createTrustManager(String pkcs12FilePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream fis = new FileInputStream(pkcs12FilePath)) {
            keyStore.load(fis, password.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        // Reached only when the factory offers no X509 trust manager.
        throw new LintyException("No X509TrustManager found");
    }

}
