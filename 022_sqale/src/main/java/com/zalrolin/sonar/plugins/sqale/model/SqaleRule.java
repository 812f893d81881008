package com.zalrolin.sonar.plugins.sqale.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A rule of the model, named by its repository and key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SqaleRule {

  @XmlElement(name = "rule-repo")
  private String repository;

  @XmlElement(name = "rule-key")
  private String key;

  public String getRepository() {
    return repository;
  }

  public String getKey() {
    return key;
  }
}
