/*
 * Loads the bundled quality model and checks its nine characteristics, that each has
 * sub-characteristics with rules, and that every rule reads as repository:key.
 */
package com.zalrolin.sonar.plugins.sqale;

import com.zalrolin.sonar.plugins.sqale.model.SqaleCharacteristic;
import com.zalrolin.sonar.plugins.sqale.model.SqaleModel;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class QualityModelLoaderTest {

  @Test
  void bundled_model_names_the_nine_characteristics_with_their_rules() {
    SqaleModel model = new QualityModelLoader().load();

    // Names are compared lower-cased and in any order, so case and order in the model file don't
    // matter here.
    assertThat(model.getCharacteristic().stream().map(c -> c.getName().toLowerCase()).collect(Collectors.toList()))
      .containsExactlyInAnyOrder("reusability", "portability", "maintainability", "security", "usability", "efficiency",
        "changeability", "reliability", "testability");
    for (SqaleCharacteristic characteristic : model.getCharacteristic()) {
      assertThat(characteristic.getSubCharacteristic()).isNotEmpty()
        .allSatisfy(sub -> assertThat(sub.getRule()).isNotEmpty()
          .allSatisfy(rule -> assertThat(rule.getRepository() + ":" + rule.getKey()).matches("[A-Za-z]+:[A-Za-z0-9]+")));
    }
    // Unlike the names above, this checks the model's own order.
    assertThat(model.getCharacteristic().get(0).getSubCharacteristic().get(0).getName()).isEqualTo("Modularity");
  }
}
