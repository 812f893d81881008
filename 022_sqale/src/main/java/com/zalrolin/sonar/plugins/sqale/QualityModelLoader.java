/*
 * Builds a JAXB context over the model package and unmarshals the bundled static sqale.xml
 * resource into a SqaleModel, logging it at debug level. Any JAXB or I/O failure is logged and the
 * method returns null, so callers must handle a null model.
 */
package com.zalrolin.sonar.plugins.sqale;

import com.zalrolin.sonar.plugins.sqale.model.SqaleModel;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class QualityModelLoader {
  private static final Logger LOG = Loggers.get(QualityModelLoader.class);

  public SqaleModel load() {
    try {
      // The plugin's own class loader is passed so JAXB can find the model classes packaged with
      // the plugin.
      JAXBContext context = JAXBContext.newInstance("com.zalrolin.sonar.plugins.sqale.model", this.getClass().getClassLoader());
      Unmarshaller unmarshaller = context.createUnmarshaller();
      try (InputStream in = QualityModelLoader.class.getResourceAsStream("/static/sqale.xml")) {
        SqaleModel sqaleModel = (SqaleModel) unmarshaller.unmarshal(in);
        LOG.debug("SQALE model loaded: {}", sqaleModel);
        return sqaleModel;
      }
    }
    catch (JAXBException | IOException e) {
      LOG.info("Unable to load sqale model:", e);
    }
    return null;
  }
}
