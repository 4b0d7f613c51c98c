/*
 * Declares how callers obtain platform credentials: the app access token, a token for an
 * authorized corp, a suite token, a JSAPI ticket derived from an access token, and per-user OAuth
 * tokens. Every kind except the SSO token comes as a get and refresh pair taking the same
 * arguments.
 */
package com.aliyun.dingboot.common.token;

import com.aliyun.dingtalkoauth2_1_0.models.GetUserTokenResponseBody;
import com.taobao.api.ApiException;

/**
 * The user token methods return the whole response body, including its refresh token, and declare
 * Exception rather than ApiException. All others return just the token or ticket string.
 */
public interface ITokenManager {

    /**
     * 免登获取accessToken
     */
    String getSsoAccessToken(String corpId, String corpSecret) throws ApiException;

    /**
     * 刷新JSAPI临时授权码
     */
    String refreshJsApiTicket(String accessToken) throws ApiException;

    /**
     * 获取JSAPI临时授权码
     */
    String getJsApiTicket(String accessToken) throws ApiException;

    /**
     * 刷新旧版accessToken
     */
    String refreshAccessToken(String appKey, String appSecret) throws ApiException;

    /**
     * 获取旧版accessToken
     */
    String getAccessToken(String appKey, String appSecret) throws ApiException;

    /**
     * 刷新企业授权token
     */
    String refreshCorpAccessToken(String authCorpId, String accessKey, String accessSecret, String suiteTicket) throws ApiException;

    /**
     * 获取企业授权token
     */
    String getCorpAccessToken(String authCorpId, String accessKey, String accessSecret, String suiteTicket) throws ApiException;

    /**
     * 刷新第三方应用normal accessToken
     */
    String refreshSuiteAccessToken(String suiteKey, String suiteSecret, String suiteTicket) throws ApiException;

    /**
     * 获取第三方应用normal accessToken
     */
    String getSuiteAccessToken(String suiteKey, String suiteSecret, String suiteTicket) throws ApiException;

    /**
     * 获取用户accessToken
     */
    GetUserTokenResponseBody getUserAccessToken(String clientId, String clientSecret, String authCode, Long userId) throws Exception;

    /**
     * 刷新用户accessToken
     */
    GetUserTokenResponseBody refreshUserAccessToken(String clientId, String clientSecret, String authCode, Long userId) throws Exception;

}
