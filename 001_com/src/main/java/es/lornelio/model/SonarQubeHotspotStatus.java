package es.lornelio.model;

/**
 * Values of the status parameter of api/hotspots/search.
 */
public enum SonarQubeHotspotStatus {
	TO_REVIEW, REVIEWED
}
