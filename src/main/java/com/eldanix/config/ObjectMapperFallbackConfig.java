/*
 * Supplies a Jackson 2 ObjectMapper when the context defines none, so beans that inject one can
 * still be created.
 */
package com.eldanix.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectMapperFallbackConfig {

    /**
     * Fallback ObjectMapper bean, registered only when no other ObjectMapper bean exists.
     */
    @Bean
    @ConditionalOnMissingBean(ObjectMapper.class)
    public ObjectMapper objectMapper() {
        // findAndAddModules registers each Jackson module on the classpath that announces itself
        // through the ServiceLoader mechanism.
        return JsonMapper.builder()
                .findAndAddModules()
                .build();
    }
}
