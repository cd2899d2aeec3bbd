package com.eldanix.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Allowlist security for the actuator port. Active only when a dedicated
 * management.server.port is configured.
 */
@Configuration
@ConditionalOnProperty(name = "management.server.port")
public class ActuatorSecurityConfig {

	/**
	 * Order 0 puts this chain ahead of the application's chains, so its matcher decides first for
	 * every request.
	 */
	@Bean
	@Order(0)
	public SecurityFilterChain actuatorSecurityFilterChain(HttpSecurity http, Environment env)
			throws Exception {
		// A missing port reads as 0 and lands in the disabled branch below.
		int port = env.getProperty("management.server.port", Integer.class, 0);
		// 8080 is Spring Boot's default server port. It is used when server.port is unset.
		int serverPort = env.getProperty("server.port", Integer.class, 8080);
		// With the ports shared, an order-0 chain that matched /actuator would override the main
		// chain's rules for the application port too.
		if (port <= 0 || port == serverPort) {
			// Port separation is off — the chain must not capture any request.
			http.securityMatcher(request -> false);
			return http.build();
		}
		// The matcher must ONLY capture the management port; the explicit /actuator
		// guard is defense-in-depth.
		http.securityMatcher(request ->
				(request.getLocalPort() == port || request.getServerPort() == port)
						&& request.getRequestURI() != null
						&& request.getRequestURI().startsWith("/actuator"))
			.csrf(AbstractHttpConfigurer::disable)
			.sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
			.authorizeHttpRequests(auth -> {
				// Health and Prometheus stay open for probes and scrapers. Anything else on the
				// port is refused, even with credentials.
				auth.requestMatchers("/actuator/health/**").permitAll();
				auth.requestMatchers("/actuator/prometheus").permitAll();
				auth.anyRequest().denyAll();
			});
		return http.build();
	}
}
