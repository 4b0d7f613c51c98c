/*
 * Runs the library from the command line: it builds a Spring context by scanning
 * com.aliyun.dingboot.common, gets an access token twice and then a JSAPI ticket for it through
 * the ITokenManager bean, and sends a check_url event through the producer's factory to its
 * handler. The try-with-resources closes the context when the steps end or when one of them
 * throws.
 */
package com.aliyun.dingboot.common.example;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.dingboot.common.event.factory.EventHandlerFactoryProducer;
import com.aliyun.dingboot.common.token.ITokenManager;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The application's part: scan the library, use its token manager with the app key and secret
 * given as arguments, and dispatch a check_url callback event.
 */
public class TokenExample {

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.aliyun.dingboot.common")) {
            ITokenManager tokenManager = context.getBean(ITokenManager.class);
            // Fewer than two arguments throw ArrayIndexOutOfBoundsException here, before any
            // request is sent.
            String accessToken = tokenManager.getAccessToken(args[0], args[1]);
            System.out.println("access token: " + accessToken);
            System.out.println("access token again, from the cache: " + tokenManager.getAccessToken(args[0], args[1]));
            System.out.println("JSAPI ticket: " + tokenManager.getJsApiTicket(accessToken));
            JSONObject event = JSONObject.parseObject("{\"EventType\":\"check_url\"}");
            context.getBean(EventHandlerFactoryProducer.class).getEventHandlerFactory("check_url")
                .getEventHandler("check_url").doHandler(event);
            System.out.println("check_url event handled");
        }
    }
}
