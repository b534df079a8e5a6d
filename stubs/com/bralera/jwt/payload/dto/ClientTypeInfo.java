// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.payload.dto;

/**
 * A named client type.
 */
public class ClientTypeInfo {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
