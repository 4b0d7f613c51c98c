/*
 * Keeps the context that Spring hands in through the ApplicationContextAware callback, so other
 * beans can fetch beans by type while they run.
 */
package com.aliyun.dingboot.common.config;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the application context that Spring hands in, for beans that look others up by type.
 */
@Component
public class ApplicationContextHolder implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * 获取应用上下文
     */
    public ApplicationContext getApplicationContext() {
        // Null if asked for before Spring has run the callback on this bean.
        return applicationContext;
    }
}
