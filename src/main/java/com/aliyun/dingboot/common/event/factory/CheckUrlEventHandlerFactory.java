/*
 * Claims every event type starting with check_url, though the handler lookup within it still needs
 * an exact type match.
 */
package com.aliyun.dingboot.common.event.factory;

import org.springframework.stereotype.Component;

@Component
public class CheckUrlEventHandlerFactory extends AbstractEventHandlerFactory {

    @Override
    public String getEventTypePrefix() {
        return "check_url";
    }
}
