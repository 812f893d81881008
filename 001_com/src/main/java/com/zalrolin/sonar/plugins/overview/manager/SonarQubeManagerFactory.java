package com.zalrolin.sonar.plugins.overview.manager;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeHotspotManager;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeOverviewManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.managers.SonarQubeServerManager;

import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.WsClient;

/**
 * Factory to initialize all managers to retrieve data from SonarQube
 */
@SuppressWarnings("java:S1991")
public class SonarQubeManagerFactory {

    /**
     * Manager instances are held statically and shared by every caller of the factory.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeManagerFactory.class);

    private static SonarQubeProjectManager sonarProjectManager;
    private static SonarQubeIssueManager sonarIssueManager;
    private static SonarQubeHotspotManager sonarHotspotManager;
    private static SonarQubeRuleManager sonarRuleManager;
    private static SonarQubeServerManager sonarServerManager;
    private static SonarQubeMeasureManager  sonarMeasureManager;
    private static SonarQubeOverviewManager  sonarOverviewManager;
    private static WsClient currentWsClient;
    private static Locale currentLocale;

    /**
     * Constructor of the factory
     */
    private SonarQubeManagerFactory() {
        // The constructor is private because the factory only exposes static members.
        super();
    }

    /**
     * Initializes all managers to retrieve information
     * @param wsClient {@link WsClient} Instance
     * @param locale {@link Locale} User locale
     * @throws SonarQubeException If SonarQube errors occurs
     */
    public static void initSonarManagers(final WsClient wsClient, final Locale locale) throws SonarQubeException {
        LOGGER.debug("Initializing managers to retrieve information...");
        // Each manager is created while its field is null. A later call with a different
        // client or locale creates the instances again.
        final boolean changed = wsClient != currentWsClient || !Objects.equals(locale, currentLocale);
        if (sonarProjectManager == null || changed) {
            sonarProjectManager = new SonarQubeProjectManager(wsClient, locale);
        }
        if (sonarIssueManager == null || changed) {
            sonarIssueManager = new SonarQubeIssueManager(wsClient, locale);
        }
        if (sonarHotspotManager == null || changed) {
            // The hotspot, rule and server managers take only the client, not the locale.
            sonarHotspotManager = new SonarQubeHotspotManager(wsClient);
        }
        if (sonarRuleManager == null || changed) {
            sonarRuleManager = new SonarQubeRuleManager(wsClient);
        }
        if (sonarServerManager == null || changed) {
            sonarServerManager = new SonarQubeServerManager(wsClient);
        }
        if (sonarMeasureManager == null || changed) {
            sonarMeasureManager = new SonarQubeMeasureManager(wsClient, locale);
        }
        if (sonarOverviewManager == null || changed) {
            sonarOverviewManager = new SonarQubeOverviewManager(wsClient, locale);
        }
        currentWsClient = wsClient;
        currentLocale = locale;
        LOGGER.debug("Sonar managers created!");
    }

    /**
     * @return the sonarProjectManager
     * @throws SonarQubeException If manager is not initialized
     */
    public static SonarQubeProjectManager getSonarProjectManager() throws SonarQubeException {
        // Every getter throws until initSonarManagers has run. Callers must initialise first, once
        // per client, before asking for any manager.
        if (sonarProjectManager == null) {
            throw new SonarQubeException("SonarQubeProjectManager is not initialized! Please, init sonar managers first!");
        }
        return sonarProjectManager;
    }

    /**
     * @return the sonarMeasureManager
     * @throws SonarQubeException If manager is not initialized
     */
    public static SonarQubeMeasureManager getSonarMeasureManager() throws SonarQubeException {
        if (sonarMeasureManager == null) {
            throw new SonarQubeException("SonarQubeMeasureManager is not initialized! Please, init sonar managers first!");
        }
        return sonarMeasureManager;
    }

    /**
     * @return the sonarIssueManager
     * @throws SonarQubeException If manager is not initialized
     */
    public static SonarQubeIssueManager getSonarIssueManager() throws SonarQubeException {
        if (sonarIssueManager == null) {
            throw new SonarQubeException("SonarQubeIssueManager is not initialized! Please, init sonar managers first!");
        }
        return sonarIssueManager;
    }

    /**
     * @return the sonarRuleManager
     * @throws SonarQubeException If manager is not initialized
     */
    public static SonarQubeRuleManager getSonarRuleManager() throws SonarQubeException {
        if (sonarRuleManager == null) {
            throw new SonarQubeException("SonarQubeRuleManager is not initialized! Please, init sonar managers first!");
        }
        return sonarRuleManager;
    }

    /**
     * @return the sonarHotspotManager
     * @throws SonarQubeException If manager is not initialized
     */
    public static SonarQubeHotspotManager getSonarHotspotManager() throws SonarQubeException {
        if (sonarHotspotManager == null) {
            throw new SonarQubeException("SonarQubeHotspotManager is not initialized! Please, init sonar managers first!");
        }
        return sonarHotspotManager;
    }

    /**
     * @return the sonarServerManager
     * @throws SonarQubeException If manager is not initialized
     */
    public static SonarQubeServerManager getSonarServerManager() throws SonarQubeException {
        if (sonarServerManager == null) {
            throw new SonarQubeException("SonarQubeServerManager is not initialized! Please, init sonar managers first!");
        }
        return sonarServerManager;
    }

    /**
     * @return the sonarOverviewManager
     * @throws SonarQubeException If manager is not initialized
     */
    public static SonarQubeOverviewManager getSonarOverviewManager() throws SonarQubeException {
        if (sonarOverviewManager == null) {
            throw new SonarQubeException("SonarQubeOverviewManager is not initialized! Please, init sonar managers first!");
        }
        return sonarOverviewManager;
    }
}
