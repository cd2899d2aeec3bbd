package com.eldanix.config;

import java.io.IOException;
import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.PathResourceResolver;

@Configuration
@Profile("server")
public class ServerSpaWebConfig implements WebMvcConfigurer {

    /**
     * When false, no handler at all is registered here, including the asset and catch-all ones.
     */
    @Value("${app.spa-forward.enabled:true}")
    private boolean spaForwardEnabled = true;

    @Value("${app.static.immutable-assets.enabled:true}")
    private boolean immutableAssets = true;

    /**
     * Browsers may keep these responses for a year without revalidating, so a changed asset needs
     * a new path to be picked up.
     */
    static final CacheControl IMMUTABLE_ASSETS = CacheControl.maxAge(Duration.ofDays(365))
            .cachePublic()
            .immutable();

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        if (!spaForwardEnabled) {
            return;
        }

        registry.addResourceHandler("/godmode/**")
                .addResourceLocations("classpath:/static/godmode/")
                .resourceChain(true)
                .addResolver(new PathResourceResolver() {
                    @Override
                    protected Resource getResource(String resourcePath, Resource location) throws IOException {
                        Resource requested = location.createRelative(resourcePath);
                        if (requested.exists() && requested.isReadable()) {
                            return requested;
                        }
                        // The full path is rebuilt so the prefix check sees it; /godmode/users/42
                        // gets the godmode index, while a missing /godmode/x.png returns null.
                        if (ServerSpaRouteSupport.shouldForward("/godmode/" + resourcePath)) {
                            return readableClasspathResource("/static/godmode/index.html");
                        }
                        return null;
                    }
                });

        // When disabled, /assets paths fall through to the catch-all handler with no cache header,
        // and missing dotted assets still return null there.
        if (immutableAssets) {
            registry.addResourceHandler("/assets/**")
                    .addResourceLocations("classpath:/static/assets/")
                    .setCacheControl(IMMUTABLE_ASSETS)
                    .resourceChain(true)
                    .addResolver(new PathResourceResolver());
        }

        registry.addResourceHandler("/**")
                .addResourceLocations("classpath:/static/")
                .resourceChain(true)
                .addResolver(new PathResourceResolver() {
                    @Override
                    protected Resource getResource(String resourcePath, Resource location) throws IOException {
                        Resource requested = location.createRelative(resourcePath);
                        if (requested.exists() && requested.isReadable()) {
                            return requested;
                        }
                        // For example resourcePath dashboard/settings becomes /dashboard/settings
                        // and gets the index, while api/x is blocked and returns null.
                        if (ServerSpaRouteSupport.shouldForward("/" + resourcePath)) {
                            return readableClasspathResource("/static/index.html");
                        }
                        return null;
                    }
                });
    }

    private Resource readableClasspathResource(String path) {
        Resource resource = new ClassPathResource(path);
        // Returning null when the index is absent from the classpath yields a 404 rather than an
        // error for a route with no bundled page.
        return resource.exists() && resource.isReadable() ? resource : null;
    }
}
