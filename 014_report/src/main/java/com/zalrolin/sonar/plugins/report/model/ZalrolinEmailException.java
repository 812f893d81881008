package com.zalrolin.sonar.plugins.report.model;

/**
 * Checked exception for the email action; it wraps the cause.
 */
public class ZalrolinEmailException extends Exception {

    public ZalrolinEmailException(Throwable e) {
        super(e);
    }
}
