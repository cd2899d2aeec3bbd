package com.eldanix.config;

import com.eldanix.audit.AuditAccessInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class AuditMvcConfig implements WebMvcConfigurer {
    private final AuditAccessInterceptor auditAccessInterceptor;

    public AuditMvcConfig(AuditAccessInterceptor auditAccessInterceptor) {
        this.auditAccessInterceptor = auditAccessInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(auditAccessInterceptor)
                .addPathPatterns("/v1/**");
    }
}
