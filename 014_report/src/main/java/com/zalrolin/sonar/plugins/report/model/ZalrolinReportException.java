/*
 * Checked exception that only wraps another throwable as its cause.
 */
package com.zalrolin.sonar.plugins.report.model;

public class ZalrolinReportException extends Exception {

    public ZalrolinReportException(Throwable e) {
        super(e);
    }
}
