// Stand-in for the maker's API library (com.bralera.api): only the members this library calls.
package com.bralera.api.actuator.v1.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The reply of a peer's /actuator/info, where Spring Boot nests the version under "build".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BuildDto {

    private Build build;

    public Build getBuild() {
        return build;
    }

    public void setBuild(Build build) {
        this.build = build;
    }

    public String getVersion() {
        return build == null ? null : build.getVersion();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Build {

        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
