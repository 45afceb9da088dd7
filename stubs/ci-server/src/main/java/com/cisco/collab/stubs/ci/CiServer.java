/*
 * Stand-in for the identity service CI, for tests and local runs only. It is not CI: it answers the calls that
 * token4j, the user-token generator and the provisioning program make, keeps its state in memory, listens on
 * loopback only, issues random tokens and uses no real cryptography.
 */
package com.cisco.collab.stubs.ci;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory CI stand-in on a loopback port. Start it with {@link #start(int, Map)} or from the command line:
 * {@code CiServer <port> <clientId:clientSecret>...}.
 */
public final class CiServer {

    private static final String TRACKING_ID = "TrackingID";
    private static final String JSON = "application/json";
    private static final String HTML = "text/html";
    private static final String SAML2_BEARER = "urn:ietf:params:oauth:grant-type:saml2-bearer";
    private static final int EXPIRES_IN = 3600;
    private static final int REFRESH_EXPIRES_IN = 5184000;
    private static final Pattern BEARER_PATH = Pattern.compile("/token(?:/([^/]+))?/v2/actions/GetBearerToken/invoke");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Map<String, String> clients;
    private final Map<String, String> customers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, String> bearerTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private CiServer(final int port, final Map<String, String> clients) throws IOException {
        this.clients = new HashMap<>(clients);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a stand-in on a loopback port.
     *
     * @param port    the port, 0 for a free one
     * @param clients the OAuth clients it accepts, secret by client id
     * @return the running stand-in
     * @throws IOException when the port can't be bound
     */
    public static CiServer start(final int port, final Map<String, String> clients) throws IOException {
        return new CiServer(port, clients);
    }

    /**
     * @return the base URL, to be used as cisIdbApiServiceUrl
     */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: CiServer <port> <clientId:clientSecret>...");
            System.exit(2);
        }
        final Map<String, String> clients = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            final String[] client = args[i].split(":", 2);
            clients.put(client[0], client[1]);
        }
        System.out.println("CI stand-in listening on " + start(Integer.parseInt(args[0]), clients).getUrl());
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String trackingId = exchange.getRequestHeaders().containsKey(TRACKING_ID)
                ? exchange.getRequestHeaders().getFirst(TRACKING_ID) : "CI_" + UUID.randomUUID();
        exchange.getResponseHeaders().set(TRACKING_ID, trackingId);
        try {
            final String path = exchange.getRequestURI().getPath();
            final Matcher bearer = BEARER_PATH.matcher(path);
            if (!"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 405, "method not allowed");
            } else if (bearer.matches()) {
                bearerToken(exchange, bearer.group(1));
            } else if ("/customers".equals(path)) {
                createCustomer(exchange);
            } else if ("/users".equals(path)) {
                createUser(exchange);
            } else if ("/oauth2/v1/access_token".equals(path)) {
                accessToken(exchange);
            } else if ("/oauth2/v1/revoke".equals(path)) {
                revoke(exchange);
            } else if ("/globalLogin".equals(path)) {
                globalLogin(exchange);
            } else if ("/UI/Login".equals(path)) {
                login(exchange);
            } else if ("/saml2/jsp/doSSO.jsp".equals(path)) {
                send(exchange, 200, HTML, "<html><body>Signed out</body></html>");
            } else {
                error(exchange, 404, "no such resource " + path);
            }
        } catch (final RuntimeException e) {
            error(exchange, 400, "bad request: " + e);
        } finally {
            exchange.close();
        }
    }

    private void createCustomer(final HttpExchange exchange) throws IOException {
        final Map<String, Object> customer = readJson(exchange);
        final String orgId = String.valueOf(customer.get("orgId")).toLowerCase();
        if (customers.putIfAbsent(orgId, String.valueOf(customer.get("name"))) != null) {
            error(exchange, 409, "customer " + orgId + " exists");
        } else {
            send(exchange, 201, JSON, MAPPER.writeValueAsString(customer));
        }
    }

    private void createUser(final HttpExchange exchange) throws IOException {
        final Map<String, Object> user = readJson(exchange);
        user.put("orgId", String.valueOf(user.get("orgId")).toLowerCase());
        if (!customers.containsKey(user.get("orgId"))) {
            error(exchange, 400, "unknown org " + user.get("orgId"));
        } else if (users.putIfAbsent(String.valueOf(user.get("email")), user) != null) {
            error(exchange, 409, "user " + user.get("email") + " exists");
        } else {
            final Map<String, Object> created = new HashMap<>(user);
            created.remove("password");
            send(exchange, 201, JSON, MAPPER.writeValueAsString(created));
        }
    }

    private void bearerToken(final HttpExchange exchange, final String orgId) throws IOException {
        final Map<String, Object> request = readJson(exchange);
        final Map<String, Object> user = users.get(String.valueOf(request.get("name")));
        if (user == null || !user.get("password").equals(request.get("password"))
                || orgId != null && !orgId.equalsIgnoreCase(String.valueOf(user.get("orgId")))) {
            error(exchange, 401, "The account name or password is incorrect");
            return;
        }
        final String token = newToken();
        bearerTokens.put(token, String.valueOf(request.get("name")));
        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("BearerToken", token);
        if (user.get("accountExpiration") != null) {
            response.put("AccountExpiration", user.get("accountExpiration"));
        }
        send(exchange, 200, JSON, MAPPER.writeValueAsString(response));
    }

    private void accessToken(final HttpExchange exchange) throws IOException {
        if (!isClient(exchange)) {
            error(exchange, 401, "invalid client credentials");
            return;
        }
        final Map<String, String> form = readForm(exchange);
        final String grantType = form.get("grant_type");
        final String user;
        if (SAML2_BEARER.equals(grantType) && form.get("assertion") != null) {
            user = bearerTokens.get(form.get("assertion"));
        } else if ("refresh_token".equals(grantType) && form.get("refresh_token") != null) {
            user = refreshTokens.get(form.get("refresh_token"));
        } else {
            user = null;
        }
        if (user == null) {
            error(exchange, 400, "invalid grant " + grantType);
            return;
        }
        final Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", issueAccessToken(user));
        response.put("token_type", "Bearer");
        // In this stub, tokens never expire: expires_in and refresh_token_expires_in are only
        // reported. An access token stays valid until it is revoked, and a refresh or bearer token
        // stays usable for as long as the server runs. An OAuth server normally stops honouring a
        // token once its lifetime has passed.
        response.put("expires_in", EXPIRES_IN);
        if (SAML2_BEARER.equals(grantType)) {
            final String refreshToken = newToken();
            refreshTokens.put(refreshToken, user);
            response.put("refresh_token", refreshToken);
            response.put("refresh_token_expires_in", REFRESH_EXPIRES_IN);
        }
        send(exchange, 200, JSON, MAPPER.writeValueAsString(response));
    }

    private void revoke(final HttpExchange exchange) throws IOException {
        if (!isClient(exchange)) {
            error(exchange, 401, "invalid client credentials");
        } else if (accessTokens.remove(String.valueOf(readForm(exchange).get("token"))) == null) {
            error(exchange, 400, "unknown token");
        } else {
            send(exchange, 204, JSON, "");
        }
    }

    private void globalLogin(final HttpExchange exchange) throws IOException {
        final Map<String, Object> user = users.get(String.valueOf(readForm(exchange).get("email")));
        final String realm = user == null ? "consumer" : String.valueOf(user.get("orgId"));
        send(exchange, 200, HTML, "<html><body><form action=\"/UI/Login?realm=" + realm + "\"></form></body></html>");
    }

    /**
     * The sign-in form (IDToken1 user, IDToken2 password) or the password change form (IDButton=Save, IDToken1 old
     * password, IDToken2 and IDToken3 the new one, the user taken from SunQueryParamsString).
     */
    private void login(final HttpExchange exchange) throws IOException {
        final Map<String, String> form = readForm(exchange);
        final boolean passwordChange = "Save".equals(form.get("IDButton"));
        final String email = passwordChange
                ? parseQuery(decodeBase64(form.get("SunQueryParamsString"))).get("email") : form.get("IDToken1");
        final String password = passwordChange ? form.get("IDToken1") : form.get("IDToken2");
        final Map<String, Object> user = email == null ? null : users.get(email);
        if (user == null) {
            loginPage(exchange, "Invalid Sign In Request");
        } else if (!user.get("password").equals(password)) {
            loginPage(exchange, "The email address or password you entered is incorrect.");
        } else if (passwordChange) {
            if (form.get("IDToken2") == null || !form.get("IDToken2").equals(form.get("IDToken3"))) {
                loginPage(exchange, "The new passwords do not match.");
                return;
            }
            user.put("password", form.get("IDToken2"));
            user.remove("mustChangePassword");
            redirectWithToken(exchange, email, form.get("goto"));
        } else if (Boolean.TRUE.equals(user.get("mustChangePassword"))) {
            send(exchange, 200, HTML, "<html><body><h1>Create New Password</h1></body></html>");
        } else {
            redirectWithToken(exchange, email, form.get("goto"));
        }
    }

    private void redirectWithToken(final HttpExchange exchange, final String email, final String gotoUrl)
            throws IOException {
        final String redirectUri = parseQuery(URI.create(decodeBase64(gotoUrl)).getRawQuery()).get("redirect_uri");
        exchange.getResponseHeaders().set("Location", redirectUri + "#access_token=" + issueAccessToken(email)
                + "&token_type=Bearer&expires_in=" + EXPIRES_IN);
        send(exchange, 302, HTML, "");
    }

    private void loginPage(final HttpExchange exchange, final String message) throws IOException {
        send(exchange, 200, HTML, "<html><body><div class=\"generic-error\">" + message + "</div></body></html>");
    }

    private String issueAccessToken(final String user) {
        final String token = newToken();
        accessTokens.put(token, user);
        return token;
    }

    private boolean isClient(final HttpExchange exchange) {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        final String[] client = decodeBase64(authorization.substring("Basic ".length())).split(":", 2);
        return client.length == 2 && client[1].equals(clients.get(client[0]));
    }

    private void error(final HttpExchange exchange, final int status, final String description) throws IOException {
        final Map<String, Object> message = new LinkedHashMap<>();
        message.put("code", "CI_" + status);
        message.put("description", description);
        final Map<String, Object> error = new LinkedHashMap<>();
        error.put("key", String.valueOf(status));
        error.put("message", Collections.singletonList(message));
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("trackingId", exchange.getResponseHeaders().getFirst(TRACKING_ID));
        send(exchange, status, JSON, MAPPER.writeValueAsString(body));
    }

    private static void send(final HttpExchange exchange, final int status, final String contentType,
                             final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(final HttpExchange exchange) throws IOException {
        return MAPPER.readValue(exchange.getRequestBody(), Map.class);
    }

    private static Map<String, String> readForm(final HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return parseQuery(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(final String query) throws UnsupportedEncodingException {
        final Map<String, String> values = new HashMap<>();
        for (final String pair : query == null ? new String[0] : query.split("&")) {
            final String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                values.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return values;
    }

    private static String decodeBase64(final String text) {
        return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
    }

    private static String newToken() {
        return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
    }
}
