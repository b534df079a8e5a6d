// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.payload.dto;

/**
 * The account a device belongs to.
 */
public class AccountInfo {

    private Integer id;
    private boolean enabled;
    private Integer regionTagId;
    private ProviderInfo providerInfo;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getRegionTagId() {
        return regionTagId;
    }

    public void setRegionTagId(Integer regionTagId) {
        this.regionTagId = regionTagId;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    public void setProviderInfo(ProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }
}
