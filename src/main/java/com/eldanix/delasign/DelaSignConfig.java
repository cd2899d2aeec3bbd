/*
 * Spring configuration, server profile only, that wires the Dela signing store onto the shared
 * JdbcTemplate and builds the signing service. The service draws on e-signature, attachment, user,
 * mail and analytics beans, plus limits and flags read from properties. After construction it is
 * given its letter settings before the bean is returned. As a result, callers only ever see a
 * fully configured service.
 */
package com.eldanix.delasign;

import com.eldanix.calendar.CalendarMailOptOuts;
import com.eldanix.config.ExternalConfig;
import com.eldanix.esign.AttachmentSignatureRepository;
import com.eldanix.esign.ESignClient;
import com.eldanix.esign.ESignService;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.EmailDeliveryQueueService;
import com.eldanix.service.ProductAnalyticsService;
import com.eldanix.service.UserService;

import java.time.Clock;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;

/** «Подписать документ» — связка хранилища и сервиса сценария. */
@Configuration
@Profile("server")
public class DelaSignConfig {

	@Bean
	DelaSignStore delaSignStore(JdbcTemplate jdbc) {
		return new DelaSignStore(jdbc);
	}

	/**
	 * Property defaults: the feature is off unless set. Sends are capped at 5 per user per hour,
	 * 20 per user per day and 200 per node per hour. The app base URL falls back to
	 * layers.public-url and then to a local default.
	 */
	@Bean
	DelaSignService delaSignService(DelaSignStore store,
	                                ESignService esign,
	                                ESignClient esignClient,
	                                AttachmentSignatureRepository journal,
	                                AttachmentService attachments,
	                                UserService users,
	                                EmailDeliveryQueueService mail,
	                                ObjectProvider<ProductAnalyticsService> analytics,
	                                @Value("${layers.dela-sign.enabled:false}") boolean enabled,
	                                @Value("${server.saas:false}") boolean saas,
	                                @Value("${layers.dela-sign.send-per-user-hour:5}") int perUserHour,
	                                @Value("${layers.dela-sign.send-per-user-day:20}") int perUserDay,
	                                @Value("${layers.dela-sign.send-per-node-hour:200}") int perNodeHour,
	                                ExternalConfig externalConfig,
	                                ObjectProvider<SendLinkMail.Brand> brand,
	                                CalendarMailOptOuts optOuts,
	                                @Value("${layers.send-link.app-base-url:${layers.public-url:http://localhost:3000}}") String appBase) {
		// The e-signature client's enabled check and the frontend app name are passed as method
		// references, so the service reads them when it calls them rather than receiving fixed
		// values. The effective switch is enabled AND NOT saas. For example, enabled=true with
		// server.saas=true yields false.
		DelaSignService service = new DelaSignService(
				store, esign, esignClient::enabled, journal, attachments, users, mail, analytics,
				Clock.systemUTC(),
				// на SaaS фича отключена
				enabled && !saas,
				new DelaSignService.SendLimits(perUserHour, perUserDay, perNodeHour),
				externalConfig::getFrontendAppName);
		// бренд, опт-ауты и базовый адрес приложения для писем
		service.setLetters(brand.getIfAvailable(), optOuts, appBase);
		return service;
	}
}
