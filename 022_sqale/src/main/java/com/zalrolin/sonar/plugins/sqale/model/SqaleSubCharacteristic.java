package com.zalrolin.sonar.plugins.sqale.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A "chc" inside a characteristic; it groups the rules, each a "chc" of its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SqaleSubCharacteristic {

  @XmlElement(name = "name")
  private String name;

  @XmlElement(name = "chc")
  private List<SqaleRule> rule;

  public String getName() {
    return name;
  }

  public List<SqaleRule> getRule() {
    return rule;
  }
}
