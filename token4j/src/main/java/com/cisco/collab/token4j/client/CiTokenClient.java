/*
 * Obtains and revokes OAuth access tokens from the identity service named in MachineTokenConfig,
 * using one shared JAX-RS client for every HTTP call. A fresh token takes two steps:
 * getBearerToken posts the machine account's name and password as JSON, and the returned bearer
 * assertion is then posted as a form with the configured scopes and grant type. A later token
 * comes from posting the earlier token's refresh token instead. The token and revoke calls
 * authenticate with HTTP Basic client credentials. Replies other than 200 (apart from 204 on
 * revocation) go through checkResponse, which throws a Token4jException or, for a retryable
 * status, a Token4jRetryAfterException carrying the Retry-After seconds.
 */
package com.cisco.collab.token4j.client;

import com.cisco.collab.events.logger.EventSender;
import com.cisco.collab.token4j.MachineTokenConfig;
import com.cisco.collab.token4j.TokenAuth;
import com.cisco.collab.token4j.TokenRevocationConfig;
import com.cisco.collab.token4j.TokenScope;
import com.cisco.collab.token4j.beans.BearerTokenRequest;
import com.cisco.collab.token4j.beans.BearerTokenResponse;
import com.cisco.collab.token4j.beans.TokenResponse;
import com.cisco.collab.token4j.beans.TokenResponse.BeanType;
import com.cisco.collab.token4j.events.PasswordExpirationEvent;
import com.cisco.collab.token4j.exceptions.Token4jException;
import com.cisco.collab.token4j.exceptions.Token4jRetryAfterException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client to call CIS and IDB APIs to get and manage tokens.
 */
public class CiTokenClient {

    private static final Logger LOG = LoggerFactory.getLogger(CiTokenClient.class);

    /**
     * Response header read by checkResponse and appended to each error message so a failure can be
     * matched to the server-side request; a missing header shows up as "null".
     */
    private static final String TRACKING_ID = "TrackingId";

    /**
     * Prefix of the Authorization header value built by getClientAuthorization; the trailing space
     * separates the scheme from the Base64 credentials.
     */
    private static final String BASIC = "Basic ";
    /**
     * Used twice: as the grant_type value and as the name of the form field that carries the
     * refresh token itself.
     */
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String GRANT_TYPE = "grant_type";
    private static final String ASSERTION = "assertion";
    private static final String SELF_CONTAINED_TOKEN = "self_contained_token";
    private static final String SCOPE = "scope";
    private static final String TOKEN = "token";

    /**
     * Placeholder replaced by plain string substitution in getBearerToken, not resolved as a
     * JAX-RS path template.
     */
    private static final String ORGID_TOKEN = "{orgid}";
    private static final String COLON = ":";
    private static final String SPACE = " ";

    /**
     * 429 Too Many Requests is kept as a plain int and compared directly in isStatusRetryable,
     * alongside the Status constants used there.
     */
    private static final int HTTP_TOO_MANY_REQUESTS = 429;

    /**
     * Built once when the class loads and shared by every CiTokenClient instance, so the providers
     * registered in getClient apply to all requests.
     */
    private static final Client CLIENT = getClient();

    /**
     * Supplies the service URL, client id and secret, scopes, grant type and self-contained flag
     * for every call except revokeToken, which reads its own config.
     */
    private final MachineTokenConfig config;
    private final EventSender eventSender;

    /**
     * Each instance creates its own EventSender, used only for password expiration events in
     * getBearerToken.
     */
    public CiTokenClient(final MachineTokenConfig config) {
        this.config = config;
        this.eventSender = new EventSender();
    }

    /**
     * Get new token using refresh token from previous token.
     * @param previousToken the previous token
     * @return the new token, carrying over the previous refresh token
     * @throws Token4jException on error
     */
    public TokenResponse getToken(final TokenResponse previousToken) throws Token4jException {

        // Both checks fail fast with IllegalArgumentException rather than Token4jException, so a
        // caller catching only Token4jException will not handle them.
        if (previousToken == null) {
            throw new IllegalArgumentException("previousToken must not be null");
        }
        if (StringUtils.isEmpty(previousToken.getRefreshToken())) {
            throw new IllegalArgumentException("refreshToken must not be null or empty");
        }

        // The refresh grant sends grant_type=refresh_token plus the token; unlike a new token
        // request it sends no scope and no assertion.
        final Form form = new Form();
        form.param(GRANT_TYPE, REFRESH_TOKEN);
        form.param(REFRESH_TOKEN, previousToken.getRefreshToken());

        // request a self-contained token on refresh if configured
        if (config.isSelfContainedToken()) {
            LOG.debug("Adding {}={} to refresh token request.", SELF_CONTAINED_TOKEN, Boolean.TRUE.toString());
            form.param(SELF_CONTAINED_TOKEN, Boolean.TRUE.toString());
        }

        try {
            final Response response = CLIENT.target(config.getCisIdbApiServiceUrl())
                    .path("/oauth2/v1/access_token")
                    .request(MediaType.APPLICATION_JSON)
                    .header(HttpHeaders.AUTHORIZATION, getClientAuthorization())
                    .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));

            checkResponse(response, "Failed to get token using refresh token");

            // If readEntity yields null, null is returned to the caller without the refresh-token
            // carry-over below.
            final TokenResponse newToken = response.readEntity(TokenResponse.class);
            if (newToken != null) {
                // REFRESH marks a token obtained by refresh, while getToken(BearerTokenResponse)
                // marks its result NEW.
                newToken.setBeanType(BeanType.REFRESH);
                newToken.setRefreshToken(previousToken.getRefreshToken()); // refresh token does not change
                newToken.setAbsoluteExpiryTimeOfRefreshToken(previousToken.
                        getAbsoluteExpiryTimeOfRefreshToken()); // reuse for now

                LOG.debug("Received token from CI which expires in {}s", newToken.getExpiresIn());
            }
            return newToken;

        } catch (final ProcessingException | ClientErrorException e) {
            // Connection, parsing and client error exceptions from JAX-RS are wrapped; a
            // Token4jException thrown by checkResponse passes through unchanged because it is not
            // caught here.
            throw new Token4jException("Failed to get token using refresh token", e);
        }
    }

    /**
     * Get new token using credentials in {@link TokenAuth}.
     * @param tokenAuth the credentials
     * @return the new token
     * @throws Token4jException on error
     */
    public TokenResponse getToken(final TokenAuth tokenAuth) throws Token4jException {

        if (tokenAuth == null) {
            throw new IllegalArgumentException("tokenAuth must not be null");
        }

        // Two round trips: the credentials are first exchanged for a bearer assertion, then that
        // assertion for the access token; a failure in either throws Token4jException.
        final BearerTokenResponse bearerToken = getBearerToken(tokenAuth);

        return getToken(bearerToken);
    }

    /**
     * Get new token using given {@link BearerTokenResponse}.
     * @param bearerTokenResponse the bearer token
     * @return the new token
     * @throws Token4jException on error
     */
    public TokenResponse getToken(final BearerTokenResponse bearerTokenResponse) throws Token4jException {

        if (bearerTokenResponse == null) {
            throw new IllegalArgumentException("bearerTokenResponse must not be null");
        }

        // Unlike the null argument check, an empty assertion throws Token4jException, since its
        // value comes from the server response rather than from the caller.
        final String bearerToken = bearerTokenResponse.getBearerToken();
        if (bearerToken == null || bearerToken.isEmpty()) {
            throw new Token4jException("bearerToken is null or empty");
        }

        final List<TokenScope> scopes = config.getScopes();

        LOG.info("Requesting token with scopes {}", scopes);

        final Form form = new Form();
        // Scopes are joined with single spaces, so two scopes whose string forms are A and B are
        // sent as "A B"; an empty list gives an empty string.
        form.param(SCOPE, StringUtils.join(scopes, SPACE));
        form.param(GRANT_TYPE, config.getGrantType());
        form.param(ASSERTION, bearerToken);

        // Same self-contained flag as in the refresh request, sent without the debug log.
        if (config.isSelfContainedToken()) {
            form.param(SELF_CONTAINED_TOKEN, Boolean.TRUE.toString());
        }

        try {
            final Response response = CLIENT.target(config.getCisIdbApiServiceUrl())
                                            .path("/oauth2/v1/access_token")
                                            .request(MediaType.APPLICATION_JSON)
                                            .header(HttpHeaders.AUTHORIZATION, getClientAuthorization())
                                            .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));

            checkResponse(response, "Failed to get token");

            final TokenResponse token = response.readEntity(TokenResponse.class);
            if (token != null) {
                token.setBeanType(BeanType.NEW);
                LOG.debug("Received token from CI which expires in {}s", token.getExpiresIn());
            }

            return token;

        } catch (final ProcessingException | ClientErrorException e) {
            throw new Token4jException("Failed to get token", e);
        }
    }

    /**
     * Revoke the given token.
     * @param config the {@link TokenRevocationConfig}
     * @throws Token4jException on error
     */
    public void revokeToken(final TokenRevocationConfig config) throws Token4jException {

        // The config parameter shadows the field, so the URL, token and client credentials here
        // come only from the TokenRevocationConfig, not from the MachineTokenConfig given to the
        // constructor.
        final Form form = new Form();
        form.param(TOKEN, config.getToken());

        try {
            final Response response = CLIENT.target(config.getCisIdbApiServiceUrl())
                                            .path("/oauth2/v1/revoke")
                                            .request(MediaType.APPLICATION_JSON)
                                            .header(HttpHeaders.AUTHORIZATION,
                                                    getClientAuthorization(config.getClientId(), config.getClientSecret()))
                                            .post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));

            // CI answers a successful revocation with 204 No Content, which checkResponse would reject.
            if (response.getStatus() != Status.NO_CONTENT.getStatusCode()) {
                checkResponse(response, "Failed to revoke token");
            }
            // Closing releases the connection, since no entity is read on the 204 path; for any
            // status other than 200 or 204, checkResponse has already thrown before this line.
            response.close();

        } catch (final ProcessingException | ClientErrorException e) {
            throw new Token4jException("Failed to revoke token", e);
        }
    }

    /**
     * Get bearer (machine authentication) token using credentials in {@link TokenAuth}.
     * @param tokenAuth the credentials
     * @return the bearer token
     * @throws Token4jException on error
     */
    public BearerTokenResponse getBearerToken(final TokenAuth tokenAuth) throws Token4jException {

        final BearerTokenRequest request = new BearerTokenRequest();
        request.setName(tokenAuth.getUserName());
        request.setPassword(tokenAuth.getPassword());
        request.setAdminUser(tokenAuth.isAdminUser());

        String uri;
        if (tokenAuth.getOrgId() != null) {
            // For an orgId whose string form is X the path becomes
            // "/token/X/v2/actions/GetBearerToken/invoke"; without an orgId the org segment is
            // left out.
            uri = "/token/{orgid}/v2/actions/GetBearerToken/invoke".replace(ORGID_TOKEN, tokenAuth.getOrgId().toString());
        } else {
            uri = "/token/v2/actions/GetBearerToken/invoke";
        }

        try {
            // This request carries no Authorization header: the account name, password and admin
            // flag travel in the JSON body built above.
            final Response response = CLIENT.target(config.getCisIdbApiServiceUrl())
                                            .path(uri)
                                            .request(MediaType.APPLICATION_JSON)
                                            .post(Entity.json(request));

            checkResponse(response, "Failed to acquire bearer token");

            final BearerTokenResponse bearerToken = response.readEntity(BearerTokenResponse.class);

            // send password expiration event
            if (bearerToken.getAccountExpiration() != null) {
                // A non-null account expiration, logged as a number of days, both warns and
                // publishes a PasswordExpirationEvent; the bearer token is returned in either
                // case.
                LOG.warn("Password for machine account [{}] will expire in {} days.",
                         tokenAuth.getUserName(), bearerToken.getAccountExpiration());

                this.eventSender.send(new PasswordExpirationEvent(
                        tokenAuth.getUserName(), bearerToken.getAccountExpiration()));
            }

            return bearerToken;

        } catch (final ProcessingException | ClientErrorException e) {
            throw new Token4jException("Failed to acquire bearer token", e);
        }
    }

    /*
     * Deprecated methods.
     */

    @Deprecated
    public TokenResponse getTokenUsingRefreshToken(final TokenResponse previousToken) throws Token4jException {
        // Delegates to the refresh-token overload, so behaviour and exceptions are identical.
        return this.getToken(previousToken);
    }

    @Deprecated
    public TokenResponse getTokenUsingCredentials(final TokenAuth tokenAuth) throws Token4jException {
        // Delegates to the credentials overload, which runs the bearer-token and access-token
        // calls in turn.
        return this.getToken(tokenAuth);
    }


    /*
     * Utility methods.
     */

    private static Client getClient() {
        // JacksonJsonProvider lets Entity.json and readEntity map the request and response beans
        // to and from JSON.
        return ClientBuilder.newBuilder()
                .register(JacksonJsonProvider.class)
                .register(Token4jRequestFilter.class)
                .build();
    }

    private String getClientAuthorization() {
        return getClientAuthorization(this.config.getClientId(), this.config.getClientSecret());
    }

    /**
     * Example: client id "id" and secret "secret" become "id:secret", encoded as UTF-8 then
     * Base64, giving "Basic aWQ6c2VjcmV0".
     */
    private String getClientAuthorization(final String clientId, final String clientSecret) {

        final String clientCredentials = clientId + COLON + clientSecret;

        final String encodedClientCredentials =
                Base64.getEncoder().encodeToString(
                        clientCredentials.getBytes(StandardCharsets.UTF_8));

        return BASIC + encodedClientCredentials;
    }

    /**
     * Throw a {@link Token4jException} if the given {@link Response} is not HTTP 200.
     *
     * Retryable status codes raise a {@link Token4jRetryAfterException} carrying the Retry-After value,
     * all other non-200 codes a plain {@link Token4jException} with the HTTP status in its message.
     *
     * @param response The supplied {@link Response} object
     * @param message The error message used for the exception
     * @throws Token4jException if the supplied response is not 200
     */
    private void checkResponse(final Response response, final String message) throws Token4jException {
        // Only exactly 200 counts as success, so any other 2xx status also throws here; revokeToken
        // accepts 204 before calling this.
        if (response.getStatus() == Status.OK.getStatusCode()) {
            return; // No error on 200
        }

        // The body is read as text first so a parse failure cannot hide the status; an empty body
        // leaves ciMessage null, which then appears as "null" in the exception message.
        final String body = response.readEntity(String.class);
        String ciMessage = null;
        if (StringUtils.isNotEmpty(body)) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Jackson's default mapper rejects unknown fields inside the nested Error and
                // Message classes, since only TokenError ignores them; such an IOException is
                // logged and ciMessage stays null.
                TokenError tokenError = mapper.readValue(body, TokenError.class);
                if (tokenError != null && tokenError.getError() != null
                        && CollectionUtils.isNotEmpty(tokenError.getError().getMessage())) {
                    // Only the first message's description is used, so when the list holds two
                    // messages the second is dropped.
                    ciMessage = tokenError.getError().getMessage().get(0).getDescription();
                }
            } catch (IOException e) {
                LOG.warn("Unable to unmarshal CI response", e); // Ignore if unable to unmarshal
            }
        }
        // Retryable means 408, 429, 502, 503 or 504; for example a 503 with Retry-After "30"
        // throws Token4jRetryAfterException carrying 30.
        if (isStatusRetryable(response.getStatus())) {
            final String retryAfterTimeHeader = response.getHeaderString(HttpHeaders.RETRY_AFTER);
            Integer retryAfterTime = null;
            try {
                // Only whole seconds parse; an HTTP-date or other non-numeric value leaves
                // retryAfterTime null after the warning, though the raw header text still goes
                // into the message.
                retryAfterTime = StringUtils.isEmpty(retryAfterTimeHeader) ? null : Integer.valueOf(retryAfterTimeHeader);
            } catch (NumberFormatException e) {
                LOG.warn("Could not convert Retry-After header {} to an integer", retryAfterTimeHeader);
            }

            throw new Token4jRetryAfterException(
                    message + "; CI returned HTTP " + response.getStatus() + " - " + ciMessage + " - "
                            + HttpHeaders.RETRY_AFTER + ": " + retryAfterTimeHeader + " - "
                            + "TrackingID: " + response.getHeaderString(TRACKING_ID),
                    retryAfterTime);
        } else {
            // Example message: "Failed to get token; CI returned HTTP 401 - <description> -
            // TrackingID: <header>", with "null" for any part that is absent.
            throw new Token4jException(
                    message + "; CI returned HTTP " + response.getStatus() + " - " + ciMessage + " - "
                            + "TrackingID: " + response.getHeaderString(TRACKING_ID));
        }
    }

    /**
     * Check to see if the HTTP status is a retryable code.
     *
     * @param status The HTTP status code
     * @return True if retryable and false otherwise
     */
    private boolean isStatusRetryable(final int status) {
        // Other 5xx codes, such as 500, are not listed, so checkResponse throws a plain
        // Token4jException for them.
        return status == Status.REQUEST_TIMEOUT.getStatusCode()
                || status == HTTP_TOO_MANY_REQUESTS
                || status == Status.BAD_GATEWAY.getStatusCode()
                || status == Status.SERVICE_UNAVAILABLE.getStatusCode()
                || status == Status.GATEWAY_TIMEOUT.getStatusCode();
    }

    /**
     * Mirror of the CI error body, read only by checkResponse, which needs the description of the
     * first entry in error.message; unknown top-level fields are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static final class TokenError {
        private Error error;
        private String trackingId;

        @JsonProperty("error")
        public Error getError() {
            return error;
        }
        @JsonProperty("error")
        public void setError(Error error) {
            this.error = error;
        }
        @JsonProperty("trackingId")
        public String getTrackingId() {
            return trackingId;
        }
        @JsonProperty("trackingId")
        public void setTrackingId(String trackingId) {
            this.trackingId = trackingId;
        }

        /**
         * Holds the error key and the ordered message list; checkResponse reads only the list.
         */
        private static final class Error {
            private String key;
            private List<Message> message;

            @JsonProperty("key")
            public String getKey() {
                return key;
            }
            @JsonProperty("key")
            public void setKey(String key) {
                this.key = key;
            }
            @JsonProperty("message")
            public List<Message> getMessage() {
                return message;
            }
            @JsonProperty("message")
            public void setMessage(List<Message> message) {
                this.message = message;
            }

            /**
             * One entry of the message list; its description is the text that checkResponse places
             * in the exception message.
             */
            private static final class Message {
                private String code;
                private String description;

                @JsonProperty("code")
                public String getCode() {
                    return code;
                }
                @JsonProperty("code")
                public void setCode(String code) {
                    this.code = code;
                }
                @JsonProperty("description")
                public String getDescription() {
                    return description;
                }
                @JsonProperty("description")
                public void setDescription(String description) {
                    this.description = description;
                }
            }
        }
    }
}
