/*
 * Converts a language code string into another notation.
 */
package com.bralera.tools.autoconfigure.bean.common.language;

@FunctionalInterface
public interface LanguageFormat {

  String format(final String string);

}
