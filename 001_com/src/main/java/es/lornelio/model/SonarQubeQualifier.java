package es.lornelio.model;

/**
 * Kind of a component: project (TRK), application (APP) or portfolio (VW, SVW).
 */
public enum SonarQubeQualifier {
	PROJECT, APPLICATION, PORTFOLIO
}
