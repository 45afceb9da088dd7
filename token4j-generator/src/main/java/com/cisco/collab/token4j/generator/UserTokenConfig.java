package com.cisco.collab.token4j.generator;

import com.cisco.collab.token4j.TokenScope;
import com.cisco.collab.token4j.config.CiConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Client and login settings of {@link UserTokenGenerator}, built only through Builder.
 */
public final class UserTokenConfig {

    /**
     * Whether CI is asked for a self-contained token (jwt) or a long token; null asks for neither.
     */
    public enum SelfContained {
        SELF_CONTAINED,
        NOT_SELF_CONTAINED
    }

    private String cisIdbApiServiceUrl;
    private String clientId;
    private String clientSecret;
    private String redirectUrl;
    private final List<TokenScope> scopes = new ArrayList<>();
    private SelfContained selfContained;

    private UserTokenConfig() {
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

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * @return an unmodifiable view of the token scopes
     */
    public List<TokenScope> getScopes() {
        return Collections.unmodifiableList(scopes);
    }

    public SelfContained getSelfContained() {
        return selfContained;
    }

    public static final class Builder {
        private final UserTokenConfig config = new UserTokenConfig();

        private Builder() {
        }

        /**
         * @return built settings instance, with the CI URL from CiConfiguration when none was given
         */
        public UserTokenConfig build() {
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

        /**
         * @param redirectUrl the redirect URL to which CI sends the token
         * @return this builder for fluent API usage
         */
        public Builder redirectUrl(final String redirectUrl) {
            this.config.redirectUrl = redirectUrl;
            return this;
        }

        /**
         * @param scope a scope to be added to the list of scopes
         * @return this builder for fluent API usage
         */
        public Builder scope(final TokenScope scope) {
            if (!config.scopes.contains(scope)) {
                this.config.scopes.add(scope);
            }
            return this;
        }

        /**
         * @param selfContained which kind of token to ask for, null for CI's default
         * @return this builder for fluent API usage
         */
        public Builder selfContained(final SelfContained selfContained) {
            this.config.selfContained = selfContained;
            return this;
        }
    }
}
