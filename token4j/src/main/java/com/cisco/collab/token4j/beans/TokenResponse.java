/*
 * Holds a token response that Jackson maps from snake_case keys, with unknown keys ignored. It
 * also keeps derived deadlines in epoch milliseconds. Each call to setExpiresIn or
 * setRefreshTokenExpiresIn stamps a deadline at the current clock plus 80% of the given lifetime,
 * so a deadline reflects when the setter ran, not when the token was issued. The copy constructor
 * carries those deadlines over unchanged.
 */
package com.cisco.collab.token4j.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TokenResponse {

    /**
     * This class only stores and copies the BeanType; it never reads it to make a decision.
     */
    public enum BeanType {
        NEW,
        REFRESH
    }

    /**
     * This is the share of a lifetime used for the deadlines; a 3600 s token gets a deadline
     * 2,880,000 ms after its setter runs.
     */
    private static final double FACTOR_ABSOLUTE_EXPIRY_TIME = 0.8;

    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("token_type")
    private String tokenType;
    @JsonProperty("expires_in")
    private long expiresIn;
    @JsonProperty("refresh_token_expires_in")
    private long refreshTokenExpiresIn;
    /**
     * These are early refresh deadlines, not true expiry times. Each stays 0 until its setter
     * runs.
     */
    private long absoluteExpiryTimeOfAccessToken;
    private long absoluteExpiryTimeOfRefreshToken;
    private BeanType beanType;

    /**
     * Copies the deadlines as they are instead of recomputing them, so the copy falls due at the
     * same moment as the source. A null source throws IllegalArgumentException.
     */
    public TokenResponse(TokenResponse token) {
        if(token == null) {
            throw new IllegalArgumentException("TokenResponse must not be null");
        }
        this.refreshToken = token.refreshToken;
        this.accessToken = token.accessToken;
        this.tokenType = token.tokenType;
        this.expiresIn = token.expiresIn;
        this.refreshTokenExpiresIn = token.refreshTokenExpiresIn;
        this.absoluteExpiryTimeOfAccessToken = token.absoluteExpiryTimeOfAccessToken;
        this.absoluteExpiryTimeOfRefreshToken = token.absoluteExpiryTimeOfRefreshToken;
        this.beanType = token.beanType;
    }

    public TokenResponse() {}

    public final BeanType getBeanType() { return beanType; }
    public final void setBeanType(BeanType beanType) { this.beanType = beanType; }

    public final String getRefreshToken() { return refreshToken; }
    public final void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }

    public final String getAccessToken() { return accessToken; }
    public final void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public final String getTokenType() { return tokenType; }
    public final void setTokenType(String tokenType) { this.tokenType = tokenType; }

    public final long getExpiresIn() { return expiresIn; }
    /**
     * Each call recomputes the access deadline from the current clock, so setting the same value
     * later pushes the deadline forward.
     */
    public final void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
        this.absoluteExpiryTimeOfAccessToken = calculateAbsoluteTimeFromExpiryTime(expiresIn);
    }

    public final long getRefreshTokenExpiresIn() { return refreshTokenExpiresIn; }
    public final void setRefreshTokenExpiresIn(long refreshTokenExpiresIn) {
        this.refreshTokenExpiresIn = refreshTokenExpiresIn;
        this.absoluteExpiryTimeOfRefreshToken = calculateAbsoluteTimeFromExpiryTime(refreshTokenExpiresIn);
    }

    public final long getAbsoluteExpiryTimeOfAccessToken() {
        return absoluteExpiryTimeOfAccessToken;
    }

    public final long getAbsoluteExpiryTimeOfRefreshToken() {
        return absoluteExpiryTimeOfRefreshToken;
    }

    /**
     * Only the refresh deadline has a direct setter. The access deadline changes only through
     * setExpiresIn or the copy constructor.
     */
    public final void setAbsoluteExpiryTimeOfRefreshToken(long absoluteExpiryTimeOfRefreshToken) {
        this.absoluteExpiryTimeOfRefreshToken = absoluteExpiryTimeOfRefreshToken;
    }

    /**
     * Converts the lifetime from seconds to milliseconds, scales it by 0.8 and truncates the
     * result. For example, 600 s gives 480,000 ms added to now; 0 gives now, and a negative
     * lifetime gives a time in the past.
     */
    private long calculateAbsoluteTimeFromExpiryTime(long expiryTime) {
        /* 80% of the expiry time of the token will be the absolute expiry time calculated to be sure to get a new token
        before the token expiry time. */
        return System.currentTimeMillis() + (long)(TimeUnit.SECONDS.toMillis(expiryTime) * FACTOR_ABSOLUTE_EXPIRY_TIME);
    }

}
