/*
 * Tests the two-step lookup of callback handlers: the producer picks a factory from an event type,
 * then that factory picks the handler for the type. One context, built by scanning the library
 * package before all tests and closed after them, supplies the shared producer. The two steps can
 * disagree: the producer gives "check_url_extra" the check_url factory, yet that factory rejects
 * the same type.
 */
package com.aliyun.dingboot.common.event;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.dingboot.common.event.factory.AbstractEventHandlerFactory;
import com.aliyun.dingboot.common.event.factory.CheckUrlEventHandlerFactory;
import com.aliyun.dingboot.common.event.factory.EventHandlerFactoryProducer;
import com.aliyun.dingboot.common.event.handler.EventHandler;
import com.aliyun.dingboot.common.event.handler.impl.CheckUrlEventHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Callback event dispatch through a context that scans the library as an application does.
 */
class EventDispatchTest {

    private static AnnotationConfigApplicationContext context;

    private static EventHandlerFactoryProducer producer;

    @BeforeAll
    static void scan() {
        context = new AnnotationConfigApplicationContext("com.aliyun.dingboot.common");
        producer = context.getBean(EventHandlerFactoryProducer.class);
    }

    @AfterAll
    static void close() {
        context.close();
    }

    @Test
    void checkUrlEventReachesItsHandler() {
        JSONObject event = JSONObject.parseObject("{\"EventType\":\"check_url\"}");
        // The type is read from the EventType field, as a callback body carries it, and the same
        // string goes to both steps.
        AbstractEventHandlerFactory factory = producer.getEventHandlerFactory(event.getString("EventType"));
        assertInstanceOf(CheckUrlEventHandlerFactory.class, factory);
        EventHandler handler = factory.getEventHandler(event.getString("EventType"));
        assertInstanceOf(CheckUrlEventHandler.class, handler);
        // Passing means only that the handler did not throw; nothing it does is checked.
        handler.doHandler(event);
    }

    @Test
    void unmatchedPrefixAndUnmatchedTypeFail() {
        // The exact message text is asserted, so rewording it in the producer or the factory
        // breaks this test.
        assertEquals("event not match",
            assertThrows(RuntimeException.class, () -> producer.getEventHandlerFactory("user_add_org")).getMessage());
        AbstractEventHandlerFactory factory = producer.getEventHandlerFactory("check_url_extra");
        assertInstanceOf(CheckUrlEventHandlerFactory.class, factory);
        assertEquals("eventType handler not match",
            assertThrows(RuntimeException.class, () -> factory.getEventHandler("check_url_extra")).getMessage());
    }
}
