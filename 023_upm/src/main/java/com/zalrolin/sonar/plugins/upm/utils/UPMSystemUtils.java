/*
 * Reports the host operating system family from Commons Lang flags, so callers can choose Unix or
 * Windows command syntax.
 */
package com.zalrolin.sonar.plugins.upm.utils;

import org.apache.commons.lang.SystemUtils;

public class UPMSystemUtils {

    public static boolean isUnix() {
        return SystemUtils.IS_OS_UNIX || SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX;
    }

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }
}
