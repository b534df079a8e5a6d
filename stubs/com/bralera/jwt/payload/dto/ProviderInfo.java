// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.payload.dto;

/**
 * The provider of an account or a device.
 */
public class ProviderInfo {

    private Integer id;
    private boolean enabled;
    private Integer regionTagId;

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
}
