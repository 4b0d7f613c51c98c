/*
 * Collects the fixed HTTPS endpoints of the platform's older server API for app, corp, suite and
 * SSO tokens, JSAPI tickets and user lookups. Each one is a complete address used as-is, with no
 * base URL or region applied.
 */
package com.aliyun.dingboot.common.constant;

public class UrlConstant {

    /**
     * 获取旧版accessToken地址
     */
    public static final String GET_ACCESS_TOKEN_URL = "https://oapi.dingtalk.com/gettoken";

    /**
     * 获取企业授权凭证
     */
    public static final String GET_CORP_ACCESS_TOKEN_URL = "https://oapi.dingtalk.com/service/get_corp_token";

    /**
     * 获得第三方应用凭证
     */
    public static final String GET_SUITE_ACCESS_TOKEN_URL = "https://oapi.dingtalk.com/service/get_suite_token";
    
	/**
	 * 获取免登旧版accessToken地址
	 */
	public static final String GET_SSO_ACCESS_TOKEN_URL = "https://oapi.dingtalk.com/sso/gettoken";

    /**
     * 获取 JSAPI 临时票据
     */
    public static final String GET_JS_API_TICKET_URL = "https://oapi.dingtalk.com/get_jsapi_ticket";

    /**
     * 根据免登授权码获取用户JSAPI授权码成功后，根据accessToken和这个免登授权码获取userId和deviceId
     */
    public static final String GET_USER_INFO_URL = "https://oapi.dingtalk.com/topapi/v2/user/getuserinfo";
    
    /**
     * Endpoint for reading one user's details through the v2 user API.
     */
    public static final String USER_GET_URL = "https://oapi.dingtalk.com/topapi/v2/user/get";
    
    /**
     * 扫码登录免登获取UserId
     */
    public static final String USER_GET_BY_CODE_URL = "https://oapi.dingtalk.com/sns/getuserinfo_bycode";

    
}
