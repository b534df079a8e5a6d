/*
 * Package-private cache value wrapping one locale code string; value() returns it unchanged.
 */
package com.bralera.tools.autoconfigure.bean.cache.locale;

import com.bralera.tools.autoconfigure.bean.cache.CacheValue;

record LocaleCode(String localeCode) implements CacheValue<String> {
    @Override
    public String value() {
        return localeCode();
    }
}
