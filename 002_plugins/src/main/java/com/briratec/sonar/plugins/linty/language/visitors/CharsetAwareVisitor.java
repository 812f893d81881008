package com.briratec.sonar.plugins.linty.language.visitors;

import java.nio.charset.Charset;

/**
 * This interface allows a {@link Visitor} to be aware of the encoding used to decode the input.
 */
public interface CharsetAwareVisitor {

  /**
   * This method allows to set the encoding used to decode input contained in a file.
   */
  void setCharset(Charset charset);

}
