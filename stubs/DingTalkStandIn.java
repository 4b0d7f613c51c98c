/*
 * A stand-in for the DingTalk open platform (oapi.dingtalk.com and api.dingtalk.com), for the tests
 * and the example only: JDK classes alone, HTTPS on 127.0.0.1:443 with the self-signed certificate
 * in stubs/standin.p12, keys and secrets from stubs/keys.properties. Every success issues a new
 * random token, and every token issued stays valid. Run from the project's root:
 * java stubs/DingTalkStandIn.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DingTalkStandIn {

    /**
     * key=secret
     */
    private static final Properties KEYS = new Properties();

    /**
     * Access tokens issued, for which get_jsapi_ticket answers
     */
    private static final Set<String> ACCESS_TOKENS = new HashSet<>();

    /**
     * Auth codes already exchanged
     */
    private static final Set<String> USED_CODES = new HashSet<>();

    /**
     * Refresh tokens issued and not used yet
     */
    private static final Set<String> REFRESH_TOKENS = new HashSet<>();

    public static void main(String[] args) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream keys = new FileInputStream("stubs/keys.properties");
             InputStream store = new FileInputStream("stubs/standin.p12")) {
            KEYS.load(keys);
            keyStore.load(store, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", DingTalkStandIn::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:443");
    }

    /**
     * Answers one request, computed from its path, query and JSON body.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/gettoken":
                reply = issue(known(query.get("appkey"), query.get("appsecret")), "access_token");
                break;
            case "/sso/gettoken":
                reply = issue(known(query.get("corpid"), query.get("corpsecret")), "access_token");
                break;
            case "/get_jsapi_ticket":
                reply = issue(ACCESS_TOKENS.contains(query.get("access_token")), "ticket");
                break;
            case "/service/get_suite_token":
                reply = issue(known(field(body, "suite_key"), field(body, "suite_secret")), "suite_access_token");
                break;
            case "/service/get_corp_token":
                String secret = query.get("accessKey") == null ? null : KEYS.getProperty(query.get("accessKey"));
                boolean signed = secret != null && field(body, "auth_corpid") != null
                    && sign(secret, query.get("timestamp") + "\n" + query.get("suiteTicket")).equals(query.get("signature"));
                reply = issue(signed, "access_token");
                break;
            case "/v1.0/oauth2/userAccessToken":
                String grantType = String.valueOf(field(body, "grantType"));
                String code = field(body, "code");
                boolean granted = known(field(body, "clientId"), field(body, "clientSecret"))
                    && (grantType.equals("authorization_code") && code != null && !code.isEmpty() && USED_CODES.add(code)
                    || grantType.equals("refresh_token") && REFRESH_TOKENS.remove(field(body, "refreshToken")));
                String refreshToken = UUID.randomUUID().toString();
                if (granted) {
                    REFRESH_TOKENS.add(refreshToken);
                }
                status = granted ? 200 : 400;
                reply = granted
                    ? "{\"accessToken\":\"" + UUID.randomUUID() + "\",\"refreshToken\":\"" + refreshToken + "\",\"expireIn\":7200}"
                    : "{\"code\":\"invalidRequest\",\"message\":\"unknown client, wrong secret, or a used or unknown code or refresh token\"}";
                break;
            default:
                status = 404;
                reply = "{\"errcode\":404,\"errmsg\":\"no such api\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * A new token under tokenField when allowed, else an error reply.
     */
    private static String issue(boolean allowed, String tokenField) {
        if (!allowed) {
            return "{\"errcode\":40001,\"errmsg\":\"unknown key, wrong secret or signature, or unknown access_token\"}";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        if (tokenField.equals("access_token")) {
            ACCESS_TOKENS.add(token);
        }
        // Issued tokens are stored with no time, so each stays accepted for as long as the process
        // runs, although the reply states expires_in 7200; the platform's tokens do expire.
        return "{\"errcode\":0,\"errmsg\":\"ok\",\"" + tokenField + "\":\"" + token + "\",\"expires_in\":7200}";
    }

    /**
     * True for a key listed with this secret.
     */
    private static boolean known(String key, String secret) {
        return key != null && secret != null && secret.equals(KEYS.getProperty(key));
    }

    /**
     * Base64 of HmacSHA256 over text, keyed with secret.
     */
    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The string value of name in a flat JSON object, or null.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}
