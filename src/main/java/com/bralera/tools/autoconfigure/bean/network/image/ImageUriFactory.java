/*
 * Builds image URL strings for a path prefix and image id by appending a relative path from
 * RootUrlFilterConverter to a root. The first five methods start with the converter's root
 * placeholder, so a real scheme and host can be substituted later by filterWithRootURL. The last
 * three take the root URL directly from the caller. Every method returns null when the image id is
 * null, so callers must handle a missing URL.
 */
package com.bralera.tools.autoconfigure.bean.network.image;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class ImageUriFactory {

    private final Logger logger = LogManager.getLogger(ImageUriFactory.class);

    /**
     * Each file name becomes the last path segment, and the extension passed alongside it becomes
     * the first segment after the prefix.
     */
    public final String CUSTOM_TITLE_FILE_NAME_TEMPLATE = "title.jpg";
    public final String CUSTOM_LOGO_PNG_FILE_NAME_TEMPLATE = "logo.png";
    public final String CUSTOM_POSTER_FILE_NAME_TEMPLATE = "poster.png";
    public final String CUSTOM_POSTER_BACKGROUND_FILE_NAME_TEMPLATE = "background.jpg";
    public final String CUSTOM_CATEGORY_LOGO_NAME_TEMPLATE = "logo.jpg";
    public final String PROVISIONING_OPERATOR_LOGO_FILE_NAME = "logo.png";
    public final String PROVISIONING_BOOT_LOGO_FILE_NAME = "splash.bmp";
    public final String PROVISIONING_BANNER_FILE_NAME = "banner.png";
    /**
     * Supplies both the root placeholder and the relative path layout that every method here uses.
     */
    private final RootUrlFilterConverter rootUrlFilterConverter;

    public ImageUriFactory(RootUrlFilterConverter rootUrlFilterConverter) {
        this.rootUrlFilterConverter = rootUrlFilterConverter;
    }

    public String createTitleImage(String pathPrefix, Long imageId) {
        if (imageId != null) {
            return rootUrlFilterConverter.getRootUrlTemplate()
                    + rootUrlFilterConverter
                    .getRelativePath(
                            pathPrefix,
                            imageId,
                            CUSTOM_TITLE_FILE_NAME_TEMPLATE,
                            "jpg");
        }
        // Without this guard, %d would format a null id as the text null inside the URL.
        return null;
    }

    public String createChannelLogo(String pathPrefix, Long imageId) {
        if (imageId != null) {
            return rootUrlFilterConverter.getRootUrlTemplate()
                    + rootUrlFilterConverter
                    .getRelativePath(
                            pathPrefix,
                            imageId,
                            CUSTOM_LOGO_PNG_FILE_NAME_TEMPLATE,
                            "png");
        }
        return null;
    }

    public String createContentCategoryLogo(String pathPrefix, Long imageId) {
        if (imageId != null) {
            return rootUrlFilterConverter.getRootUrlTemplate()
                    + rootUrlFilterConverter
                    .getRelativePath(
                            pathPrefix,
                            imageId,
                            CUSTOM_CATEGORY_LOGO_NAME_TEMPLATE,
                            "jpg");
        }
        return null;
    }

    public String createPosterImage(String pathPrefix, Long imageId) {
        if (imageId != null) {
            return rootUrlFilterConverter.getRootUrlTemplate()
                    + rootUrlFilterConverter
                    .getRelativePath(
                            pathPrefix,
                            imageId,
                            CUSTOM_POSTER_FILE_NAME_TEMPLATE,
                            "png");
        }
        return null;
    }

    public String createPosterBackgroundImage(String pathPrefix, Long imageId) {
        if (imageId != null) {
            return rootUrlFilterConverter.getRootUrlTemplate()
                    + rootUrlFilterConverter
                    .getRelativePath(
                            pathPrefix,
                            imageId,
                            CUSTOM_POSTER_BACKGROUND_FILE_NAME_TEMPLATE,
                            "jpg");
        }
        return null;
    }

    /**
     * Uses the caller's rootUrl verbatim in place of the placeholder, so the result has nothing
     * left for filterWithRootURL to replace.
     */
    public String createLogo(String pathPrefix, Long imageId, String rootUrl) {
        if (imageId != null) {
            return rootUrl + rootUrlFilterConverter
                    .getRelativePath(
                            pathPrefix,
                            imageId,
                            PROVISIONING_OPERATOR_LOGO_FILE_NAME, "png");
        }
        return null;
    }

    /**
     * Follows the same layout as createLogo, with a bmp segment and the splash.bmp file name.
     */
    public String createBootLogo(String pathPrefix, Long imageId, String rootUrl) {
        if (imageId != null) {
            return rootUrl + rootUrlFilterConverter
                    .getRelativePath(
                            pathPrefix,
                            imageId,
                            PROVISIONING_BOOT_LOGO_FILE_NAME, "bmp");
        }
        return null;
    }

    public String createBanner(String pathPrefix, Long imageId, String rootUrl) {
        if (imageId != null) {
            return rootUrl + rootUrlFilterConverter
                    .getRelativePath(
                            pathPrefix,
                            imageId,
                            PROVISIONING_BANNER_FILE_NAME, "png");
        }
        return null;
    }
}
