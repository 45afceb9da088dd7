/*
 * Body of a bearer token request. Jackson maps each getter and setter pair to the JSON fields
 * name, password and adminUser.
 */
package com.cisco.collab.token4j.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Encapsulates the credentials of a bearer token request.
 */
public class BearerTokenRequest {
    private String name;
    private String password;
    /**
     * A primitive boolean, so adminUser is written as false unless it is set.
     */
    private boolean adminUser;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }

    @JsonProperty("adminUser")
    public boolean isAdminUser() {
        return adminUser;
    }

    @JsonProperty("adminUser")
    public void setAdminUser(boolean adminUser) {
        this.adminUser = adminUser;
    }
}
