/*
 * Builds relative image paths and later swaps the root URL placeholder for a real scheme and host.
 * Paths built with templateAdded true embed encoded width, height and mode placeholders from
 * UrlTemplateEncoder between the id and the file name.
 */
package com.bralera.tools.autoconfigure.bean.network.image;

public class RootUrlFilterConverter {

    public final String ROOT_URL_TEMPLATE = "@@rootURL@@";
    public final String ROOT_PROTOCOL_TEMPLATE = "@@rootProtocol@@";
    /**
     * Plain layout: getRelativePath("/img", 7L, "a.png", "png", false) gives /img/png/7/a.png.
     */
    public final String RELATIVE_URL_TEMPLATE = "/%s/%d/%s";
    public final String RELATIVE_URL_TEMPLATE_EXTENDED = "/%s/%d%s%s/%s";

    private final UrlTemplateEncoder urlTemplateEncoder;

    public RootUrlFilterConverter(UrlTemplateEncoder urlTemplateEncoder) {
        this.urlTemplateEncoder = urlTemplateEncoder;
    }

    public String getRootUrlTemplate() {
        return ROOT_URL_TEMPLATE;
    }

    public String getRootProtocolTemplate() {
        return ROOT_PROTOCOL_TEMPLATE;
    }

    public String getRelativePath(String pathPrefix, Long imageId, String fileName, String fileType) {
        // The four-argument form always includes the size and mode placeholders.
        return getRelativePath(pathPrefix, imageId, fileName, fileType, true);
    }

    public String getRelativePath(
            String pathPrefix,
            Long imageId,
            String fileName,
            String fileType,
            boolean templateAdded) {
        if (templateAdded) {
            return pathPrefix + String.format(
                    RELATIVE_URL_TEMPLATE_EXTENDED,
                    fileType,
                    imageId,
                    urlTemplateEncoder.WIDTH_HEIGHT_TEMPLATE,
                    urlTemplateEncoder.CUSTOM_IMAGE_MODE_TEMPLATE,
                    fileName);
        } else {
            return pathPrefix + String.format(
                    RELATIVE_URL_TEMPLATE,
                    fileType,
                    imageId,
                    fileName);
        }
    }

    public String filterWithRootURL(String urlTemplate, String schema, String host) {
        if (hasRootUrlTemplate(urlTemplate)) {
            return urlTemplate.replace(
                    ROOT_URL_TEMPLATE,
                    schema + "://" + host);
        } else {
            return urlTemplate;
        }
    }

    private boolean hasRootUrlTemplate(String urlTemplate) {
        return urlTemplate != null && urlTemplate.startsWith(ROOT_URL_TEMPLATE);
    }
}
