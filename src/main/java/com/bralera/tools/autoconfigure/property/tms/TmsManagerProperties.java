/*
 * Collects twenty-five service endpoint URLs that Spring Boot binds from properties under
 * tvip.tms.manager. The binder matches each relaxed key to a setter by name, so
 * tvip.tms.manager.finite-state-endpoint reaches setFiniteStateEndpoint. Each field starts as a
 * loopback HTTP address on its own port between 8650 and 8756. This keeps the defaults apart from
 * one another and clear of the 8600 to 8645 range that TmsGatewayProperties uses. Getters hand
 * back the stored string, and toString lists all twenty-five values in declaration order.
 */
package com.bralera.tools.autoconfigure.property.tms;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "tvip.tms.manager")
public class TmsManagerProperties {

    /**
     * The first twenty fields, down to providerEndpoint, take ports that rise with declaration
     * order, from 8650 here to 8705; the five fields after that use other slots.
     */
    private String adminApiEndpoint     = "http://127.0.0.1:8650";

    /**
     * This field defaults to 8651. It is separate from the casEndpoint in CasManagerProperties,
     * which defaults to 8450 and is bound under a different prefix.
     */
    private String casEndpoint          = "http://127.0.0.1:8651";

    private String commandEndpoint      = "http://127.0.0.1:8653";

    /**
     * epgEndpoint sits six ports above commandEndpoint, at 8659, and no field in this class uses
     * 8654 to 8658.
     */
    private String epgEndpoint          = "http://127.0.0.1:8659";

    private String fileEndpoint         = "http://127.0.0.1:8662";

    private String mediaEndpoint        = "http://127.0.0.1:8663";

    private String profileEndpoint      = "http://127.0.0.1:8665";

    private String reportEndpoint       = "http://127.0.0.1:8668";

    /**
     * rhcEndpoint on 8669 and rhcBusEndpoint on 8683 are distinct settings, so changing one leaves
     * the other at its default.
     */
    private String rhcEndpoint          = "http://127.0.0.1:8669";

    private String searchEndpoint       = "http://127.0.0.1:8671";

    /**
     * Unlike most fields here, this name keeps the Api part, matching getTvipApiEndpoint and
     * setTvipApiEndpoint; the binder therefore reads it from the key tvip-api-endpoint.
     */
    private String tvipApiEndpoint      = "http://127.0.0.1:8674";

    private String vncEndpoint          = "http://127.0.0.1:8677";

    private String vodEndpoint          = "http://127.0.0.1:8678";

    private String weatherEndpoint      = "http://127.0.0.1:8680";

    private String rhcBusEndpoint       = "http://127.0.0.1:8683";

    /**
     * Relaxed binding maps either finite-state-endpoint or finiteStateEndpoint onto this
     * camel-case field.
     */
    private String finiteStateEndpoint  = "http://127.0.0.1:8686";

    /**
     * statsEndpoint and auditEndpoint are ten ports apart, the widest gap among the first twenty
     * defaults.
     */
    private String statsEndpoint        = "http://127.0.0.1:8689";

    private String auditEndpoint        = "http://127.0.0.1:8699";

    private String flEndpoint           = "http://127.0.0.1:8702";

    private String providerEndpoint     = "http://127.0.0.1:8705";

    /**
     * Port 8679 falls between vodEndpoint on 8678 and weatherEndpoint on 8680, outside the rising
     * sequence above, and no other field here uses it.
     */
    private String megogoEndpoint       = "http://127.0.0.1:8679";

    /**
     * Port 8696 likewise sits inside the gap between statsEndpoint on 8689 and auditEndpoint on
     * 8699.
     */
    private String mdsEndpoint          = "http://127.0.0.1:8696";

    /**
     * The last three fields sit above every other default, at 8750, 8753 and 8756.
     */
    private String vijuEndpoint         = "http://127.0.0.1:8750";

    private String startEndpoint        = "http://127.0.0.1:8753";

    private String smsEndpoint          = "http://127.0.0.1:8756";

    /**
     * Accessor pairs follow declaration order. Because binding goes by name, a new setting needs
     * only a matching field and setter to be bound, but it appears in toString only if it is added
     * there as well.
     */
    public String getAdminApiEndpoint() {
        return adminApiEndpoint;
    }

    /**
     * Every setter stores its argument as given, so a null or malformed URL replaces the default
     * with no complaint at this level.
     */
    public void setAdminApiEndpoint(String adminApiEndpoint) {
        this.adminApiEndpoint = adminApiEndpoint;
    }

    public String getCasEndpoint() {
        return casEndpoint;
    }

    public void setCasEndpoint(String casEndpoint) {
        this.casEndpoint = casEndpoint;
    }

    public String getCommandEndpoint() {
        return commandEndpoint;
    }

    public void setCommandEndpoint(String commandEndpoint) {
        this.commandEndpoint = commandEndpoint;
    }

    public String getEpgEndpoint() {
        return epgEndpoint;
    }

    public void setEpgEndpoint(String epgEndpoint) {
        this.epgEndpoint = epgEndpoint;
    }

    public String getFileEndpoint() {
        return fileEndpoint;
    }

    public void setFileEndpoint(String fileEndpoint) {
        this.fileEndpoint = fileEndpoint;
    }

    public String getMediaEndpoint() {
        return mediaEndpoint;
    }

    public void setMediaEndpoint(String mediaEndpoint) {
        this.mediaEndpoint = mediaEndpoint;
    }

    public String getProfileEndpoint() {
        return profileEndpoint;
    }

    public void setProfileEndpoint(String profileEndpoint) {
        this.profileEndpoint = profileEndpoint;
    }

    public String getReportEndpoint() {
        return reportEndpoint;
    }

    public void setReportEndpoint(String reportEndpoint) {
        this.reportEndpoint = reportEndpoint;
    }

    public String getRhcEndpoint() {
        return rhcEndpoint;
    }

    public void setRhcEndpoint(String rhcEndpoint) {
        this.rhcEndpoint = rhcEndpoint;
    }

    public String getSearchEndpoint() {
        return searchEndpoint;
    }

    public void setSearchEndpoint(String searchEndpoint) {
        this.searchEndpoint = searchEndpoint;
    }

    public String getTvipApiEndpoint() {
        return tvipApiEndpoint;
    }

    public void setTvipApiEndpoint(String tvipApiEndpoint) {
        this.tvipApiEndpoint = tvipApiEndpoint;
    }

    public String getVncEndpoint() {
        return vncEndpoint;
    }

    public void setVncEndpoint(String vncEndpoint) {
        this.vncEndpoint = vncEndpoint;
    }

    public String getVodEndpoint() {
        return vodEndpoint;
    }

    public void setVodEndpoint(String vodEndpoint) {
        this.vodEndpoint = vodEndpoint;
    }

    public String getWeatherEndpoint() {
        return weatherEndpoint;
    }

    public void setWeatherEndpoint(String weatherEndpoint) {
        this.weatherEndpoint = weatherEndpoint;
    }

    public String getRhcBusEndpoint() {
        return rhcBusEndpoint;
    }

    public void setRhcBusEndpoint(String rhcBusEndpoint) {
        this.rhcBusEndpoint = rhcBusEndpoint;
    }

    public String getFiniteStateEndpoint() {
        return finiteStateEndpoint;
    }

    public void setFiniteStateEndpoint(String finiteStateEndpoint) {
        this.finiteStateEndpoint = finiteStateEndpoint;
    }

    public String getStatsEndpoint() {
        return statsEndpoint;
    }

    /**
     * Written on one line, but it behaves exactly like the other setters.
     */
    public void setStatsEndpoint(String statsEndpoint) {this.statsEndpoint = statsEndpoint; }

    public String getAuditEndpoint() {
        return auditEndpoint;
    }

    public void setAuditEndpoint(String auditEndpoint) {
        this.auditEndpoint = auditEndpoint;
    }

    public String getFlEndpoint() {
        return flEndpoint;
    }

    public void setFlEndpoint(String flEndpoint) {
        this.flEndpoint = flEndpoint;
    }

    public String getProviderEndpoint() {
        return providerEndpoint;
    }

    public void setProviderEndpoint(String providerEndpoint) {
        this.providerEndpoint = providerEndpoint;
    }

    public String getMegogoEndpoint() {
        return megogoEndpoint;
    }

    public void setMegogoEndpoint(String megogoEndpoint) {
        this.megogoEndpoint = megogoEndpoint;
    }

    public String getMdsEndpoint() {
        return mdsEndpoint;
    }

    public void setMdsEndpoint(String mdsEndpoint) {
        this.mdsEndpoint = mdsEndpoint;
    }

    /**
     * One-line accessor pairs, here and for smsEndpoint, work the same as the expanded ones.
     */
    public String getVijuEndpoint() { return vijuEndpoint; }

    public void setVijuEndpoint(String vijuEndpoint) { this.vijuEndpoint = vijuEndpoint; }

    public String getStartEndpoint() {
        return startEndpoint;
    }

    public void setStartEndpoint(String startEndpoint) {
        this.startEndpoint = startEndpoint;
    }

    public String getSmsEndpoint() { return smsEndpoint; }

    public void setSmsEndpoint(String smsEndpoint) { this.smsEndpoint = smsEndpoint; }

    @Override
    public String toString() {
        // Each endpoint is wrapped in single quotes and printed in declaration order; a null field
        // shows as 'null' because concatenation converts it.
        return "TmsManagerProperties{" +
                "adminApiEndpoint='" + adminApiEndpoint + '\'' +
                ", casEndpoint='" + casEndpoint + '\'' +
                ", commandEndpoint='" + commandEndpoint + '\'' +
                ", epgEndpoint='" + epgEndpoint + '\'' +
                ", fileEndpoint='" + fileEndpoint + '\'' +
                ", mediaEndpoint='" + mediaEndpoint + '\'' +
                ", profileEndpoint='" + profileEndpoint + '\'' +
                ", reportEndpoint='" + reportEndpoint + '\'' +
                ", rhcEndpoint='" + rhcEndpoint + '\'' +
                ", searchEndpoint='" + searchEndpoint + '\'' +
                ", tvipApiEndpoint='" + tvipApiEndpoint + '\'' +
                ", vncEndpoint='" + vncEndpoint + '\'' +
                ", vodEndpoint='" + vodEndpoint + '\'' +
                ", weatherEndpoint='" + weatherEndpoint + '\'' +
                ", rhcBusEndpoint='" + rhcBusEndpoint + '\'' +
                ", finiteStateEndpoint='" + finiteStateEndpoint + '\'' +
                ", statsEndpoint='" + statsEndpoint + '\'' +
                ", auditEndpoint='" + auditEndpoint + '\'' +
                ", flEndpoint='" + flEndpoint + '\'' +
                ", providerEndpoint='" + providerEndpoint + '\'' +
                ", megogoEndpoint='" + megogoEndpoint + '\'' +
                ", mdsEndpoint='" + mdsEndpoint + '\'' +
                ", vijuEndpoint='" + vijuEndpoint + '\'' +
                ", startEndpoint='" + startEndpoint + '\'' +
                ", smsEndpoint='" + smsEndpoint + '\'' +
                '}';
    }
}
