// Stand-in for the maker's JWT library (com.bralera.jwt): only the members this library calls.
package com.bralera.jwt.payload.dto;

import java.util.Objects;

/**
 * Identity of a service instance, carried as the payload of service tokens.
 */
public class ServiceInfo {

    private String code;
    private String uuid;
    private String name;
    private String url;
    private String type;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceInfo that)) return false;
        return Objects.equals(code, that.code) && Objects.equals(uuid, that.uuid) && Objects.equals(name, that.name)
                && Objects.equals(url, that.url) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, uuid, name, url, type);
    }

    @Override
    public String toString() {
        return "ServiceInfo{code='" + code + "', uuid='" + uuid + "', name='" + name + "', url='" + url
                + "', type='" + type + "'}";
    }
}
