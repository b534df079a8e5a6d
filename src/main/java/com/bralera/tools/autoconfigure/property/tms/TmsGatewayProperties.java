/*
 * Collects eleven service endpoint URLs that Spring Boot binds from properties under
 * tvip.tms.gateway. Each key is derived from a field name, so tvip.tms.gateway.admin-api-endpoint
 * sets adminApiEndpoint. Every field starts at a loopback HTTP address on a port between 8600 and
 * 8645, so a setting that is never configured still yields a URL. Getters return the stored string
 * unchanged, and toString prints all eleven values.
 */
package com.bralera.tools.autoconfigure.property.tms;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "tvip.tms.gateway")
public class TmsGatewayProperties {

    /**
     * Ports rise in field order, from 8600 for this field up to 8645 for vncEndpoint, so no two
     * defaults collide.
     */
    private String adminApiEndpoint         = "http://127.0.0.1:8600";

    private String activationApiEndpoint    = "http://127.0.0.1:8603";

    private String casApiEndpoint           = "http://127.0.0.1:8605";

    private String fileApiEndpoint          = "http://127.0.0.1:8610";

    private String commandApiEndpoint       = "http://127.0.0.1:8613";

    private String billingApiEndpoint       = "http://127.0.0.1:8616";

    private String providerApiEndpoint      = "http://127.0.0.1:8620";

    private String tvipApiEndpoint          = "http://127.0.0.1:8630";

    private String rhcApiEndpoint           = "http://127.0.0.1:8635";

    /**
     * The default uses the http scheme like the fields around it; any string the binder supplies
     * replaces it as given.
     */
    private String webSocketEndpoint        = "http://127.0.0.1:8640";

    private String vncEndpoint              = "http://127.0.0.1:8645";

    /**
     * Getter and setter pairs follow field order, but the binder matches each key to a setter by
     * name, so reordering them changes nothing.
     */
    public String getAdminApiEndpoint() {
        return adminApiEndpoint;
    }

    /**
     * Setters store the argument as passed, so any value, null included, replaces the default.
     */
    public void setAdminApiEndpoint(String adminApiEndpoint) {
        this.adminApiEndpoint = adminApiEndpoint;
    }

    public String getActivationApiEndpoint() {
        return activationApiEndpoint;
    }

    public void setActivationApiEndpoint(String activationApiEndpoint) {
        this.activationApiEndpoint = activationApiEndpoint;
    }

    public String getCasApiEndpoint() {
        return casApiEndpoint;
    }

    public void setCasApiEndpoint(String casApiEndpoint) {
        this.casApiEndpoint = casApiEndpoint;
    }

    public String getFileApiEndpoint() {
        return fileApiEndpoint;
    }

    public void setFileApiEndpoint(String fileApiEndpoint) {
        this.fileApiEndpoint = fileApiEndpoint;
    }

    public String getCommandApiEndpoint() {
        return commandApiEndpoint;
    }

    public void setCommandApiEndpoint(String commandApiEndpoint) {
        this.commandApiEndpoint = commandApiEndpoint;
    }

    public String getBillingApiEndpoint() {
        return billingApiEndpoint;
    }

    public void setBillingApiEndpoint(String billingApiEndpoint) {
        this.billingApiEndpoint = billingApiEndpoint;
    }

    public String getProviderApiEndpoint() {
        return providerApiEndpoint;
    }

    public void setProviderApiEndpoint(String providerApiEndpoint) {
        this.providerApiEndpoint = providerApiEndpoint;
    }

    /**
     * These one-line accessors behave exactly like the multi-line pairs above.
     */
    public String getTvipApiEndpoint() { return tvipApiEndpoint; }

    public void setTvipApiEndpoint(String tvipApiEndpoint) { this.tvipApiEndpoint = tvipApiEndpoint; }

    public String getRhcApiEndpoint() { return rhcApiEndpoint; }

    public void setRhcApiEndpoint(String rhcApiEndpoint) { this.rhcApiEndpoint = rhcApiEndpoint; }

    public String getWebSocketEndpoint() {
        return webSocketEndpoint;
    }

    public void setWebSocketEndpoint(String webSocketEndpoint) {
        this.webSocketEndpoint = webSocketEndpoint;
    }

    public String getVncEndpoint() {
        return vncEndpoint;
    }

    public void setVncEndpoint(String vncEndpoint) {
        this.vncEndpoint = vncEndpoint;
    }

    @Override
    public String toString() {
        // Fields appear in alphabetical order through providerApiEndpoint and then in declaration
        // order, each wrapped in single quotes; a null endpoint prints as 'null'.
        return "TmsGatewayProperties{" +
                "activationApiEndpoint='" + activationApiEndpoint + '\'' +
                ", adminApiEndpoint='" + adminApiEndpoint + '\'' +
                ", billingApiEndpoint='" + billingApiEndpoint + '\'' +
                ", casApiEndpoint='" + casApiEndpoint + '\'' +
                ", commandApiEndpoint='" + commandApiEndpoint + '\'' +
                ", fileApiEndpoint='" + fileApiEndpoint + '\'' +
                ", providerApiEndpoint='" + providerApiEndpoint + '\'' +
                ", tvipApiEndpoint='" + tvipApiEndpoint + '\'' +
                ", rhcApiEndpoint='" + rhcApiEndpoint + '\'' +
                ", webSocketEndpoint='" + webSocketEndpoint + '\'' +
                ", vncEndpoint='" + vncEndpoint + '\'' +
                '}';
    }
}
