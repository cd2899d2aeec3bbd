/*
 * Registers the object context store and service as beans, only under the server profile: the
 * service gets the store, the analytics service if one exists, a UTC clock and the hints flag.
 */
package com.eldanix.objectcontext;

import com.eldanix.service.ProductAnalyticsService;

import java.time.Clock;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Wires the object context component with explicit beans.
 */
@Configuration
@Profile("server")
public class ObjectContextConfig {

  @Bean
  ObjectContextStore objectContextStore(JdbcTemplate jdbc) {
    return new ObjectContextStore(jdbc);
  }

  /**
   * The hints flag is true when layers.object-hints.enabled is unset, and getIfAvailable hands the
   * service null when no analytics bean exists.
   */
  @Bean
  ObjectContextService objectContextService(
      ObjectContextStore store,
      ObjectProvider<ProductAnalyticsService> analytics,
      @Value("${layers.object-hints.enabled:true}") boolean hints) {
    return new ObjectContextService(
        store, analytics.getIfAvailable(), Clock.systemUTC(), hints);
  }
}
