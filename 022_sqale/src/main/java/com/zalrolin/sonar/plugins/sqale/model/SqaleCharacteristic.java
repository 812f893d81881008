package com.zalrolin.sonar.plugins.sqale.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A top-level "chc" of the model: its name, lower-cased, is the tag given to its rules.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SqaleCharacteristic {

  @XmlElement(name = "name")
  private String name;

  @XmlElement(name = "chc")
  private List<SqaleSubCharacteristic> subCharacteristic = new ArrayList<>();

  public String getName() {
    return name;
  }

  public List<SqaleSubCharacteristic> getSubCharacteristic() {
    return subCharacteristic;
  }
}
