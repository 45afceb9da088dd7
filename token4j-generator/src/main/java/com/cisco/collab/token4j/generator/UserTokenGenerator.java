/*
 * Signs a user in to an OAuth identity service through its HTML login form, returns the
 * implicit-grant access token, and revokes tokens through the service's revoke endpoint. getToken
 * first resolves the user's organization id with a global login lookup when none is given. It then
 * posts the login form on a fresh HTTP client; a 302 reply means success, and after a logout on
 * the same client the token is read from the Location fragment. If the service demands a new
 * password and one was supplied, the form is re-posted with old and new passwords. Every URL and
 * form is built from the shared UserTokenConfig, which must supply scopes and a redirect URL, and
 * failures surface as Token4jException or the more specific exceptions, with error text taken from
 * the reply.
 */
package com.cisco.collab.token4j.generator;

import com.cisco.collab.token4j.TokenAuthImpl;
import com.cisco.collab.token4j.exceptions.InvalidUserException;
import com.cisco.collab.token4j.exceptions.PasswordChangeException;
import com.cisco.collab.token4j.exceptions.PasswordNotChangedException;
import com.cisco.collab.token4j.exceptions.Token4jException;
import com.cisco.collab.token4j.util.CustomRedirectStrategy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for generating and revoking a Webex token for a user.
 *
 */
public class UserTokenGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(UserTokenGenerator.class);

    /**
     * Caps the total connections of each client's pool; every getHttpClient call builds its own
     * pool with this limit.
     */
    private static final int MAX_CLIENT_THREADS = 25;
    /**
     * Registry key under which the cookie spec that skips validation is registered and then
     * selected as the default for every request.
     */
    private static final String PERMISSIVE_COOKIE_SPEC = "permissive";

    /**
     * Realm sent in the login query when no org id is known, and the realm value that getOrgId
     * reports as an invalid user.
     */
    private static final String INVALID_USER_REALM = "consumer";
    private static final String COLON = ":";
    private static final String SPACE = " ";
    /**
     * Authorize-URL parameter name, set to true or false only when the config picks one of the two
     * explicit SelfContained values.
     */
    private static final String SELF_CONTAINED_TOKEN = "self_contained_token";

    /**
     * Captures a lowercase hex UUID after realm=, e.g. realm=0a1b2c3d-0000-4000-8000-00000000abcd
     * yields that UUID as group 1; uppercase hex does not match.
     */
    private static final Pattern ORG_ID_PATTERN = Pattern.compile(
            "realm=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})");
    /**
     * Tried only after the UUID pattern fails, so a reply holding realm=consumer is reported as an
     * invalid user rather than as a generic failure.
     */
    private static final Pattern INVALID_USER_PATTERN = Pattern.compile("realm=(consumer)");

    /**
     * Response header whose value is copied into error and debug messages so a failed call can be
     * matched to its request.
     */
    private static final String TRACKING_ID = "TrackingID";

    /**
     * Read at call time by every URL, form and header built here: client id and secret, service
     * URL, scopes, redirect URL and the self-contained choice.
     */
    private final UserTokenConfig tokenConfig;

    /**
     * Constructor
     *
     * @param tokenConfig
     *            the {@link UserTokenConfig}
     */
    public UserTokenGenerator(UserTokenConfig tokenConfig) {
        this.tokenConfig = tokenConfig;
    }

    /**
     * Returns a token for the specified user with the permissions (scopes) configured in this generator object.
     *
     * @param userName
     *            the user name
     * @param password
     *            the password
     * @return the user token
     */
    public String getToken(String userName, String password) throws Token4jException{
        // Delegates all validation and the whole login flow to the TokenAuthImpl overload.
        return getToken(new TokenAuthImpl(userName, password));
    }

    /**
     * Returns a token for the specified user with the permissions (scopes) configured in this generator object.
     *
     * @param tokenAuth
     *            the token authentication parameters
     * @return the user token
     */
    public String getToken(TokenAuthImpl tokenAuth) throws Token4jException{
        // All checks run before any network call; an empty string is rejected the same way as null
        // for both credentials.
        if (tokenAuth == null) {
            throw new IllegalArgumentException("TokenAuth must not be null.");
        }
        if (StringUtils.isEmpty(tokenAuth.getUserName())) {
            throw new IllegalArgumentException("userName must not be null or empty.");
        }
        if (StringUtils.isEmpty(tokenAuth.getPassword())) {
            throw new IllegalArgumentException("password must not be null or empty.");
        }

        // A caller-supplied org id skips the lookup request; otherwise the resolved id is written
        // back into tokenAuth, so reusing the object does not repeat the lookup.
        if(tokenAuth.getOrgId() == null){
            tokenAuth.setOrgId(getOrgId(tokenAuth.getUserName()));
        }

        // Since we use a lot of different HTTP related things, wrap in try-with-resource

        try (CloseableHttpClient client = getHttpClient()) {
            // One client serves the login, any password-change post and the logouts, so cookies
            // set by the first reply go with the later requests; the outer try closes the client
            // on every path.
            try {
                String token = getTokenViaLogin(client, tokenAuth.getOrgId(), tokenAuth.getUserName(),
                        tokenAuth.getPassword());
                // A supplied new password means the caller expected a change prompt; if login
                // succeeded without one, the token already fetched, after its logout, is discarded
                // and the call fails.
                if (StringUtils.isNotEmpty(tokenAuth.getNewPassword())) {
                    throw new PasswordNotChangedException(
                            "OTP and new password were provided, but CI did not offer password change.");
                }
                return token;
            } catch (PasswordChangeException changePasswordException) {
                // Without a new password the change prompt cannot be answered, so the original
                // PasswordChangeException reaches the caller.
                if (StringUtils.isEmpty(tokenAuth.getNewPassword())) {
                    throw changePasswordException;
                }
                // Get the token from the password change scenario
                return getTokenViaPasswordChangeLogin(client, tokenAuth.getOrgId(), tokenAuth.getUserName(),
                        tokenAuth.getPassword(), tokenAuth.getNewPassword());
            }
        } catch (IOException e) {
            // The helper methods wrap their own request failures, so an IOException reaching this
            // point comes from closing the client.
            throw new Token4jException("Unable to acquire http client: " + e.getMessage(), e);
        }
    }

    /**
     * Revokes a token for a user with the permissions (scopes) configured in this generator object.
     *
     * @param token
     *            the token
     */
    public void revokeToken(String token) throws Token4jException {

        // The token travels in the form body, not in the URL.
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("token", token));

        // Build the basic auth header
        String authConcat = tokenConfig.getClientId() + COLON + tokenConfig.getClientSecret();
        // Client credentials go as HTTP Basic auth: id and secret joined by a colon, UTF-8
        // encoded, then Base64; e.g. id abc and secret xyz give abc:xyz before encoding.
        String basicAuthHeader = Base64.encodeBase64String(authConcat.getBytes(StandardCharsets.UTF_8));

        // getHttpClient() returns a client object that must be closed
        try (CloseableHttpClient client = getHttpClient()) {

            // Revocation uses a fresh client of its own, independent of any login session.
            HttpPost request = new HttpPost(tokenConfig.getCisIdbApiServiceUrl() + "/oauth2/v1/revoke");
            request.setEntity(new UrlEncodedFormEntity(form));
            request.setHeader(HttpHeaders.AUTHORIZATION, "Basic" + SPACE + basicAuthHeader);

            try (CloseableHttpResponse response = client.execute(request)) {
                // 200 and 204 No Content count as success. Any other status fails, and the message
                // includes the response body.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
                        && response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
                    // Revoke token failed for some reason
                    throw new Token4jException("Failed to revoke token: " + EntityUtils.toString(response.getEntity()));
                }
            }
        } catch (IOException e) {
            // Transport failures, including a failure reading the error body, are wrapped with the
            // cause kept.
            throw new Token4jException("Failed to execute token revoke request", e);
        }
    }

    /**
     * Resolves the organization UUID by posting the e-mail to the global login endpoint on its own
     * short-lived client and scanning the reply for a realm value. The raw query string is
     * Base64-encoded as a whole before posting, so its spaces and ampersands are not URL-encoded
     * one by one. A 200 reply is scanned as HTML and a 302 reply through the response's string
     * form. Any other status, a consumer realm or no realm at all ends in an exception.
     */
    private UUID getOrgId(String userName) throws Token4jException {
        // Do a POST to get the OrgID for the user

        StringBuilder queryString = new StringBuilder();
        // Scope, redirect URL and client id are inserted unescaped; the Base64 step below is what
        // lets them pass through the form field intact.
        queryString.append("scope=").append(getTokenScopeString()).append("&response_type=").append("token")
                .append("&redirect_uri=").append(getRedirectUrl()).append("&client_id=").append(tokenConfig.getClientId())
                .append("&type=login");

        String encodedQueryParamString = Base64.encodeBase64String(queryString.toString().getBytes(StandardCharsets.UTF_8));
        // getAuthorizeUrl may throw Token4jException, which passes straight out because only
        // IOException is caught below.
        String encodedGotoUrl = Base64.encodeBase64String(getAuthorizeUrl().getBytes(StandardCharsets.UTF_8));

        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("email", userName));
        form.add(new BasicNameValuePair("encodedParamsString", encodedQueryParamString));
        form.add(new BasicNameValuePair("gotoUrl", encodedGotoUrl));
        form.add(new BasicNameValuePair("isCookie", Boolean.FALSE.toString()));

        try {
            HttpPost httpPost = new HttpPost(tokenConfig.getCisIdbApiServiceUrl() + "/globalLogin");
            httpPost.setEntity(new UrlEncodedFormEntity(form));

            // getHttpClient() returns a client object that must be closed
            // Using Java 7 try-with-resource
            try (CloseableHttpClient client = getHttpClient()) {
                try (CloseableHttpResponse response = client.execute(httpPost)) {
                    String body;
                    // Stays empty when the header is absent, so the messages then show TrackingID:
                    // with nothing after it.
                    String trackingId = "";

                    if(response.getFirstHeader(TRACKING_ID) != null
                    		&& response.getFirstHeader(TRACKING_ID).getValue() != null){
                    	trackingId = response.getFirstHeader(TRACKING_ID).getValue();
                    }

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // Should anticipate a 200 response for non-SSO login working as intended
                        LOG.debug("Got HTTP 200 response from CIS");
                        body = EntityUtils.toString(response.getEntity());
                    } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                        // anticipate 302 response for SSO based login
                        // since this is ALWAYS a redirect, we don't care about
                        // the entity body
                        LOG.debug("Got HTTP 302 response from CIS");
                        EntityUtils.consumeQuietly(response.getEntity());
                        // For a redirect the realm patterns below search the response's string
                        // form instead of an entity body.
                        body = response.toString();
                    } else {
                        // Got some other error, report it
                        EntityUtils.consumeQuietly(response.getEntity());
                        throw new Token4jException(
                                "Unable to look up orgId; [" + TRACKING_ID + COLON + trackingId + "]");
                    }

                    // The first match wins; e.g. a body containing
                    // realm=0a1b2c3d-0000-4000-8000-00000000abcd returns that UUID at once.
                    Matcher m = ORG_ID_PATTERN.matcher(body);
                    if (m.find()) {
                        return UUID.fromString(m.group(1));
                    }

                    // Special check for non-SSO enabled user passed on
                    m = INVALID_USER_PATTERN.matcher(body);
                    if (m.find()) {
                        throw new InvalidUserException("Invalid username (org lookup failed); "
                                + "[" + TRACKING_ID + COLON + trackingId + "]");
                    }

                    // Neither realm form matched, so the best error text is taken from the
                    // Location header or the HTML, falling back to the whole body.
                    String errorDetail = getCiErrorDetails(body, response);

                    // Throw the exception
                    throw new InvalidUserException("Invalid username; " + errorDetail + "; "
                            + "[" + TRACKING_ID + COLON + trackingId + "]");

                }

            }
        } catch (IOException e) {
            throw new Token4jException("Failed to look up orgId: " + e.getMessage(), e);
        }

    }

    /**
     * Fails fast with IllegalStateException when no redirect URL is configured; the authorize URL,
     * the lookup query and the login query all get redirect_uri from here.
     */
    private String getRedirectUrl() {

        if (tokenConfig.getRedirectUrl() == null) {
            throw new IllegalStateException("Invalid redirectUrl");
        }

        return tokenConfig.getRedirectUrl();
    }

    /**
     * Extracts a readable error in three tries, stopping at the first non-empty result:
     * error_description from the Location URL's query, or from its fragment when the query gives
     * nothing; then the text of a generic-error div; then the text of an error div, taken after
     * any image tag. If all three come up empty, the full body is returned.
     */
    private String getCiErrorDetails(String body, HttpResponse response)
            throws MalformedURLException, UnsupportedEncodingException {
        String errorDetail = null;

        Header[] location = response.getHeaders(HttpHeaders.LOCATION);
        if (location.length > 0) {
            // If error occurred, try to get the error from the Location header
            URL locationUrl = new URL(location[0].getValue());
            String[] params = StringUtils.split(locationUrl.getQuery(), "&");
            if (ArrayUtils.isEmpty(params)) {
                params = StringUtils.split(locationUrl.getRef(), "&");
            }

            String detail = getErrorFromParams(params);
            if (detail != null) {
                errorDetail = detail;
            }
        }

        if (StringUtils.isEmpty(errorDetail)) {
            // If that fails, try to parse the form DIV values
            errorDetail = StringUtils.trim(StringUtils
                    .substringBefore(StringUtils.substringAfter(body, "<div class=\"generic-error\">"), "</div>"));
        }

        if (StringUtils.isEmpty(errorDetail)) {
            // If THAT fails, try to parse the error div
            errorDetail = StringUtils
                    .trim(StringUtils.substringBefore(StringUtils.substringAfter(body, "<div class=\"error\">"), "</div>"));
            // This case displays an image, so we should look for text AFTER the image
            if (errorDetail.contains("<img")) {
                errorDetail = StringUtils.trim(StringUtils.substringAfter(errorDetail, "/>"));
                errorDetail = errorDetail.replace('\n', ' ');
            }
        }

        if (StringUtils.isNotEmpty(errorDetail)) {
            return errorDetail; // always try to raise anything we can parse
        } else {
            // If we can't parse the message, provide the body...
            return body;
        }
    }

    /**
     * Returns the URL-decoded value of the first param that starts with error_description and
     * splits into exactly two parts, e.g. error_description=Bad%20user gives Bad user. A value
     * containing another = or an empty value is skipped, and null or empty input returns null.
     */
    private String getErrorFromParams(String[] params) throws UnsupportedEncodingException {
        if (!ArrayUtils.isEmpty(params)) {
            for (String param : params) {
                if (param.startsWith("error_description")) {
                    // Decode it
                    String[] values = StringUtils.split(param, "=");
                    if (values.length == 2) {
                        return URLDecoder.decode(values[1], StandardCharsets.UTF_8.name());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Posts the standard login form, and only a 302 counts as success: the token is then read from
     * its Location header after a logout on the same client. A 200 is either the create-password
     * page, raised as PasswordChangeException for getToken to handle, or an error page whose text
     * chooses between InvalidUserException and a generic failure. Any other status fails with its
     * status line.
     */
    private String getTokenViaLogin(CloseableHttpClient client,
                                    UUID orgId,
                                    String userName,
                                    String password)
            throws Token4jException {

        // Set up all the request config
        List<NameValuePair> form = getLoginFormData(orgId, userName, password);

        // Now perform the login request to CI
        int statusCode;
        try {
            HttpPost httpPost = new HttpPost(tokenConfig.getCisIdbApiServiceUrl() + "/UI/Login");
            httpPost.setEntity(new UrlEncodedFormEntity(form));

            try (CloseableHttpResponse response = client.execute(httpPost)) {
                statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                    // Not a redirect; check for a password change page or an error page
                    if (statusCode == HttpStatus.SC_OK) {
                        String body = EntityUtils.toString(response.getEntity());
                        if (body.contains("Create New Password")) {
                            throw new PasswordChangeException(
                                    "Password change is required to get access token. Please provide the new password.");
                        } else {
                            // The same response is passed in so that a Location header, if
                            // present, is checked before the HTML.
                            String errorDetail = getCiErrorDetails(body, response);

                            // Special case this to throw an InvalidUserException
                            if (errorDetail.contains("Invalid Sign In Request")) {
                                LOG.info("CI login page returned error: '{}'; converting to InvalidUserException.",
                                        errorDetail);
                                throw new InvalidUserException(errorDetail);
                            } else {

                                throw new Token4jException("Failed to get token via first login: " + errorDetail);
                            }
                        }
                    } else {
                        // If we got SOMETHING else, capture it...
                        EntityUtils.consumeQuietly(response.getEntity());
                        throw new Token4jException(
                                "Failed to get token via first login; " + response.getStatusLine().toString());
                    }
                }

                // The entity is drained before the next request on this client so the connection
                // returns to the pool; the headers stay readable afterwards.
                EntityUtils.consumeQuietly(response.getEntity());
                // We got the redirect response, so all is OK
                logout(client, orgId, userName);
                return getTokenFromResponse(response);
            }
        } catch (IOException e) {
            throw new Token4jException("Failed to handle login page: " + e.getMessage(), e);
        }
    }

    /**
     * Ends the login session with a POST to the SSO logout URL built from org id, scope and
     * e-mail; any status but 200 is an error, with the tracking id in the message.
     */
    private void logout(CloseableHttpClient client,
                        UUID orgId,
                        String userName)
            throws Token4jException {
        try {
            // Runs on the caller's client so the session cookies from the login go with the
            // request.
            HttpPost httpPost = new HttpPost(getLogoutUrl(orgId, userName));
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                EntityUtils.consumeQuietly(response.getEntity());
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    LOG.debug("User logged out successfully [{}{}].",
                            TRACKING_ID + COLON,
                            response.getFirstHeader(TRACKING_ID) != null ? response.getFirstHeader(TRACKING_ID).getValue() : "");
                } else {
                    // Logout failed
                    EntityUtils.consumeQuietly(response.getEntity());
                    throw new Token4jException(
                            "User failed to logout ["
                                    + TRACKING_ID + COLON
                                    + (response.getFirstHeader(TRACKING_ID) != null ? response.getFirstHeader(TRACKING_ID)
                                            .getValue() : "")
                                    + "].");
                }
            }
        } catch (IOException e) {
            throw new Token4jException("Failed to handle password change page: " + e.getMessage(), e);
        }
    }

    /**
     * Re-posts the login form with the old password and the new password twice, on the same client
     * that just received the change prompt. As in the first login, only a 302 counts as success,
     * followed by logout and token extraction from the Location fragment.
     */
    private String getTokenViaPasswordChangeLogin(CloseableHttpClient client,
                                                  UUID orgId,
                                                  String userName,
                                                  String password,
                                                  String newPassword)
            throws Token4jException {
        // Set up all the request config

        List<NameValuePair> form = getPasswordChangeFormData(orgId, userName, password, newPassword);

        // Now perform the login request to CI
        try {
            HttpPost httpPost = new HttpPost(tokenConfig.getCisIdbApiServiceUrl() + "/UI/Login");
            httpPost.setEntity(new UrlEncodedFormEntity(form));

            try (CloseableHttpResponse response = client.execute(httpPost)) {
                // The body is drained at once, because only the status and headers are needed
                // after this point.
                EntityUtils.consumeQuietly(response.getEntity());
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {

                    // Since we are here after a login redirect, there is some odd failure
                    EntityUtils.toString(response.getEntity());
                    throw new Token4jException("Failed to get token token during the passord change phase; "
                            + response.getStatusLine().toString());
                }

                logout(client, orgId, userName);
                return getTokenFromResponse(response);
            }
        } catch (IOException e) {
            throw new Token4jException("Failed to handle password change page: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the Location header's URI fragment as key=value pairs and returns access_token, e.g.
     * access_token=abc&token_type=Bearer&expires_in=3600 yields abc. Pairs without exactly one =
     * are dropped, values are not URL-decoded, and a repeated key makes Collectors.toMap throw
     * IllegalStateException.
     */
    private String getTokenFromResponse(HttpResponse response)
            throws Token4jException, UnsupportedEncodingException, MalformedURLException {
        URI location = UriBuilder.fromUri(response.getFirstHeader(HttpHeaders.LOCATION).getValue()).build();
        String fragment = location.getFragment();

        Map<String, String> map = Arrays.stream(fragment.split("&"))
                .map(pair -> pair.split("="))
                .filter(array ->
                        array.length == 2)
                .map(array ->
                        new AbstractMap.SimpleImmutableEntry<>(array[0], array[1]))
                .collect(Collectors.toMap(AbstractMap.SimpleImmutableEntry::getKey,
                        AbstractMap.SimpleImmutableEntry::getValue));

        String accessToken = map.get("access_token");
        if (!StringUtils.isEmpty(accessToken)) {
            return accessToken;
        }

        // When access_token is missing or empty, the error helper reads error_description from the
        // same Location header and falls back to the response's string form.
        throw new Token4jException("Failed to acquire token: " + getCiErrorDetails(response.toString(), response));
    }

    /**
     * Builds the OAuth authorize URL that the login form uses as its goto target; URIBuilder
     * escapes these parameters, so a scope such as a b is encoded here, unlike in the hand-built
     * query strings.
     */
    private String getAuthorizeUrl() throws Token4jException {

        try {
            URIBuilder builder = new URIBuilder(tokenConfig.getCisIdbApiServiceUrl() + "/oauth2/v1/authorize");
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("response_type", "token"));
            parameters.add(new BasicNameValuePair("client_id", tokenConfig.getClientId()));
            parameters.add(new BasicNameValuePair("scope", getTokenScopeString()));
            parameters.add(new BasicNameValuePair("redirect_uri", getRedirectUrl()));

            // Only the two explicit SelfContained values add the flag; any other value, null
            // included, leaves it out.
            if (tokenConfig.getSelfContained() == UserTokenConfig.SelfContained.SELF_CONTAINED) {
                parameters.add(new BasicNameValuePair(SELF_CONTAINED_TOKEN, Boolean.TRUE.toString()));
            } else if (tokenConfig.getSelfContained() == UserTokenConfig.SelfContained.NOT_SELF_CONTAINED) {
                parameters.add(new BasicNameValuePair(SELF_CONTAINED_TOKEN, Boolean.FALSE.toString()));
            }

            builder.setParameters(parameters);
            return builder.build().toString();

        } catch (URISyntaxException e) {
            throw new Token4jException("Failed to generate the authorize url: " + e.getMessage(), e);
        }

    }

    /**
     * Targets the SSO page with type=logout; orgId must be non-null here because its toString is
     * called.
     */
    private String getLogoutUrl(UUID orgId, String userName) throws Token4jException {
        try {
            URIBuilder builder = new URIBuilder(tokenConfig.getCisIdbApiServiceUrl() + "/saml2/jsp/doSSO.jsp");
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("type", "logout"));
            parameters.add(new BasicNameValuePair("realm", orgId.toString()));
            parameters.add(new BasicNameValuePair("scope", getTokenScopeString()));
            parameters.add(new BasicNameValuePair("email", userName));
            builder.setParameters(parameters);
            return builder.build().toString();
        } catch (URISyntaxException e) {
            throw new Token4jException("Failed to generate the logout url: " + e.getMessage(), e);
        }
    }

    /**
     * Assembles the plain query string that getBasicFormData Base64-encodes into
     * SunQueryParamsString. Values are appended unescaped, so the scope's spaces and the user name
     * go in as they are, while the gotoUrl value is the authorize URL already Base64-encoded by
     * the caller.
     */
    private String getQueryParamString(final UUID orgId,
                                       final String userName,
                                       final String encodedRedirectUrl) {

        StringBuilder queryString = new StringBuilder();
        queryString.append("org.restlet.http.version=1.1");
        queryString.append("&isCookie=false");
        queryString.append("&scope=");
        queryString.append(getTokenScopeString());
        queryString.append("&redirect_uri=");
        queryString.append(getRedirectUrl());
        queryString.append("&state=random-string");
        queryString.append("&loginid=");
        queryString.append(userName);
        queryString.append("&org.restlet.https.keySize=128");
        queryString.append("&type=login");
        queryString.append("&response_type=");
        queryString.append("token");
        queryString.append("&org.restlet.https.cipherSuite=TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        queryString.append("&realm=");
        // A null org id becomes the consumer realm instead of the text null.
        queryString.append(getRealm(orgId));
        queryString.append("&email=");
        queryString.append(userName);
        queryString.append("&gotoUrl=");
        queryString.append(encodedRedirectUrl);
        queryString.append("&service=webex-squared");
        queryString.append("&client_id=");
        queryString.append(tokenConfig.getClientId());
        queryString.append("&encodedParamsString=dHlwZT1sb2dpbg==");
        queryString.append("&gx_charset=");
        queryString.append(StandardCharsets.UTF_8.name());

        return queryString.toString();
    }

    private String getRealm(UUID orgId) {
        return orgId == null ? INVALID_USER_REALM : orgId.toString();
    }

    /**
     * Adds the Sign In button field to the shared form; the password-change variant builds on the
     * same base without it.
     */
    private List<NameValuePair> getLoginFormData(UUID orgId,
                                                 String userName,
                                                 String password)
            throws Token4jException {

        List<NameValuePair> form = getBasicFormData(orgId, userName, password);
        form.add(new BasicNameValuePair("IDButton1", "Sign In"));

        return form;
    }

    private List<NameValuePair> getPasswordChangeFormData(UUID orgId,
                                                          String userName,
                                                          String password,
                                                          String newPassword)
            throws Token4jException {

        // Removal relies on BasicNameValuePair equality by name and value, so the two credential
        // entries that getBasicFormData added are dropped and the replacements are appended at the
        // end of the list.
        List<NameValuePair> form = getBasicFormData(orgId, userName, password);
        // remove the sign in values
        form.remove(new BasicNameValuePair("IDToken1", userName));
        form.remove(new BasicNameValuePair("IDToken2", password));

        // add the password change values
        form.add(new BasicNameValuePair("IDToken1", password));
        // IDToken1 now carries the old password, IDToken2 and IDToken3 both carry the new one, and
        // an empty IDToken4 and the Save button follow.
        form.add(new BasicNameValuePair("IDToken2", newPassword));
        form.add(new BasicNameValuePair("IDToken3", newPassword));
        form.add(new BasicNameValuePair("IDToken4", ""));
        form.add(new BasicNameValuePair("IDButton", "Save"));

        return form;
    }

    /**
     * Builds the form fields that both login posts share. The authorize URL is Base64-encoded once
     * and used twice: as the goto field and inside the query string, which is itself
     * Base64-encoded into SunQueryParamsString.
     */
    private List<NameValuePair> getBasicFormData(UUID orgId,
                                                 String userName,
                                                 String password)
            throws Token4jException {

        // 1. IDToken0 is left empty.
        // 2. The goto value redirects to the authorize url, where it fetches an
        // access token.
        List<NameValuePair> form = new ArrayList<NameValuePair>();

        // getAuthorizeUrl throws Token4jException when the service URL cannot form a valid URI,
        // which is why this method declares it.
        String encodedRedirectUrl = Base64.encodeBase64String(getAuthorizeUrl().getBytes(StandardCharsets.UTF_8));
        String queryString = getQueryParamString(orgId, userName, encodedRedirectUrl);
        String encodedQueryParamString = Base64.encodeBase64String(queryString
                .getBytes(StandardCharsets.UTF_8));
        form.add(new BasicNameValuePair("IDToken0", ""));
        form.add(new BasicNameValuePair("IDToken1", userName));
        form.add(new BasicNameValuePair("IDToken2", password));
        form.add(new BasicNameValuePair("goto", encodedRedirectUrl));
        form.add(new BasicNameValuePair("SunQueryParamsString", encodedQueryParamString));
        form.add(new BasicNameValuePair("StandardCharsets", StandardCharsets.UTF_8.name()));
        form.add(new BasicNameValuePair("encoded", Boolean.TRUE.toString()));

        return form;
    }

    /**
     * Creates and returns a {@link CloseableHttpClient} instance.
     *
     * @return a {@link CloseableHttpClient} instance.
     */
    private CloseableHttpClient getHttpClient() {

        // Each call creates a new pool and client; the caller owns the client and closes it with
        // try-with-resources, which also shuts down the pool.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(MAX_CLIENT_THREADS);

        // A DefaultCookieSpec whose validate does nothing, so cookies that would fail the standard
        // domain or path checks are still stored and sent back.
        CookieSpecProvider permissiveCookieSpecProvider = (context) -> new DefaultCookieSpec() {
            @Override
            public void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException {
                // Accept every cookie without validation
            }
        };

        Registry<CookieSpecProvider> cookieSpecRegistry = RegistryBuilder.<CookieSpecProvider> create()
                .register(CookieSpecs.DEFAULT, new DefaultCookieSpecProvider())
                .register(PERMISSIVE_COOKIE_SPEC, permissiveCookieSpecProvider).build();

        // Makes the permissive spec the default for every request, while the standard spec stays
        // registered under its usual name.
        RequestConfig requestConfig = RequestConfig.custom().setCookieSpec(PERMISSIVE_COOKIE_SPEC).build();

        return HttpClients.custom().setConnectionManager(cm)
                .setRedirectStrategy(new CustomRedirectStrategy()).setDefaultCookieSpecRegistry(cookieSpecRegistry)
                .setDefaultRequestConfig(requestConfig).build();

    }

    /**
     * Scopes are joined with single spaces, e.g. read and write give read write; an empty scope
     * collection throws IllegalStateException.
     */
    private String getTokenScopeString() {

        if (tokenConfig.getScopes().isEmpty()) {
            throw new IllegalStateException("No token scopes have been specified.");
        }

        return StringUtils.join(tokenConfig.getScopes(), " ");
    }

}
