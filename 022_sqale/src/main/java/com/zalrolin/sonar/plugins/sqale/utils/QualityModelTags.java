package com.zalrolin.sonar.plugins.sqale.utils;

/**
 * The type Quality model tags.
 */
public final class QualityModelTags {
    /**
     * The constant REUSABILITY.
     */
    public static final String REUSABILITY = "reusability";
    /**
     * The constant PORTABILITY.
     */
    public static final String PORTABILITY = "portability";
    /**
     * The constant MAINTAINABILITY.
     */
    public static final String MAINTAINABILITY = "maintainability";
    /**
     * The constant SECURITY.
     */
    public static final String SECURITY = "security";
    /**
     * The constant USABILITY.
     */
    public static final String USABILITY = "usability";
    /**
     * The constant EFFICIENCY.
     */
    public static final String EFFICIENCY = "efficiency";
    /**
     * The constant CHANGEABILITY.
     */
    public static final String CHANGEABILITY = "changeability";
    /**
     * The constant RELIABILITY.
     */
    public static final String RELIABILITY = "reliability";
    /**
     * The constant TESTABILITY.
     */
    public static final String TESTABILITY = "testability";

    /**
     * Only holds the lowercase tag names as constants, so it is final and never instantiated. Each
     * value is the literal tag text, so renaming a constant's value changes the tag itself.
     */
    private QualityModelTags() {
    }
}
