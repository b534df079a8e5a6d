/*
 * Turns underscores into hyphens, so "en_US" becomes "en-US"; null or empty input is returned as
 * given.
 */
package com.bralera.tools.autoconfigure.bean.common.language.impl;

import com.bralera.tools.autoconfigure.bean.common.language.LanguageFormat;

import org.apache.commons.lang3.StringUtils;

public class UnderScoreLanguageFormat implements LanguageFormat {

  @Override
  public String format(final String languageCode) {
    if (!StringUtils.isEmpty(languageCode)) {
      return languageCode.replaceAll("_", "-");
    }
    return languageCode;
  }

}
