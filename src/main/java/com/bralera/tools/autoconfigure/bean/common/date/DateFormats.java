package com.bralera.tools.autoconfigure.bean.common.date;

/**
 * Common date and timestamp formats used in system
 */
public interface DateFormats {

    /**
     * XXX writes the offset with a colon, e.g. +02:00, and Z for zero offset.
     */
    String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * ZZZ writes the offset without a colon, e.g. +0200.
     */
    String NO_COLON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZ";
    /**
     * Carries no offset; the zone must be supplied separately.
     */
    String NO_TIMEZONE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    String INVERTED_DOTTED_DATE_FORMAT = "dd.MM.yyyy'T'HH:mm:ss";

    String EPG_REQUEST_DATE_FORMAT = "yyyy-MM-dd";

    String DD_MM_YYYY_HH_mm_ss_SSS = "dd.MM.yyyy HH:mm:ss.SSS";
    String FLUSSONIC_URL_FORMAT = "yyyy/MM/dd/HH/mm";

    /**
     * Dates in reports must follow dd.MM.yyyy format
     */
    String REPORT_DD_MM_YYYY_DOTTED = "dd.MM.yyyy";
    /**
     * Dates in reports must follow yyyy-MM-dd format
     */
    String REPORT_DD_MM_YYYY_DASHED = "yyyy-MM-dd";
}
