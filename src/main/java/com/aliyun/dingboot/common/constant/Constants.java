/*
 * Holds shared literals: the token lifetime and the pre-expiry refresh margin in seconds, an HTTP
 * method name, request keys and defaults, and a locale code.
 */
package com.aliyun.dingboot.common.constant;

/**
 * REFRESH_TIME is not final, so assigning it at runtime changes the margin for every later
 * isExpire check in TokenManagerWithCache.
 */
public class Constants {

    /**
     * 超时时间
     */
    public static Long TIME_OUT = 7200L;

    /**
     * 过期前提前刷新token的时间余量
     */
    public static Long REFRESH_TIME = 300L;

    /**
     * http方法
     */
    public static final String HTTP_METHOD_GET = "GET";

    /**
     * accessToken的key
     */
    public static String ACCESS_TOKEN_KEY = "access_token";

    /**
     * https协议
     */
    public static String PROTOCOL_HTTPS = "https";

    /**
     * 默认地域ID
     */
    public static String REGION_ID_CENTRAL = "central";

    /**
     * 常量,标识缺省的UnionID, 成员以自己的身份调用OpenApi，表示需要获取自己UnionID时，传递的固定字符串 me
     */
    public static String UNIONID_ME = "me";
    
    /**
     * 中文
     */
    public static final String CN_LANGUAGE = "zh_CN";
}
