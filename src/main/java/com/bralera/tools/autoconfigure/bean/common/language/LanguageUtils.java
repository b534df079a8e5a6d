/*
 * Normalises and matches language codes. Formatting goes through a LanguageFormat strategy,
 * parseLanguageCode picks the highest-weighted range from an Accept-Language style string, and
 * matchingLanguageCode maps a client code onto one of a known set.
 */
package com.bralera.tools.autoconfigure.bean.common.language;

import com.bralera.tools.autoconfigure.bean.common.language.impl.UnderScoreLanguageFormat;

import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class LanguageUtils {

  public static String formatUnderscore(final String languageCode) {
    return format(languageCode, new UnderScoreLanguageFormat());
  }

  public static String format(final String languageCode, final LanguageFormat languageFormat) {
    return languageFormat.format(languageCode);
  }

  public static String parseLanguageCode(final String languageCode) throws Exception {
    if (!StringUtils.isEmpty(languageCode)) {
      // The sort is stable, so among equal weights the first listed range wins; "en;q=0.5,de"
      // returns "de" because its weight defaults to 1.0. Malformed input throws from
      // LanguageRange.parse.
      return Locale.LanguageRange.parse(languageCode)
          .stream()
          .sorted(Comparator.comparing(Locale.LanguageRange::getWeight).reversed())
          .map(Locale.LanguageRange::getRange)
          .findFirst()
          .orElse(null);
    }
    return null;
  }

  public static Optional<String> matchingLanguageCode(final Set<String> originalLanguageCodes,
                                                      final String clientLanguageCode) {
    if (clientLanguageCode != null && clientLanguageCode.length() >= 2 && !CollectionUtils.isEmpty(originalLanguageCodes)) {
      final String languageCode = clientLanguageCode.toLowerCase();
      // An exact case-insensitive match is tried first and returns the stored spelling.
      final Optional<String> exactMatchingCode =
          originalLanguageCodes.stream().filter(Objects::nonNull)
              .filter(originalLanguageCode -> originalLanguageCode.toLowerCase().equals(languageCode))
              .findFirst();
      if (exactMatchingCode.isPresent()) {
        return exactMatchingCode;
      }
      // Otherwise the first two letters decide: client "en-US" against {"EN_gb", "fr"} returns
      // "EN_gb", and with several candidates the set's iteration order picks.
      return originalLanguageCodes.stream().filter(Objects::nonNull)
          .filter(originalLanguageCode -> originalLanguageCode.length() > 1)
          .filter(originalLanguageCode -> originalLanguageCode.toLowerCase().substring(0, 2)
              .equals(languageCode.substring(0, 2)))
          .findFirst();
    }
    return Optional.empty();
  }

}
