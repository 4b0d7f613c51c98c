/*
 * Maps an event type to the EventHandler bean whose getEventType equals it. It scans the Spring
 * context's beans on each call and throws when none matches. Subclasses supply only the prefix the
 * producer matches on.
 */
package com.aliyun.dingboot.common.event.factory;

import com.aliyun.dingboot.common.event.handler.EventHandler;

import org.springframework.context.ApplicationContext;

public abstract class AbstractEventHandlerFactory {

    /**
     * Null until the producer calls setApplicationContext.
     */
    private ApplicationContext applicationContext;

    /**
     * 获取事件处理器
     */
    public EventHandler getEventHandler(String eventType) {
        for (EventHandler value : applicationContext.getBeansOfType(EventHandler.class).values()) {
            if (eventType.equals(value.getEventType())) {
                return value;
            }
        }
        throw new RuntimeException("eventType handler not match");
    }

    /**
     * 获取事件类型前缀
     */
    public abstract String getEventTypePrefix();

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
