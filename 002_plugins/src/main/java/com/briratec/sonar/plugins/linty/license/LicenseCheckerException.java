/*
 * Marks license failures and appends a fixed help text to every message.
 */
package com.briratec.sonar.plugins.linty.license;

import com.google.common.annotations.VisibleForTesting;
import com.briratec.utils.LintyException;

public class LicenseCheckerException extends LintyException {

    @VisibleForTesting
    protected static final String DOC_LINK = "\nPlease, check documentation at https://docs.example/doc/configure.html#set-license-keys" +
        "\nIf you cannot fix your issue, please, contact support@docs.example";

    /**
     * Every message gets the suffix, so tests compare against message plus DOC_LINK.
     */
    public LicenseCheckerException(String message) {
        super(message + DOC_LINK);
    }

}
