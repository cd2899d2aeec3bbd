package com.eldanix.externalroom;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the A4-layout PDF renderer. A blank converter base URL disables the
 * converter, so authored docs are served as the readable snapshot only.
 */
@Configuration
public class A4LayoutPdfConfig {

    /**
     * The empty default URL leaves the converter disabled. The timeout defaults to 60 seconds per
     * converter request.
     */
    @Bean
    A4LayoutPdf a4LayoutPdf(
            @Value("${layers.sign.a4-render-url:}") String baseUrl,
            @Value("${layers.sign.a4-render-timeout:60s}") Duration timeout) {
        // Failed conversions fall back to the readable snapshot via OfficeReadablePdf::render.
        return A4LayoutPdf.orReadable(baseUrl, timeout);
    }
}
