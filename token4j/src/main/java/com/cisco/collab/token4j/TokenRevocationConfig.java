package com.cisco.collab.token4j;

import com.cisco.collab.token4j.config.CiConfiguration;

import org.apache.commons.lang3.StringUtils;

/**
 * The token to revoke and the client that revokes it, built only through Builder.
 */
public final class TokenRevocationConfig {

    private String cisIdbApiServiceUrl;
    private String token;
    private String clientId;
    private String clientSecret;

    private TokenRevocationConfig() {
    }

    /**
     * @return a new builder instance
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCisIdbApiServiceUrl() {
        return cisIdbApiServiceUrl;
    }

    public String getToken() {
        return token;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public static final class Builder {
        private final TokenRevocationConfig config = new TokenRevocationConfig();

        private Builder() {
        }

        /**
         * @return built settings instance, with the CI URL from CiConfiguration when none was given
         */
        public TokenRevocationConfig build() {
            if (StringUtils.isEmpty(config.getCisIdbApiServiceUrl())) {
                config.cisIdbApiServiceUrl = CiConfiguration.getCisIdbApiServiceUrl();
            }
            return config;
        }

        /**
         * @param cisIdbApiServiceUrl CI API Service URL to be configured into the settings instance being built
         * @return this builder for fluent API usage
         */
        public Builder cisIdbApiServiceUrl(final String cisIdbApiServiceUrl) {
            this.config.cisIdbApiServiceUrl = cisIdbApiServiceUrl;
            return this;
        }

        /**
         * @param token the access token to revoke
         * @return this builder for fluent API usage
         */
        public Builder token(final String token) {
            this.config.token = token;
            return this;
        }

        /**
         * @param clientId client id to be configured into the settings instance being built
         * @return this builder for fluent API usage
         */
        public Builder clientId(final String clientId) {
            this.config.clientId = clientId;
            return this;
        }

        /**
         * @param clientSecret client secret to be configured into the settings instance being built
         * @return this builder for fluent API usage
         */
        public Builder clientSecret(final String clientSecret) {
            this.config.clientSecret = clientSecret;
            return this;
        }
    }
}
