/*
 * Maps a license status to one of four inline 16x16 SVG icon strings. The icon markup is built
 * once as static constants, and getLicenseStatusIcon only selects among them, so each call for a
 * given status returns the same String instance. Statuses fall into three colored groups: green
 * for valid, red for unusable, and orange for a running evaluation. Any other value, including
 * null, gets the grey unknown icon.
 */
package com.zalrolin.sonar.plugins.upm.utils;

import com.zalrolin.license.pojo.ZalrolinLicenseStatus;

/**
 * The class has no fields beyond constants, so an instance holds no state and one instance can
 * serve any number of calls.
 */
public class SVGUtils {
    /**
     * Icon for statuses that count as valid. It shares the 16x16 viewBox and style attribute with
     * the other three icons and differs only in path data and the green fill rgb(0, 170, 0).
     */
    private static final String VALID_LICENSE_SVG = 
        "<svg height=\"16\" version=\"1.1\" viewBox=\"0 0 16 16\" width=\"16\" " +
        "xmlns:xlink=\"http://www.w3.org/1999/xlink\" xml:space=\"preserve\" " +
        "style=\"fill-rule: evenodd; clip-rule: evenodd; stroke-linejoin: round; stroke-miterlimit: 1.41421;\">" +
        "<path d=\"M12.607 6.554q0-0.25-0.161-0.411l-0.813-0.804q-0.17-0.17-0.402-0.17t-0.402 0.17l-3.643 3.634-2.018-2.018q-0.17-0.17-0.402-0.17t-0.402 0.17l-0.813 0.804q-0.161 0.161-0.161 0.411 0 0.241 0.161 0.402l3.232 3.232q0.17 0.17 0.402 0.17 0.241 0 0.411-0.17l4.848-4.848q0.161-0.161 0.161-0.402zM14.857 8q0 1.866-0.92 3.442t-2.496 2.496-3.442 0.92-3.442-0.92-2.496-2.496-0.92-3.442 0.92-3.442 2.496-2.496 3.442-0.92 3.442 0.92 2.496 2.496 0.92 3.442z\" " +
        "style=\"fill: rgb(0, 170, 0);\"></path></svg>";

    /**
     * Icon for statuses where the license cannot be used, filled red with rgb(212, 51, 63). Its
     * outer SVG wrapper is identical to the valid icon, so both render at the same 16 pixel size.
     */
    private static final String INVALID_LICENSE_SVG = 
        "<svg height=\"16\" version=\"1.1\" viewBox=\"0 0 16 16\" width=\"16\" " +
        "xmlns:xlink=\"http://www.w3.org/1999/xlink\" xml:space=\"preserve\" " +
        "style=\"fill-rule: evenodd; clip-rule: evenodd; stroke-linejoin: round; stroke-miterlimit: 1.41421;\">" +
        "<path d=\"M11.402 10.018q0-0.232-0.17-0.402l-1.616-1.616 1.616-1.616q0.17-0.17 0.17-0.402 0-0.241-0.17-0.411l-0.804-0.804q-0.17-0.17-0.411-0.17-0.232 0-0.402 0.17l-1.616 1.616-1.616-1.616q-0.17-0.17-0.402-0.17-0.241 0-0.411 0.17l-0.804 0.804q-0.17 0.17-0.17 0.411 0 0.232 0.17 0.402l1.616 1.616-1.616 1.616q-0.17 0.17-0.17 0.402 0 0.241 0.17 0.411l0.804 0.804q0.17 0.17 0.411 0.17 0.232 0 0.402-0.17l1.616-1.616 1.616 1.616q0.17 0.17 0.402 0.17 0.241 0 0.411-0.17l0.804-0.804q0.17-0.17 0.17-0.411zM14.857 8q0 1.866-0.92 3.442t-2.496 2.496-3.442 0.92-3.442-0.92-2.496-2.496-0.92-3.442 0.92-3.442 2.496-2.496 3.442-0.92 3.442 0.92 2.496 2.496 0.92 3.442z\" " +
        "style=\"fill: rgb(212, 51, 63);\"></path></svg>";

    /**
     * Icon returned only for EVALUATION, filled orange with rgb(219, 120, 26).
     */
    private static final String EVALUATION_LICENSE_SVG = 
        "<svg height=\"16\" version=\"1.1\" viewBox=\"0 0 16 16\" width=\"16\" " +
        "xmlns:xlink=\"http://www.w3.org/1999/xlink\" xml:space=\"preserve\" " +
        "style=\"fill-rule: evenodd; clip-rule: evenodd; stroke-linejoin: round; stroke-miterlimit: 1.41421;\">" +
        "<path d=\"M8 1.143q1.866 0 3.442.92t2.496 2.496.92 3.442-.92 3.442-2.496 2.496-3.442.92-3.442-.92-2.496-2.496-.92-3.442.92-3.442 2.496-2.496T8 1.143zm1.143 11.134v-1.696q0-.125-.08-.21t-.196-.085H7.153q-.116 0-.205.089t-.089.205v1.696q0 .116.089.205t.205.089h1.714q.116 0 .196-.085t.08-.21zm-.018-3.072l.161-5.545q0-.107-.089-.161-.089-.071-.214-.071H7.019q-.125 0-.214.071-.089.054-.089.161l.152 5.545q0 .089.089.156t.214.067h1.652q.125 0 .21-.067t.094-.156z\" " +
        "style=\"fill: rgb(219, 120, 26);\"></path></svg>";

    /**
     * Fallback icon in grey rgb(180, 180, 180). Its path is drawn in a larger coordinate space, so
     * the group matrix scales by 0.0364583 and shifts by (1, -0.1667). For example, x from 0 to
     * 384 maps to 1 to 15, and y from 32 to 416 maps to 1 to 15, which fits the 16 by 16 viewBox.
     */
    private static final String UNKNOWN_LICENSE_STATUS_SVG = 
        "<svg height=\"16\" version=\"1.1\" viewBox=\"0 0 16 16\" width=\"16\" " +
        "xmlns:xlink=\"http://www.w3.org/1999/xlink\" xml:space=\"preserve\" " +
        "style=\"fill-rule: evenodd; clip-rule: evenodd; stroke-linejoin: round; stroke-miterlimit: 1.41421;\">" +
        "<g transform=\"matrix(0.0364583,0,0,0.0364583,1,-0.166667)\"><path d=\"M224,344L224,296C224,293.667 223.25,291.75 221.75,290.25C220.25,288.75 218.333,288 216,288L168,288C165.667,288 163.75,288.75 162.25,290.25C160.75,291.75 160,293.667 160,296L160,344C160,346.333 160.75,348.25 162.25,349.75C163.75,351.25 165.667,352 168,352L216,352C218.333,352 220.25,351.25 221.75,349.75C223.25,348.25 224,346.333 224,344ZM288,176C288,161.333 283.375,147.75 274.125,135.25C264.875,122.75 253.333,113.083 239.5,106.25C225.667,99.417 211.5,96 197,96C156.5,96 125.583,113.75 104.25,149.25C101.75,153.25 102.417,156.75 106.25,159.75L139.25,184.75C140.417,185.75 142,186.25 144,186.25C146.667,186.25 148.75,185.25 150.25,183.25C159.083,171.917 166.25,164.25 171.75,160.25C177.417,156.25 184.583,154.25 193.25,154.25C201.25,154.25 208.375,156.417 214.625,160.75C220.875,165.083 224,170 224,175.5C224,181.833 222.333,186.917 219,190.75C215.667,194.583 210,198.333 202,202C191.5,206.667 181.875,213.875 173.125,223.625C164.375,233.375 160,243.833 160,255L160,264C160,266.333 160.75,268.25 162.25,269.75C163.75,271.25 165.667,272 168,272L216,272C218.333,272 220.25,271.25 221.75,269.75C223.25,268.25 224,266.333 224,264C224,260.833 225.792,256.708 229.375,251.625C232.958,246.542 237.5,242.417 243,239.25C248.333,236.25 252.417,233.875 255.25,232.125C258.083,230.375 261.917,227.458 266.75,223.375C271.583,219.292 275.292,215.292 277.875,211.375C280.458,207.458 282.792,202.417 284.875,196.25C286.958,190.083 288,183.333 288,176ZM384,224C384,258.833 375.417,290.958 358.25,320.375C341.083,349.792 317.792,373.083 288.375,390.25C258.958,407.417 226.833,416 192,416C157.167,416 125.042,407.417 95.625,390.25C66.208,373.083 42.917,349.792 25.75,320.375C8.583,290.958 0,258.833 0,224C0,189.167 8.583,157.042 25.75,127.625C42.917,98.208 66.208,74.917 95.625,57.75C125.042,40.583 157.167,32 192,32C226.833,32 258.958,40.583 288.375,57.75C317.792,74.917 341.083,98.208 358.25,127.625C375.417,157.042 384,189.167 384,224Z\" " +
        "style=\"fill: rgb(180, 180, 180);\"></path></g></svg>";

    /**
     * Null is checked first because switching on a null enum throws NullPointerException.
     */
    public String getLicenseStatusIcon(ZalrolinLicenseStatus licenseStatus) {
        if (licenseStatus == null) return UNKNOWN_LICENSE_STATUS_SVG;

        // Cases fall through, so several statuses share one return.
        switch (licenseStatus) {
            // LICENSED, SUPPORTED and FREE_LICENSE all show the green valid icon.
            case LICENSED:
            case SUPPORTED:
            case FREE_LICENSE:
                return VALID_LICENSE_SVG;
            
            // Both expired states, INVALID_LICENSE and NO_LICENSE share the red icon, so an
            // expired evaluation looks the same as having no license.
            case INVALID_LICENSE:
            case EVALUATION_EXPIRED:
            case LICENSE_EXPIRED:
            case NO_LICENSE:
                return INVALID_LICENSE_SVG;
            
            // Only a running evaluation gets its own icon.
            case EVALUATION:
                return EVALUATION_LICENSE_SVG;
            
            // Reached by any enum constant not named in a case, which then shows the grey icon
            // rather than failing.
            default:
                return UNKNOWN_LICENSE_STATUS_SVG;
        }
    }
}
