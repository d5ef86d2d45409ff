/*
 * Configuration class whose only work on construction is calling ExApplication.get() and
 * discarding the result; nothing else is registered here.
 */
package com.telnevex.iorder.call.geartech;

import com.telnevex.core.app.ExApplication;
import com.qualenix.spring.annotation.Configuration;

/**
 * 极天来电显示自动配置
 */
@Configuration
public class GearTechAutoConfiguration {
    private static final String TAG = GearTechAutoConfiguration.class.getSimpleName();

    public GearTechAutoConfiguration() {
        ExApplication.get();
    }
}
