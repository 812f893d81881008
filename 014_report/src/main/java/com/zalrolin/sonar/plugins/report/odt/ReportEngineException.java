/*
 * Checked exception that carries the underlying template failure as its cause.
 */
package com.zalrolin.sonar.plugins.report.odt;

public class ReportEngineException extends Exception {

    private static final long serialVersionUID = 7730489894082306270L;

    public ReportEngineException(Exception ex) {
        super(ex);
    }

}
