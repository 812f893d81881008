/*
 * JAXB-mapped root of the quality model XML: the "sqale" element holds the list of characteristics
 * read from its "chc" children.
 */
package com.zalrolin.sonar.plugins.sqale.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sqale")
@XmlAccessorType(XmlAccessType.FIELD)
public class SqaleModel {

  /**
   * Field access means unmarshalling fills this field directly rather than going through the
   * setter.
   */
  @XmlElement(name = "chc")
  private List<SqaleCharacteristic> characteristic;

  public List<SqaleCharacteristic> getCharacteristic() {
    return characteristic;
  }

  public void setCharacteristic(List<SqaleCharacteristic> characteristic) {
    this.characteristic = characteristic;
  }
}
