/*
 * Checks how each ITokenManager method caches, against the HTTPS server in DingTalkStandIn. start
 * launches that server as a separate java process before it builds the context, and stop destroys
 * the process and closes the context. The server issues a new random token on every success. An
 * equal value therefore means the manager answered from its cache, and an unequal one means it
 * sent a request.
 */
package com.aliyun.dingboot.common.token;

import com.aliyun.dingboot.common.constant.Constants;
import com.aliyun.dingtalkoauth2_1_0.models.GetUserTokenResponseBody;
import com.taobao.api.ApiException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The token jobs through ITokenManager from a scanned context, against the stand-in in stubs/,
 * which this class starts. Each test first makes the cache state it needs, since the caches are
 * static and shared by every test.
 */
class TokenManagerTest {

    private static Process standIn;

    private static AnnotationConfigApplicationContext context;

    private static ITokenManager tokenManager;

    @BeforeAll
    static void start() throws Exception {
        // Uses the java of the JDK running the tests; launching a .java file directly needs the
        // single-file source launcher of Java 11 or later.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The script path is relative, so the tests must run from the project root; merged error
        // output makes a startup failure show up as the first line.
        standIn = new ProcessBuilder(java, "stubs/DingTalkStandIn.java").redirectErrorStream(true).start();
        // readLine blocks until the server prints; if the process exits silently, null comes back
        // and the assert below fails before any test runs.
        String firstLine = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertEquals("listening on 127.0.0.1:443", firstLine);
        context = new AnnotationConfigApplicationContext("com.aliyun.dingboot.common");
        tokenManager = context.getBean(ITokenManager.class);
    }

    @AfterAll
    static void stop() {
        standIn.destroy();
        context.close();
    }

    @Test
    void accessTokenIsCachedUntilRefreshed() throws Exception {
        String cached = tokenManager.getAccessToken("app-key", "app-secret");
        assertEquals(cached, tokenManager.getAccessToken("app-key", "app-secret"));
        String refreshed = tokenManager.refreshAccessToken("app-key", "app-secret");
        assertNotEquals(cached, refreshed);
        assertEquals(refreshed, tokenManager.getAccessToken("app-key", "app-secret"));
    }

    @Test
    void tokenStaysCachedUntilRefreshTimeBeforeItsLifetimeEnds() throws Exception {
        // REFRESH_TIME is a mutable static shared by every test, so the old value is saved and
        // restored in finally even when the assert fails.
        Long refreshTime = Constants.REFRESH_TIME;
        // The stand-in's tokens live TIME_OUT seconds; this leaves two seconds of them.
        Constants.REFRESH_TIME = Constants.TIME_OUT - 2;
        try {
            String fetched = tokenManager.refreshAccessToken("app-key", "app-secret");
            // Fifty milliseconds is well inside the two seconds left, so the get must return the
            // token just fetched instead of fetching again.
            Thread.sleep(50);
            assertEquals(fetched, tokenManager.getAccessToken("app-key", "app-secret"));
        } finally {
            Constants.REFRESH_TIME = refreshTime;
        }
    }

    @Test
    void failedRefreshRaisesAndTheNextGetFetches() throws Exception {
        String cached = tokenManager.getAccessToken("app-key", "app-secret");
        // DingTalkStandIn answers the wrong secret with errcode 40001, which checked in
        // AccessTokenUtil turns into ApiException with code "40001"; the manager must let it
        // through.
        ApiException error = assertThrows(ApiException.class, () -> tokenManager.refreshAccessToken("app-key", "wrong"));
        assertEquals("40001", error.getErrCode());
        // An unequal token shows that the failed refresh left nothing usable cached, so this get
        // sent a new request.
        assertNotEquals(cached, tokenManager.getAccessToken("app-key", "app-secret"));
    }

    @Test
    void ssoAccessTokenIsFetchedEveryCall() throws Exception {
        String first = tokenManager.getSsoAccessToken("corp-id", "corp-secret");
        assertNotNull(first);
        // A second call giving another token shows that nothing is cached for SSO.
        assertNotEquals(first, tokenManager.getSsoAccessToken("corp-id", "corp-secret"));
    }

    @Test
    void jsApiTicketIsCachedUntilRefreshed() throws Exception {
        // The server gives a ticket only for an access token it issued, so the ticket needs this
        // real token.
        String accessToken = tokenManager.getAccessToken("app-key", "app-secret");
        String cached = tokenManager.getJsApiTicket(accessToken);
        assertNotNull(cached);
        assertEquals(cached, tokenManager.getJsApiTicket(accessToken));
        assertNotEquals(cached, tokenManager.refreshJsApiTicket(accessToken));
    }

    @Test
    void suiteAccessTokenIsCachedUntilRefreshed() throws Exception {
        String cached = tokenManager.getSuiteAccessToken("suite-key", "suite-secret", "ticket");
        assertNotNull(cached);
        assertEquals(cached, tokenManager.getSuiteAccessToken("suite-key", "suite-secret", "ticket"));
        assertNotEquals(cached, tokenManager.refreshSuiteAccessToken("suite-key", "suite-secret", "ticket"));
    }

    @Test
    void corpAccessTokenIsCachedUntilRefreshed() throws Exception {
        String cached = tokenManager.getCorpAccessToken("corp-id", "access-key", "access-secret", "ticket");
        assertNotNull(cached);
        assertEquals(cached, tokenManager.getCorpAccessToken("corp-id", "access-key", "access-secret", "ticket"));
        // Another authorizing company gets its own token, and the first one's stays cached.
        assertNotEquals(cached, tokenManager.getCorpAccessToken("other-corp-id", "access-key", "access-secret", "ticket"));
        assertEquals(cached, tokenManager.getCorpAccessToken("corp-id", "access-key", "access-secret", "ticket"));
        assertNotEquals(cached, tokenManager.refreshCorpAccessToken("corp-id", "access-key", "access-secret", "ticket"));
    }

    @Test
    void userAccessTokenIsCachedAndRefreshedByItsRefreshToken() throws Exception {
        // This first exchange spends code-1 at the server, which keeps running across all tests,
        // so no other test may use that code.
        GetUserTokenResponseBody cached = tokenManager.getUserAccessToken("client-id", "client-secret", "code-1", 1L);
        assertNotNull(cached.getAccessToken());
        assertEquals(cached, tokenManager.getUserAccessToken("client-id", "client-secret", "code-1", 1L));
        // The stand-in refuses the used code, so only the refresh token can give a new one.
        GetUserTokenResponseBody refreshed = tokenManager.refreshUserAccessToken("client-id", "client-secret", "code-1", 1L);
        assertNotEquals(cached.getAccessToken(), refreshed.getAccessToken());
        assertEquals(refreshed, tokenManager.getUserAccessToken("client-id", "client-secret", "code-1", 1L));
    }
}
