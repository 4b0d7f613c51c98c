/*
 * Contract for a bean that processes one event type's JSON payload, found by exact match on
 * getEventType.
 */
package com.aliyun.dingboot.common.event.handler;

import com.alibaba.fastjson.JSONObject;

public interface EventHandler {

    /**
     * 事件处理器
     */
    void doHandler(JSONObject eventJson);

    /**
     * 获取事件类型
     */
    String getEventType();
}
