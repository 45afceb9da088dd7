/*
 * Holds a bearer token result that Jackson reads from JSON. The capitalized keys "BearerToken" and
 * "AccountExpiration" map to bean properties, and any other keys in the payload are ignored.
 */
package com.cisco.collab.token4j.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Encapsulates the result of a bearer token request.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BearerTokenResponse {
    private String bearerToken;
    /**
     * This is a boxed Integer, so it stays null when the JSON has no AccountExpiration key.
     */
    private Integer accountExpiration;

    @JsonProperty("BearerToken")
    public String getBearerToken() {
        return bearerToken;
    }

    @JsonProperty("BearerToken")
    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    @JsonProperty("AccountExpiration")
    public Integer getAccountExpiration() {
        return accountExpiration;
    }

    @JsonProperty("AccountExpiration")
    public void setAccountExpiration(Integer accountExpiration) {
        this.accountExpiration = accountExpiration;
    }
}
