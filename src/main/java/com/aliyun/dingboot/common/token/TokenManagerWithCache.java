/*
 * Keeps fetched platform credentials in static memory and hands them out until they come within
 * REFRESH_TIME seconds of expiry, with AccessTokenUtil making every network call. The app, suite,
 * corp and JSAPI getters first read the cache without locking. On a miss, a set force flag or near
 * expiry, they take their lock and check again, so threads queued behind one fetch reuse its
 * result. Each of those refresh methods sets its kind's force flag and calls the matching getter,
 * which clears the flag once a fetch succeeds.
 */
package com.aliyun.dingboot.common.token;

import com.aliyun.dingboot.common.constant.Constants;
import com.aliyun.dingboot.common.util.AccessTokenUtil;
import com.aliyun.dingtalkoauth2_1_0.models.GetUserTokenResponseBody;
import com.dingtalk.api.response.OapiGetJsapiTicketResponse;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.dingtalk.api.response.OapiServiceGetCorpTokenResponse;
import com.dingtalk.api.response.OapiServiceGetSuiteTokenResponse;
import com.taobao.api.ApiException;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Caches one response per token kind in static fields, shared by all instances and callers
 * whatever arguments they pass, except corp tokens, cached per authCorpId, and user tokens, per
 * userId. A call with another appKey gets the token cached for the first caller until it expires
 * or is refreshed. Each kind has its own lock, so refreshing one kind never blocks another.
 */
@Component
public class TokenManagerWithCache implements ITokenManager {

    /**
     * accesstoken锁
     */
    private final static Object ACCESS_TOKEN_LOCK = new Object();


    /**
     * 企业access_token锁
     */
    private final static Object CORP_ACCESS_TOKEN_LOCK = new Object();


    /**
     * suitetoken锁
     */
    private final static Object SUITE_ACCESS_TOKEN_LOCK = new Object();

    /**
     * jsapiTicket锁
     */
    private final static Object JSAPI_TICKET_LOCK = new Object();


    /**
     * 旧版accessToken强制刷新
     */
    private static volatile Boolean ACCESS_TOKEN_FORCE_REFRESH = false;

	/**
	 * 企业access_token 强制刷新
	 */
	private static volatile Boolean CORP_ACCESS_TOKEN_FORCE_REFRESH = false;

	/**
	 * 第三方应用普通token 强制刷新
	 */
	private static volatile Boolean SUITE_ACCESS_TOKEN_FORCE_REFRESH = false;

    /**
     * JSAPI_TICKET强制刷新
     */
    private static volatile Boolean JSAPI_TICKET_FORCE_REFRESH = false;


    /**
     * 缓存旧版accessToken
     */
    private static volatile OapiGettokenResponse oapiGettokenResponse;
    
    /**
     * 缓存企业access_token, per authCorpId
     */
    private static volatile Map<String, OapiServiceGetCorpTokenResponse> corpTokenMap = Collections.synchronizedMap(new HashMap<>());
    
    /**
     * 缓存第三方应用凭证
     */
    private static volatile OapiServiceGetSuiteTokenResponse oapiServiceGetSuiteTokenResponse;

    /**
     * 缓存oapiGetJsapiTicketResponse
     */
    private static volatile OapiGetJsapiTicketResponse oapiGetJsapiTicketResponse;


    /**
     * 缓存用户accessToken
     */
    private static volatile Map<Long, GetUserTokenResponseBody> userTokenMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Not cached: every call makes a new request through AccessTokenUtil and returns only the
     * token string.
     */
    @Override
    public String getSsoAccessToken(String corpId, String corpSecret) throws ApiException {
        return AccessTokenUtil.getSsoAccessToken(corpId, corpSecret).getAccessToken();
    }

    @Override
    public String refreshJsApiTicket(String accessToken) throws ApiException {
        // Setting the static flag sends getJsApiTicket past its lock-free check into the locked
        // block, which fetches and clears the flag. If another thread fetched and cleared it
        // first, this call may return that thread's new ticket instead.
        TokenManagerWithCache.JSAPI_TICKET_FORCE_REFRESH = true;
        return getJsApiTicket(accessToken);
    }

    @Override
    public String getJsApiTicket(String accessToken) throws ApiException {
        String jsApiTicket;
        // The lock-free check relies on the volatile fields to see a ticket stored by another
        // thread. It returns only a present, unforced ticket more than REFRESH_TIME seconds from
        // its deadline.
        if ((null != oapiGetJsapiTicketResponse) && (false == JSAPI_TICKET_FORCE_REFRESH)
            && (false == this.isExpire(oapiGetJsapiTicketResponse.getExpiresIn()))) {
            jsApiTicket = oapiGetJsapiTicketResponse.getTicket();
            return jsApiTicket;
        }
        synchronized (TokenManagerWithCache.JSAPI_TICKET_LOCK) {
            // Checked again under the lock, so threads that waited while another fetched see the
            // new response and skip the request.
            if ((null == oapiGetJsapiTicketResponse) || (true == JSAPI_TICKET_FORCE_REFRESH)
                || (true == this.isExpire(oapiGetJsapiTicketResponse.getExpiresIn()))) {
                // If this call throws, the field keeps its old response and the force flag stays
                // set, so the next call tries again.
                oapiGetJsapiTicketResponse = AccessTokenUtil.getJsApiTicket(accessToken);
                long currentTime = Instant.now().getEpochSecond();
                // Converts the relative lifetime to an absolute deadline. An expiresIn of 7200
                // fetched at epoch second 1,000,000 is stored as 1,007,200, and with the
                // 300-second margin isExpire reports it expired from second 1,006,900 on.
                oapiGetJsapiTicketResponse.setExpiresIn(oapiGetJsapiTicketResponse.getExpiresIn() + currentTime);
                if (JSAPI_TICKET_FORCE_REFRESH) {
                    JSAPI_TICKET_FORCE_REFRESH = false;
                }
            }
            jsApiTicket = oapiGetJsapiTicketResponse.getTicket();
        }
        return jsApiTicket;
    }

    @Override
    public String refreshSuiteAccessToken(String suiteKey, String suiteSecret, String suiteTicket)
        throws ApiException {
        // Forces a fetch the same way refreshJsApiTicket does, through the suite flag.
        TokenManagerWithCache.SUITE_ACCESS_TOKEN_FORCE_REFRESH = true;
        return getSuiteAccessToken(suiteKey, suiteSecret, suiteTicket);
    }

    @Override
    public String getSuiteAccessToken(String suiteKey, String suiteSecret, String suiteTicket)
        throws ApiException {
        String suiteAccessToken;
        if ((null != oapiServiceGetSuiteTokenResponse) && (false == SUITE_ACCESS_TOKEN_FORCE_REFRESH)
            && (false == this.isExpire(oapiServiceGetSuiteTokenResponse.getExpiresIn()))) {
            suiteAccessToken = oapiServiceGetSuiteTokenResponse.getSuiteAccessToken();
            return suiteAccessToken;
        }
        synchronized (TokenManagerWithCache.SUITE_ACCESS_TOKEN_LOCK) {
            if ((null == oapiServiceGetSuiteTokenResponse) || (true == SUITE_ACCESS_TOKEN_FORCE_REFRESH)
                || (true == this.isExpire(oapiServiceGetSuiteTokenResponse.getExpiresIn()))) {
                oapiServiceGetSuiteTokenResponse = AccessTokenUtil.getSuiteAccessToken(suiteKey, suiteSecret, suiteTicket);
                long currentTime = Instant.now().getEpochSecond();
                oapiServiceGetSuiteTokenResponse.setExpiresIn(oapiServiceGetSuiteTokenResponse.getExpiresIn() + currentTime);
                if (SUITE_ACCESS_TOKEN_FORCE_REFRESH) {
                    SUITE_ACCESS_TOKEN_FORCE_REFRESH = false;
                }
            }
            suiteAccessToken = oapiServiceGetSuiteTokenResponse.getSuiteAccessToken();
        }
        return suiteAccessToken;
    }

    /**
     * Serves the cached token for userId until it nears expiry, then redeems authCode again with
     * grant type authorization_code; the cached refresh token is not used here. No lock is taken:
     * the synchronized map makes each get and put atomic, but concurrent misses for one userId
     * each make a request, and the last put remains.
     */
    @Override
    public GetUserTokenResponseBody getUserAccessToken(String clientId, String clientSecret, String authCode, Long userId)
        throws Exception {
        GetUserTokenResponseBody userTokenResponseBody = userTokenMap.get(userId);
        if ((null == userTokenResponseBody) || (true == this.isExpire(userTokenResponseBody.getExpireIn()))) {
            userTokenResponseBody = AccessTokenUtil.getUserAccessToken(clientId, clientSecret, authCode, null, "authorization_code");
            long currentTime = Instant.now().getEpochSecond();
            // Callers get this same object back, so its expireIn is the absolute epoch-second
            // deadline, not the lifetime the response first carried.
            userTokenResponseBody.setExpireIn(userTokenResponseBody.getExpireIn() + currentTime);
            // 重置用户accessToken
            userTokenMap.put(userId, userTokenResponseBody);
        }
        return userTokenResponseBody;
    }

    /**
     * Always makes a request. A live cached entry has its refresh token exchanged with grant type
     * refresh_token, while a missing or near-expiry entry falls back to redeeming authCode again.
     */
    @Override
    public GetUserTokenResponseBody refreshUserAccessToken(String clientId, String clientSecret, String authCode, Long userId)
        throws Exception {
        GetUserTokenResponseBody userTokenResponseBody = userTokenMap.get(userId);
        if ((null == userTokenResponseBody) || (true == this.isExpire(userTokenResponseBody.getExpireIn()))) {
            userTokenResponseBody = AccessTokenUtil.getUserAccessToken(clientId, clientSecret, authCode, null, "authorization_code");
        } else {
            userTokenResponseBody = AccessTokenUtil
                .getUserAccessToken(clientId, clientSecret, authCode, userTokenResponseBody.getRefreshToken(), "refresh_token");
        }
        long currentTime = Instant.now().getEpochSecond();
        // The new response replaces the entry, so the next refresh uses this response's refresh
        // token.
        userTokenResponseBody.setExpireIn(userTokenResponseBody.getExpireIn() + currentTime);
        // 重置用户accessToken
        userTokenMap.put(userId, userTokenResponseBody);
        return userTokenResponseBody;
    }

    /**
     * CORP_ACCESS_TOKEN_FORCE_REFRESH is one static flag for all corps. The forced fetch happens
     * for whichever authCorpId next reaches the locked block with it set, and that block clears
     * it, so this call may then return its own corp's cached token.
     */
    @Override
    public String refreshCorpAccessToken(String authCorpId, String accessKey, String accessSecret, String suiteTicket)
        throws ApiException {
        TokenManagerWithCache.CORP_ACCESS_TOKEN_FORCE_REFRESH = true;
        return getCorpAccessToken(authCorpId, accessKey, accessSecret, suiteTicket);
    }

    @Override
    public String getCorpAccessToken(String authCorpId, String accessKey, String accessSecret, String suiteTicket)
        throws ApiException {
        String corpAccessToken;
        // Entries are keyed by authCorpId, so each corp's token is cached and expires
        // independently.
        OapiServiceGetCorpTokenResponse oapiServiceGetCorpTokenResponse = corpTokenMap.get(authCorpId);
        if ((null != oapiServiceGetCorpTokenResponse) && (false == CORP_ACCESS_TOKEN_FORCE_REFRESH)
            && (false == this.isExpire(oapiServiceGetCorpTokenResponse.getExpiresIn()))) {
            corpAccessToken = oapiServiceGetCorpTokenResponse.getAccessToken();
            return corpAccessToken;
        }
        synchronized (TokenManagerWithCache.CORP_ACCESS_TOKEN_LOCK) {
            // Re-read under the lock because another thread may have stored this corp's token
            // while this one waited.
            oapiServiceGetCorpTokenResponse = corpTokenMap.get(authCorpId);
            if ((null == oapiServiceGetCorpTokenResponse) || (true == CORP_ACCESS_TOKEN_FORCE_REFRESH)
                || (true == this.isExpire(oapiServiceGetCorpTokenResponse.getExpiresIn()))) {
                oapiServiceGetCorpTokenResponse = AccessTokenUtil.getCorpAccessToken(authCorpId,accessKey,accessSecret,suiteTicket);
                long currentTime = Instant.now().getEpochSecond();
                oapiServiceGetCorpTokenResponse.setExpiresIn(oapiServiceGetCorpTokenResponse.getExpiresIn() + currentTime);
                // The deadline is converted before the put, so lock-free readers of the map see
                // only an absolute expiresIn. A failed fetch throws before the put and leaves the
                // old entry in place.
                corpTokenMap.put(authCorpId, oapiServiceGetCorpTokenResponse);
                if (CORP_ACCESS_TOKEN_FORCE_REFRESH) {
                    CORP_ACCESS_TOKEN_FORCE_REFRESH = false;
                }
            }
            corpAccessToken = oapiServiceGetCorpTokenResponse.getAccessToken();
        }
        return corpAccessToken;
    }

    @Override
    public String refreshAccessToken(String appKey, String appSecret) throws ApiException {
        TokenManagerWithCache.ACCESS_TOKEN_FORCE_REFRESH = true;
        return getAccessToken(appKey, appSecret);
    }

    @Override
    public String getAccessToken(String appKey, String appSecret) throws ApiException {
        String accessToken;
        // Same double-checked scheme as getJsApiTicket. appKey and appSecret are sent only when a
        // fetch happens, which also clears a pending forced refresh.
        if ((null != oapiGettokenResponse) && (false == ACCESS_TOKEN_FORCE_REFRESH)
            && (false == this.isExpire(oapiGettokenResponse.getExpiresIn()))) {
            accessToken = oapiGettokenResponse.getAccessToken();
            return accessToken;
        }
        synchronized (TokenManagerWithCache.ACCESS_TOKEN_LOCK) {
            if ((null == oapiGettokenResponse) || (true == ACCESS_TOKEN_FORCE_REFRESH)
                || (true == this.isExpire(oapiGettokenResponse.getExpiresIn()))) {
                oapiGettokenResponse = AccessTokenUtil.getAccessToken(appKey, appSecret);
                long currentTime = Instant.now().getEpochSecond();
                oapiGettokenResponse.setExpiresIn(oapiGettokenResponse.getExpiresIn() + currentTime);
                if (ACCESS_TOKEN_FORCE_REFRESH) {
                    ACCESS_TOKEN_FORCE_REFRESH = false;
                }
            }
            accessToken = oapiGettokenResponse.getAccessToken();
        }
        return accessToken;
    }

    /**
     * True once expiresIn lies within REFRESH_TIME seconds of the current epoch second.
     * expiresIn must already be an absolute epoch second, and a null value throws on unboxing.
     */
    private Boolean isExpire(Long expiresIn) {
        // Example: at epoch second 1,000,000 the threshold is 1,000,300, so a deadline of
        // 1,000,300 or earlier counts as expired and 1,000,301 does not.
        long refreshTime = Instant.now().getEpochSecond() + Constants.REFRESH_TIME;
        return expiresIn <= refreshTime;
    }
}
