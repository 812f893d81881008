package com.zalrolin.sonar.plugins.sqale.utils;

import java.awt.Color;

/**
 * Shared layout values for reports. The logo heights and name widths are upper bounds, and the
 * page background is a light grey given as a hex colour.
 */
public final class ReportConstants {

    private ReportConstants() {
    }

    /**
     * The constant MAX_FOOTER_LOGO_HEIGHT.
     */
    public static final Integer MAX_FOOTER_LOGO_HEIGHT = 25;
    /**
     * The constant MAX_HEADER_LOGO_HEIGHT.
     */
    public static final Integer MAX_HEADER_LOGO_HEIGHT = 25;
    /**
     * The constant MAX_PROJECT_NAME_WIDTH.
     */
    public static final int MAX_PROJECT_NAME_WIDTH = 60;
    /**
     * The constant MAX_BRANCH_NAME_WIDTH.
     */
    public static final int MAX_BRANCH_NAME_WIDTH = 15;
    /**
     * The constant MAX_VERSION_NAME_WIDTH.
     */
    public static final int MAX_VERSION_NAME_WIDTH = 15;
    /**
     * The constant PAGE_BACKGROUND_COLOR.
     */
    public static final Color PAGE_BACKGROUND_COLOR = Color.decode("#f7f7f7");

}
