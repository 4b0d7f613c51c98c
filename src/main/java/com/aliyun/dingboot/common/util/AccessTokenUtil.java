/*
 * Turns app, company, suite and user credentials into DingTalk tokens and JSAPI tickets through
 * the platform SDKs. Each method fills one request object and sends it with a client made for that
 * call, aimed at a URL from UrlConstant. It then passes the response through checked, so a caller
 * gets either a response with errcode 0 or an exception. No state is kept between calls, so they
 * can run in any order, except that getJsApiTicket needs an access token obtained first.
 * getUserAccessToken alone uses the oauth2 client and returns its body without going through
 * checked.
 */
package com.aliyun.dingboot.common.util;

import com.aliyun.dingboot.common.constant.Constants;
import com.aliyun.dingboot.common.constant.UrlConstant;
import com.aliyun.dingtalkoauth2_1_0.Client;
import com.aliyun.dingtalkoauth2_1_0.models.GetUserTokenRequest;
import com.aliyun.dingtalkoauth2_1_0.models.GetUserTokenResponseBody;
import com.aliyun.teaopenapi.models.Config;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.request.OapiGetJsapiTicketRequest;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.request.OapiServiceGetCorpTokenRequest;
import com.dingtalk.api.request.OapiServiceGetSuiteTokenRequest;
import com.dingtalk.api.request.OapiSsoGettokenRequest;
import com.dingtalk.api.response.OapiGetJsapiTicketResponse;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.dingtalk.api.response.OapiServiceGetCorpTokenResponse;
import com.dingtalk.api.response.OapiServiceGetSuiteTokenResponse;
import com.dingtalk.api.response.OapiSsoGettokenResponse;
import com.taobao.api.ApiException;

/**
 * One request to the DingTalk open platform per call. A reply whose errcode is not 0 raises
 * ApiException with its errcode and errmsg.
 */
public class AccessTokenUtil {

    /**
     * 获取旧版accessToken
     */
    public static OapiGettokenResponse getAccessToken(String appKey, String appSecret) throws ApiException {
        OapiGettokenRequest request = new OapiGettokenRequest();
        request.setAppkey(appKey);
        request.setAppsecret(appSecret);
        request.setHttpMethod(Constants.HTTP_METHOD_GET);
        OapiGettokenResponse response = new DefaultDingTalkClient(UrlConstant.GET_ACCESS_TOKEN_URL).execute(request);
        return checked(response, response.getErrcode(), response.getErrmsg());
    }

    /**
     * 免登获取accessToken
     */
    public static OapiSsoGettokenResponse getSsoAccessToken(String corpId, String corpSecret) throws ApiException {
        OapiSsoGettokenRequest request = new OapiSsoGettokenRequest();
        request.setCorpid(corpId);
        request.setCorpsecret(corpSecret);
        request.setHttpMethod(Constants.HTTP_METHOD_GET);
        OapiSsoGettokenResponse response = new DefaultDingTalkClient(UrlConstant.GET_SSO_ACCESS_TOKEN_URL).execute(request);
        return checked(response, response.getErrcode(), response.getErrmsg());
    }

    /**
     * 获取JSAPI临时授权码
     */
    public static OapiGetJsapiTicketResponse getJsApiTicket(String accessToken) throws ApiException {
        OapiGetJsapiTicketRequest request = new OapiGetJsapiTicketRequest();
        request.setHttpMethod(Constants.HTTP_METHOD_GET);
        // The access token goes to execute as its own argument, not onto the request, which
        // carries no fields here.
        OapiGetJsapiTicketResponse response = new DefaultDingTalkClient(UrlConstant.GET_JS_API_TICKET_URL).execute(request, accessToken);
        return checked(response, response.getErrcode(), response.getErrmsg());
    }

    /**
     * 获取第三方应用normal accessToken
     */
    public static OapiServiceGetSuiteTokenResponse getSuiteAccessToken(String suiteKey, String suiteSecret, String suiteTicket)
        throws ApiException {
        OapiServiceGetSuiteTokenRequest request = new OapiServiceGetSuiteTokenRequest();
        request.setSuiteKey(suiteKey);
        request.setSuiteSecret(suiteSecret);
        request.setSuiteTicket(suiteTicket);
        // No HTTP method is set here, unlike the three calls above; DingTalkStandIn reads
        // suite_key and suite_secret from the JSON body.
        OapiServiceGetSuiteTokenResponse response = new DefaultDingTalkClient(UrlConstant.GET_SUITE_ACCESS_TOKEN_URL).execute(request);
        return checked(response, response.getErrcode(), response.getErrmsg());
    }

    /**
     * 获取企业授权token, the request signed by the client with accessSecret
     */
    public static OapiServiceGetCorpTokenResponse getCorpAccessToken(String authCorpId, String accessKey, String accessSecret,
        String suiteTicket) throws ApiException {
        OapiServiceGetCorpTokenRequest request = new OapiServiceGetCorpTokenRequest();
        request.setAuthCorpid(authCorpId);
        // Only the corp id travels in the request itself; the client signs with these three
        // values. DingTalkStandIn accepts only a query whose signature is the Base64 HmacSHA256 of
        // timestamp, a newline and suiteTicket, keyed with the secret listed for accessKey.
        OapiServiceGetCorpTokenResponse response = new DefaultDingTalkClient(UrlConstant.GET_CORP_ACCESS_TOKEN_URL)
            .execute(request, accessKey, accessSecret, suiteTicket);
        return checked(response, response.getErrcode(), response.getErrmsg());
    }

    /**
     * 获取用户accessToken, by the authorization_code or the refresh_token grant
     */
    public static GetUserTokenResponseBody getUserAccessToken(String clientId, String clientSecret, String authCode,
        String refreshToken, String grantType) throws Exception {
        Config config = new Config();
        config.setProtocol(Constants.PROTOCOL_HTTPS);
        config.setRegionId(Constants.REGION_ID_CENTRAL);
        // Code and refresh token are both set whatever the grant; grantType decides which one
        // counts: "authorization_code" uses the code and "refresh_token" the refresh token, as
        // DingTalkStandIn checks them.
        GetUserTokenRequest request = new GetUserTokenRequest().setClientId(clientId).setClientSecret(clientSecret)
            .setCode(authCode).setRefreshToken(refreshToken).setGrantType(grantType);
        // This path skips checked, and the body is returned as received.
        return new Client(config).getUserToken(request).getBody();
    }

    /**
     * Returns the response when its errcode is 0, else raises ApiException with errcode and errmsg.
     */
    private static <T> T checked(T response, Long errcode, String errmsg) throws ApiException {
        // Comparing from the constant side lets a null errcode through without a
        // NullPointerException; null counts as a failure and raises ApiException with the code
        // "null".
        if (!Long.valueOf(0L).equals(errcode)) {
            throw new ApiException(String.valueOf(errcode), errmsg);
        }
        return response;
    }
}
