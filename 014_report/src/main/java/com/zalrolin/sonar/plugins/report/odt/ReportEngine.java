package com.zalrolin.sonar.plugins.report.odt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sf.jooreports.templates.DocumentTemplate;
import net.sf.jooreports.templates.DocumentTemplateException;
import net.sf.jooreports.templates.DocumentTemplateFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry point for filling an ODT template; the private constructor keeps it from being
 * instantiated.
 */
public final class ReportEngine {
    private static final Logger LOG = LoggerFactory.getLogger(ReportEngine.class);

    private ReportEngine() {
    }

    /**
     * Generates an ODT document from a template ODT.
     *
     * @param templateStream Template input stream.
     * @param map            Instance of ReportEngineMap filled with dynamic params.
     * @param outputStream   Stream where result will be written.
     * @throws ReportEngineException if the template cannot be read or processed
     */
    public static void generateOdtFromTemplate(InputStream templateStream, ReportEngineMap map, OutputStream outputStream) throws ReportEngineException {

        DocumentTemplateFactory templateFactory = new DocumentTemplateFactory();

        try {
            DocumentTemplate template = templateFactory.getTemplate(templateStream);

            LOG.debug("Generating template to output stream");
            // Neither stream is closed here; the caller opens and owns both.
            template.createDocument(map.getMap(), outputStream);

        } catch (IOException | DocumentTemplateException ex) {
            // Both library failures become one checked type, so callers handle a single exception
            // and the cause is kept.
            throw new ReportEngineException(ex);
        }

        // Reached only when no exception was thrown.
        LOG.debug("Template processed successfully!");

    }

}
