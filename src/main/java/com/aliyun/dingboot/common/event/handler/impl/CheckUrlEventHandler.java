/*
 * Handles the check_url event by accepting the payload and doing nothing, so the lookup for that
 * type succeeds instead of throwing.
 */
package com.aliyun.dingboot.common.event.handler.impl;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.dingboot.common.event.handler.EventHandler;

import org.springframework.stereotype.Component;

@Component
public class CheckUrlEventHandler implements EventHandler {

    @Override
    public void doHandler(JSONObject eventJson) {
        /**
         * 不需要任何处理
         */
    }

    @Override
    public String getEventType() {
        return "check_url";
    }
}
