/*
 * Jackson ObjectMapper preset so that reading JSON skips properties with no matching field,
 * java.time values are handled by JavaTimeModule, and dates are written as numeric timestamps.
 */
package com.bralera.tools.autoconfigure.bean.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class CustomObjectMapper extends ObjectMapper {

    public CustomObjectMapper() {
        super();
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        registerModule(new JavaTimeModule());
    }

}
