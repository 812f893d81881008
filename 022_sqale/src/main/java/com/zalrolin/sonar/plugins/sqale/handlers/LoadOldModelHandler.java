/*
 * When the license check passes, loads a SQALE model and retags the matching server rules with the
 * lowercase name of the characteristic they fall under, then answers with a JSON status object.
 * handle builds a web-service client on the request's local connector and passes it to
 * loadSqaleModel. That method walks characteristics, subcharacteristics and rules, and looks up
 * each rule by "repository:key". For each rule found, it drops any of nine characteristic tags,
 * appends the new one and writes the tags back. The number of updates becomes the status text, and
 * the elapsed time is logged in whole seconds.
 */
package com.zalrolin.sonar.plugins.sqale.handlers;

import com.zalrolin.sonar.plugins.sqale.QualityModelLoader;
import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;
import com.zalrolin.sonar.plugins.sqale.data.Repositories;
import com.zalrolin.sonar.plugins.sqale.data.Repository;
import com.zalrolin.sonar.plugins.sqale.model.SqaleCharacteristic;
import com.zalrolin.sonar.plugins.sqale.model.SqaleModel;
import com.zalrolin.sonar.plugins.sqale.model.SqaleRule;
import com.zalrolin.sonar.plugins.sqale.model.SqaleSubCharacteristic;
import com.zalrolin.sonar.plugins.sqale.utils.SonarQubeUtils;

import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeRuleManager;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.utils.text.JsonWriter;
import org.sonar.api.utils.text.WriterException;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class LoadOldModelHandler implements RequestHandler{

  private static final Logger LOG = Loggers.get(LoadOldModelHandler.class);

  @Override
  public void handle(Request request, Response response) {
    LOG.info("SQALE: Requested to load old model...");
    Instant executionTimer = Instant.now();

    // The local connector sends web-service calls to the same server in-process, and every lookup
    // and tag update in loadSqaleModel goes through this one client.
    WsClient localWsClient = WsClientFactories.getLocal().newClient(request.localConnector());
    // Try-with-resources closes the writer. Only WriterException is caught here; failures for a
    // single rule are already absorbed inside loadSqaleModel.
    try (JsonWriter jsonWriter = response.newJsonWriter()) {
      /*
       * Check if the license is valid
       */
      if (QualityModelPlugin.getLicenseChecker().isValidLicense()) {
        LOG.info(
          "SQALE: loading old sqale model in your current rules configuration. This will tag the old rules with the SQALE model characteristics.");
        LOG.info(
          "If any of the rules were changed to match any other SQALE characteristic, this will reset your previous configuration.");
        LOG.info("New rules that didn't exist when SQALE was removed won't be changed.");

        int ruleCount = loadSqaleModel(localWsClient);
        // Produces, for example, {"status":"12 rules updated"}, where the count is the number of
        // repository:key updates, not the number of distinct model rules.
        jsonWriter.beginObject().prop("status", String.format("%s rules updated", ruleCount)).endObject().close();
      } else {
        jsonWriter.beginObject().
            prop("status", "No valid license for SQALE plugin. Check your settings.").
            endObject().close();
      }

    } catch (WriterException e) {
      LOG.warn("Unable to write JSON response for request: {}", e);
    }

    Instant executionFinish = Instant.now();
    // Integer division truncates, so a run of 1999 ms is logged as 1 s.
    long timeElapsed = Duration.between(executionTimer, executionFinish).toMillis() / 1000;
    LOG.info("SQALE old model request processed ( Elapsed time: {} s )", timeElapsed);
  }

  private int loadSqaleModel(WsClient localWsClient) {
    QualityModelLoader modelLoader = new QualityModelLoader();
    SqaleModel model = modelLoader.load();

    Repositories repositories = SonarQubeUtils.getRuleRepositories(localWsClient);

    SonarQubeRuleManager sonarQubeRuleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(localWsClient);

    int ruleCounter = 0;

    for (SqaleCharacteristic characteristic : model.getCharacteristic()) {
      LOG.debug("SQALE Loader: characteristic = " + characteristic.getName().toLowerCase());
      for (SqaleSubCharacteristic subCharacteristic : characteristic.getSubCharacteristic()) {
        LOG.debug("SQALE Loader: subcharacteristic = " + subCharacteristic.getName().toLowerCase());
        // A subcharacteristic without rules is skipped instead of failing the loop.
        if (subCharacteristic.getRule() != null) {
          for (SqaleRule rule : subCharacteristic.getRule()) {
            LOG.debug("SQALE Loader: rule = " + rule.getRepository() + ":" + rule.getKey());
            // The rule's own repository is always tried first. For "squid", every repository key
            // known to the server is added once, and the contains check keeps "squid" from being
            // added twice. With repositories squid and java, rule squid:S100 tries squid:S100 and
            // then java:S100.
            List<String> repositoryList = new ArrayList<>();
            repositoryList.add(rule.getRepository());
            if (rule.getRepository().equals("squid")) {
              Repository[] repositoryseq = repositories.getRepositories();
              for (Repository repo : repositoryseq) {
                if (!repositoryList.contains(repo.getKey())) {
                  repositoryList.add(repo.getKey());
                }
              }
            }
            for (String repo : repositoryList) {
              try {
                // A null result means the key no longer exists on the server, and the rule is
                // skipped without being counted.
                Rules.Rule sonarQubeRule = sonarQubeRuleManager.getRule(repo + ":" + rule.getKey());
                List<String> ruleTags = new ArrayList<>();
                if (sonarQubeRule != null) {
                  for (String tag : sonarQubeRule.getTags().getTagsList()) {
                    // Any of these nine tags is dropped so that the rule ends up with only the
                    // model's characteristic. All other tags are kept in their original order.
                    switch (tag) {
                      case "testability":
                      case "reliability":
                      case "changeability":
                      case "efficiency":
                      case "usability":
                      case "security":
                      case "maintainability":
                      case "portability":
                      case "reusability":
                        LOG.debug("Rule was tagged with sqale characteristic (" +
                            tag +
                            ") and will be reseted to default old sqale model.");
                        break;
                      default:
                        ruleTags.add(tag);
                    }
                  }
                  // Because an existing copy of this tag was removed above, re-running the load
                  // does not duplicate it.
                  ruleTags.add(characteristic.getName().toLowerCase());
                  SonarQubeUtils.updateRuleTags(localWsClient, sonarQubeRule, ruleTags);
                  LOG.debug("Rule " + rule.getKey() + " tagged with " + characteristic.getName().toLowerCase());
                  // Counted once per repository key, so a squid rule found in three repositories
                  // adds 3.
                  ruleCounter++;
                } else {
                  LOG.debug("Rule doesn't exist anymore and has been discarded.");
                }
              } catch (Exception ex) {
                LOG.debug("Error getting rule information: {}", ex.getMessage());
              }
            }
          }
        }
      }
    }
    return ruleCounter;
  }
}
