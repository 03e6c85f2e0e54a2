package AltaVia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the Azure AD OAuth 2.0 token endpoint on a loopback port chosen at start: a POST of the client
 * credentials grant (grant_type=client_credentials, client_id, client_secret, scope) with the one client it knows
 * gets a new random access token, kept in {@link #issued}. So does the authorization code grant (grant_type=
 * authorization_code, code, redirect_uri, the client), with a refresh token, for a code that {@link #signIn} issued
 * for that redirect URI, once; any other code gets invalid_grant. Other requests get the OAuth error body
 * (invalid_client, unsupported_grant_type) with status 400 or 401.
 */
public class TokenEndpointStandIn implements AutoCloseable {
	public final List<String> issued = new CopyOnWriteArrayList<String>();
	/** The scopes the tokens were asked for, in order. */
	public final List<String> scopes = new CopyOnWriteArrayList<String>();
	/** The codes issued and not yet redeemed, with the redirect URI each was issued for. */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final HttpServer server;
	private final String clientId;
	private final String clientSecret;

	public TokenEndpointStandIn(String clientId, String clientSecret) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL the connection's OAuthAccessTokenURL is set to. */
	public String getTokenUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/common/oauth2/v2.0/token";
	}

	/** Stands for the user's sign-in at the authorization URL: a one-time code for its redirect_uri, as the redirect to it carries. */
	public String signIn(String authorizationUrl) {
		String code = UUID.randomUUID().toString();
		codes.put(code, Objects.toString(Checks.parseQuery(authorizationUrl.replaceFirst("^[^?]*\\?", "")).get("redirect_uri"), ""));
		return code;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = Checks.parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		boolean code = "authorization_code".equals(form.get("grant_type"));
		if (!ex.getRequestMethod().equals("POST") || !code && !"client_credentials".equals(form.get("grant_type"))) {
			send(ex, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Only the client credentials and authorization code grants are served.\"}");
		} else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
			send(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"The client credentials are not valid.\"}");
		} else if (code && (form.get("code") == null || !codes.remove(form.get("code"), Objects.toString(form.get("redirect_uri"), "")))) {
			send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"The code was not issued for this redirect URI, or was redeemed.\"}");
		} else {
			String token = UUID.randomUUID().toString();
			issued.add(token);
			scopes.add(form.get("scope"));
			send(ex, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"access_token\":\"" + token + "\""
					+ (code ? ",\"refresh_token\":\"" + UUID.randomUUID() + "\"" : "") + "}");
		}
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
