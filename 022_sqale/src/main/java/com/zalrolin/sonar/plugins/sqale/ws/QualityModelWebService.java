/*
 * Registers a SonarQube web service controller with four actions (report, load_old_model,
 * admin_page and pdf), each bound to its own handler. The Configuration given to the constructor
 * is passed only to the report and admin page handlers. The other two handlers are built without
 * it.
 */
package com.zalrolin.sonar.plugins.sqale.ws;

import com.zalrolin.sonar.plugins.sqale.handlers.AdminPageRenderHandler;
import com.zalrolin.sonar.plugins.sqale.handlers.ComponentPageRenderHandler;
import com.zalrolin.sonar.plugins.sqale.handlers.LoadOldModelHandler;
import com.zalrolin.sonar.plugins.sqale.handlers.PdfDownloadActionHandler;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.WebService;

public class QualityModelWebService implements WebService {

  /**
   * Set once by the constructor and read in defineResourcesAction when the handlers are created,
   * so it must be non-null before define runs.
   */
  private Configuration settings;

  /**
   * getId returns this value; the URL path comes from the controller key in define, not from this
   * id.
   */
  private static final String WEBSERVICE_ID = "zalrolinSqaleWebService";

  public static final String ENCODING_UTF8 = "UTF-8";

  public QualityModelWebService(Configuration settings) {
    this.settings = settings;
  }

  public final String getId() {
    return WEBSERVICE_ID;
  }

  @Override public void define(Context context) {
    // Actions are served below this path, for example api/zalrolin/sqale/report.
    NewController controller = context.createController("api/zalrolin/sqale");
    controller.setDescription("SQALE Web Service");
    controller.setSince("5.6");
    defineResourcesAction(controller);
    // done must come after every action is added, because it completes the controller's
    // definition.
    controller.done();
  }

  private void defineResourcesAction(NewController controller) {

    // These names and descriptions are reused by both report and pdf, so the two actions accept
    // the same resource and branch parameters.
    String branchParamStr = "branch";
    String branchDescription = "The Project Branch to retrieve information from";
    String resourceParamStr = "resource";
    String resourceDescription = "The Resource Key";

    // Marked internal, and its handler reads the shared settings; resource is required and branch
    // optional.
    NewAction reportAction = controller.createAction("report").setDescription("Get report for sqale model").setSince("1.0")
        .setInternal(true).setHandler(new ComponentPageRenderHandler(this.settings));
    reportAction.createParam(resourceParamStr).setDescription(resourceDescription).setRequired(true);
    reportAction.createParam(branchParamStr).setDescription(branchDescription).setRequired(false);

    // This action declares no parameters, and its handler gets no configuration.
    controller.createAction("load_old_model").setDescription(
            "The plugin will load SQALE model from previous versions of SonarQube languages and will tag all those rules"
                    + " with this SQALE model on the next analysis. Notice that new rules won't be tagged. This option only makes"
                    + " sense if you want to populate the rules with SQALE tags. Note that not all the rules will be tagged because "
                    + "SonarQube has changed too much.").setSince("1.3")
            .setHandler(new LoadOldModelHandler());

    controller.createAction("admin_page").setDescription("Render administration page for SQALE model.").setSince("1.3")
        .setInternal(true).setHandler(new AdminPageRenderHandler(this.settings));

    /* Le paramètre resource doit être rempli par la clef de la ressource
     */

    NewAction pdfAction = controller.createAction("pdf")
        .setDescription("Download SQALE report PDF for a given resource id and branch").setSince("1.5");
    // This handler is built without settings, unlike report.
    pdfAction.setHandler(new PdfDownloadActionHandler());
    pdfAction.createParam(resourceParamStr).setDescription(resourceDescription).setRequired(true);
    pdfAction.createParam(branchParamStr).setDescription(branchDescription).setRequired(false);
  }

}
