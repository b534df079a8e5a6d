/*
 * Precomputes URL-encoded width, height and mode placeholder path segments for image URLs; if
 * encoding throws, the stack trace is logged and an empty segment is used instead.
 */
package com.bralera.tools.autoconfigure.bean.network.image;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.net.URLEncoder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UrlTemplateEncoder {

    private final Logger logger = LogManager.getLogger(UrlTemplateEncoder.class);

    private final String encoding = "UTF-8";
    private final String WIDTH_TEMPLATE = "${w}";
    private final String HEIGHT_TEMPLATE = "${h}";
    public final String IMAGE_MODE_TEMPLATE = "${mode}";
    /**
     * Evaluated at construction: WIDTH_HEIGHT_TEMPLATE becomes /%24%7Bw%7D/%24%7Bh%7D, and
     * CUSTOM_IMAGE_MODE_TEMPLATE becomes /%24%7Bmode%7D.
     */
    public final String WIDTH_HEIGHT_TEMPLATE = generateEncodedImageURLTemplate();
    public final String CUSTOM_IMAGE_MODE_TEMPLATE = generateEncodedImageModeTemplate();

    public String generateEncodedImageURLTemplate() {
        try {
            return "/" + URLEncoder.encode(WIDTH_TEMPLATE, encoding) + "/" + URLEncoder.encode(HEIGHT_TEMPLATE, encoding);
        } catch (Exception e) {
            logger.error("{}", ExceptionTokenizer.stringifyStackTrace(e));
            return "";
        }
    }

    public String generateEncodedImageModeTemplate() {
        try {
            return "/" + URLEncoder.encode(IMAGE_MODE_TEMPLATE, encoding);
        } catch (Exception e) {
            logger.error("{}", ExceptionTokenizer.stringifyStackTrace(e));
            return "";
        }
    }
}
