package com.eldanix.config;

import java.util.Locale;

import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/**
 * Resolves the view names {@link ConfigPageController} returns to the static pages in
 * {@code classpath:config-pages/<name>.html}. They sit outside the static locations, so a page is
 * reached only through its controller method and that method's admin check.
 */
@Component
@Profile("server")
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ConfigPageViewResolver implements ViewResolver {

    @Override
    public View resolveViewName(String viewName, Locale locale) {
        ClassPathResource page = new ClassPathResource("config-pages/" + viewName + ".html");
        if (!page.exists()) {
            return null;
        }
        return (model, request, response) -> {
            response.setContentType("text/html;charset=UTF-8");
            try (var in = page.getInputStream()) {
                in.transferTo(response.getOutputStream());
            }
        };
    }
}
