/*
 * This is a test request that gives handlers its injected connector as the local connector and
 * serves a preset string as the request body through getReader.
 */
package com.zalrolin.sonar.plugins.report;

import java.io.BufferedReader;
import java.io.StringReader;

import org.sonar.api.impl.ws.SimpleGetRequest;
import org.sonar.api.server.ws.LocalConnector;

/**
 * A web-service request whose local connector is the given test double, with an optional body.
 */
public class TestRequest extends SimpleGetRequest {
    private final LocalConnector connector;
    private String body = "";

    public TestRequest(LocalConnector connector) {
        this.connector = connector;
        // Every request starts with an English Accept-Language header, and a test can overwrite it
        // with setHeader.
        setHeader("Accept-Language", "en");
    }

    public TestRequest body(String body) {
        this.body = body;
        return this;
    }

    @Override
    public LocalConnector localConnector() {
        return connector;
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new StringReader(body));
    }
}
