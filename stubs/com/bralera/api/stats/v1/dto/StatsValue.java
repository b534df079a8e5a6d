// Stand-in for the maker's API library (com.bralera.api): only the members this library calls.
package com.bralera.api.stats.v1.dto;

/**
 * One named statistic.
 */
public class StatsValue {

    private String key;
    private Long value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }
}
