/*
 * Plugin entry point. It registers the report page, the render web service, the license setting
 * and a license web service built from the boot configuration, then initializes the license
 * checker from the same context.
 */
package com.zalrolin.sonar.plugins.rating;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.rating.utils.RatingReportUtils;

import org.sonar.api.Plugin;

/** Rating Report Plugin. */
public class RatingReportPlugin implements Plugin {

  @Override
  public void define(Context context) {
    context.addExtension(RatingReportPageDefinition.class);
    context.addExtension(RatingReportWebService.class);
    context.addExtensions(RatingReportProperties.getProperties());
    context.addExtension(new ZalrolinLicenseWebService(context.getBootConfiguration(), RatingReportProperties.PLUGIN_KEY));
    RatingReportUtils.initLicenseChecker(context);
  }
}
