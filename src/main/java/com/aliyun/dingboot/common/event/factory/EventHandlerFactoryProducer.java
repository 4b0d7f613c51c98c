/*
 * Picks the event handler factory for an incoming event type by prefix and gives it the current
 * Spring context, which the factory then uses to find the handler bean.
 */
package com.aliyun.dingboot.common.event.factory;

import com.aliyun.dingboot.common.config.ApplicationContextHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class EventHandlerFactoryProducer {

    @Autowired
    private ApplicationContextHolder applicationContextHolder;


    public AbstractEventHandlerFactory getEventHandlerFactory(String eventType) {
        ApplicationContext applicationContext = applicationContextHolder.getApplicationContext();
        // Returns the first factory whose prefix starts the type. If two prefixes match, the bean
        // map's iteration order decides, and an unmatched type throws.
        for (AbstractEventHandlerFactory value : applicationContext.getBeansOfType(AbstractEventHandlerFactory.class).values()) {
            if (eventType.startsWith(value.getEventTypePrefix())) {
                // Set on every lookup, so the returned factory has a context before
                // getEventHandler runs.
                value.setApplicationContext(applicationContext);
                return value;
            }
        }
        throw new RuntimeException("event not match");
    }
}
