package com.eldanix.sendlink.sign;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Chooses at startup whether this node serves the Russian 63-FZ agreement text. Only
 * {@code layers.region=RU} turns it on; every other region, including the default, serves the
 * generic Russian sentence instead.
 */
@Configuration
public class SignAgreementNodeConfig {

    public SignAgreementNodeConfig(@Value("${layers.region:EU}") String region) {
        // A null or blank region counts as not RU. The match ignores case and surrounding spaces,
        // so " ru " also turns the Russian text on.
        boolean sovereignRu = "RU".equalsIgnoreCase(region == null ? "" : region.trim());
        SignAgreementTexts.russianNode(sovereignRu);
    }
}
