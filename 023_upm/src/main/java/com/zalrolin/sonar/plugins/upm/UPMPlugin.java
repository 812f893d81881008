package com.zalrolin.sonar.plugins.upm;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.upm.pages.UPMPageDefinition;
import com.zalrolin.sonar.plugins.upm.ws.UPMWebService;

import org.sonar.api.Plugin;

public class UPMPlugin implements Plugin {

  @Override
  public void define(Context context) {
    context.addExtension(UPMPageDefinition.class);
    context.addExtension(UPMWebService.class);
    context.addExtension(new ZalrolinLicenseWebService("zalrolinUniversalPluginManager"));
  }
}
