package com.cisco.collab.token4j;

import com.cisco.collab.token4j.config.CiConfiguration;
import com.cisco.collab.token4j.config.defaults.AdminClientConfigDefaults;
import com.cisco.collab.token4j.config.defaults.OrgTokenConfigDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Connection and client settings for one token request, built only through Builder. equals and
 * hashCode cover all seven fields. The executor is compared with its own equals.
 */
public final class MachineTokenConfig {

    /**
     * Default configuration for getting Service Token
     */
    public static final MachineTokenConfig SERVICE_TOKEN_CONFIG = getServiceTokenConfig();

    /**
     * Default configuration for getting Org Token
     */
    public static final MachineTokenConfig ORG_TOKEN_CONFIG = getOrgTokenConfig();

    /**
     * Default configuration for getting Machine Token
     */
    public static final MachineTokenConfig MACHINE_TOKEN_CONFIG = getMachineTokenConfig();

    /**
     * Encapsulates in-memory configuration parameters that identify a Service or Org or Machine, along with configuration
     * information, such as how to connect to CI.
     */

    /**
     * @return a new builder instance
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return a new builder with the specified configuration
     */
    public static Builder from(final MachineTokenConfig config) {
        // The copy is checked again on build(). An empty URL may then be filled from
        // CiConfiguration.
        return new Builder().config(config);
    }

    /**
     * This is a compile-time constant, so it is set before the static defaults above call into the
     * builder.
     */
    private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:saml2-bearer";

	private String cisIdbApiServiceUrl;
	private String clientId;
	private String clientSecret;
	private List<TokenScope> scopes;
	private boolean selfContainedToken;
	private Long tokenRefreshIntervalMs;
	private ScheduledExecutorService tokenRefreshExecutor;

	private MachineTokenConfig() {
		this.scopes = new ArrayList<>();
	}

	/**
	 * The scopes list is copied, so adding scopes through a builder leaves the source config
	 * unchanged. The executor is shared by reference.
	 */
	private MachineTokenConfig(MachineTokenConfig config) {
		this.cisIdbApiServiceUrl = config.getCisIdbApiServiceUrl();
		this.clientId = config.getClientId();
		this.clientSecret = config.getClientSecret();
		this.scopes = new ArrayList<>(config.getScopes());
		this.selfContainedToken = config.isSelfContainedToken();
		this.tokenRefreshExecutor = config.getTokenRefreshExecutor();
		this.tokenRefreshIntervalMs = config.getTokenRefreshIntervalMs();
	}

	public String getCisIdbApiServiceUrl() {
		return cisIdbApiServiceUrl;
	}

	/**
	 * @return the grant type, always "urn:ietf:params:oauth:grant-type:saml2-bearer"
	 */
	public String getGrantType() {
		return GRANT_TYPE;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * @return an unmodifiable view of the tokenScopes
	 */
	public List<TokenScope> getScopes() {
		return Collections.unmodifiableList(scopes);
	}

	public boolean isSelfContainedToken() {
		return selfContainedToken;
	}

	public ScheduledExecutorService getTokenRefreshExecutor() {
		return tokenRefreshExecutor;
	}

	public Long getTokenRefreshIntervalMs() {
		return tokenRefreshIntervalMs;
	}

	@Override
	public final boolean equals(Object object) {
		if (object == null || !this.getClass().equals(object.getClass())) {
			return false;
		}
		MachineTokenConfig tokenConfig = (MachineTokenConfig) object;
		return    Objects.equals(this.cisIdbApiServiceUrl, tokenConfig.getCisIdbApiServiceUrl()) &&
				Objects.equals(this.clientId, tokenConfig.getClientId()) &&
				Objects.equals(this.clientSecret, tokenConfig.getClientSecret()) &&
				Objects.equals(this.scopes, tokenConfig.getScopes()) &&
				Objects.equals(this.selfContainedToken, tokenConfig.isSelfContainedToken()) &&
				Objects.equals(this.tokenRefreshIntervalMs, tokenConfig.getTokenRefreshIntervalMs()) &&
				Objects.equals(this.tokenRefreshExecutor, tokenConfig.getTokenRefreshExecutor());
	}

	@Override
	public final int hashCode() {
		// This must use the same fields as equals. The scopes hash also depends on order, which
		// matches.
		return new HashCodeBuilder()
						.append(cisIdbApiServiceUrl)
				.append(clientId)
				.append(clientSecret)
				.append(scopes)
				.append(selfContainedToken)
				.append(tokenRefreshIntervalMs)
				.append(tokenRefreshExecutor)
				.hashCode();
	}

    /**
     * build() returns the instance this builder mutates. Setter calls made after build() change
     * that returned config.
     */
    public static final class Builder {
        private MachineTokenConfig config;

        private Builder() {
            this.config = new MachineTokenConfig();
        }

        /**
         * @return built settings instance
         */
        public MachineTokenConfig build() {
            // The CI default URL is looked up at build time only when no URL was given, or an
            // empty one was.
            if(StringUtils.isEmpty(config.getCisIdbApiServiceUrl())) {
                config.cisIdbApiServiceUrl = CiConfiguration.getCisIdbApiServiceUrl();
            }
            // Checks run in order (client id, secret, scopes), so only the first missing one is
            // reported.
            if(StringUtils.isEmpty(config.getClientId())) {
                throw new IllegalArgumentException("clientId must be specified");
            }
            if(StringUtils.isEmpty(config.getClientSecret())) {
                throw new IllegalArgumentException("clientSecret must be specified");
            }
            if(CollectionUtils.isEmpty(config.getScopes())) {
                throw new IllegalArgumentException("scopes must be specified");
            }
            return config;
        }

        /**
         * Copies the configuration instance (defensive)
         *
         * @param config configuration to copy
         * @return this builder for fluent API usage
         */
        public Builder config(final MachineTokenConfig config) {
            if (config == null) {
                throw new IllegalArgumentException("config must not be null");
            }
            this.config = new MachineTokenConfig(config);
            return this;
        }

        /**
         * @param cisIdbApiServiceUrl CI API Service URL to be configured into the settings instance being built
         * @return this builder for fluent API usage
         */
        public Builder cisIdbApiServiceUrl(String cisIdbApiServiceUrl) {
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
         * @param scope a scope to be added to the list of scopes
         * @return this builder for fluent API usage
         */
        public Builder scope(final TokenScope scope) {
            // Duplicates are skipped by equals, so adding the same scope twice keeps one entry.
            if(!config.scopes.contains(scope)) {
                this.config.scopes.add(scope);
            }
            return this;
        }

        /**
         * Note: This will replace any previous scopes added/configured using the builder methods
         *
         * @param scopes the list of scopes to be configured into the settings instance being built
         * @return this builder for fluent API usage
         */
        public Builder scopes(final List<TokenScope> scopes) {
            // This replaces and copies the list as given, so duplicates stay. A null list throws
            // NullPointerException.
            this.config.scopes = new ArrayList<>(scopes);
            return this;
        }

        /**
         * Whether library should retrieve self-contained token (jwt) for this member or a long token
         *
         * @param selfContainedToken indicate how token should be captured
         * @return this builder for fluent API usage
         */
        public Builder selfContainedToken(final boolean selfContainedToken) {
            this.config.selfContainedToken = selfContainedToken;
            return this;
        }

        public Builder tokenRefreshInterval(final long refreshInterval, final TimeUnit refreshUnit) {
            // The conversion truncates and saturates. For example, 1 MINUTES gives 60000, 500
            // MICROSECONDS gives 0, and an overflowing value gives Long.MAX_VALUE. If this is
            // never called, the interval stays null.
            this.config.tokenRefreshIntervalMs = TimeUnit.MILLISECONDS.convert(refreshInterval, refreshUnit);
            return this;
        }

        /**
         * @param tokenRefreshExecutor - scheduled executor service to be used for scheduling token refresh tasks.
         * @return this builder for fluent API usage
         */
        public Builder tokenRefreshExecutor(ScheduledExecutorService tokenRefreshExecutor) {
            this.config.tokenRefreshExecutor = tokenRefreshExecutor;
            return this;
        }
    }

    private static MachineTokenConfig getServiceTokenConfig() {
        return newBuilder()
                .clientId(AdminClientConfigDefaults.getAdminClientId())
                .clientSecret(AdminClientConfigDefaults.getAdminClientSecret())
                .scope(TokenScope.CISCOUC_ADMIN)
                .scope(TokenScope.IDENTITY_CONFIG)
                .selfContainedToken(true)
                .tokenRefreshInterval(1, TimeUnit.MINUTES)
                .build();
    }

    private static MachineTokenConfig getOrgTokenConfig() {
        return newBuilder()
                .clientId(OrgTokenConfigDefaults.getOrgClientId())
                .clientSecret(OrgTokenConfigDefaults.getOrgClientSecret())
                .scope(TokenScope.CISCOUC_ADMIN)
                .scope(TokenScope.IDENTITY_ORGANIZATION)
                .scope(TokenScope.IDENTITY_SCIM)
                .scope(TokenScope.IDENTITY_CONFIG)
                .selfContainedToken(true)
                .tokenRefreshInterval(1, TimeUnit.MINUTES)
                .build();
    }

    /**
     * This uses the org client credentials, with only the CISCOUC_ADMIN scope.
     */
    private static MachineTokenConfig getMachineTokenConfig() {
        return newBuilder()
                .clientId(OrgTokenConfigDefaults.getOrgClientId())
                .clientSecret(OrgTokenConfigDefaults.getOrgClientSecret())
                .scope(TokenScope.CISCOUC_ADMIN)
                .selfContainedToken(true)
                .tokenRefreshInterval(1, TimeUnit.MINUTES)
                .build();
    }

}
