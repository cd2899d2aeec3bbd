package com.eldanix.sync;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Page-limit bounds for sync endpoints.
 *
 * <pre>
 * minLimit:  lower bound (default = 1)
 * maxLimit:  upper bound (default = 500)
 * recommendedLimit: server-recommended default when client omits limit
 * </pre>
 *
 * These can be overridden via config.
 */
@Component
@ConfigurationProperties(prefix = "sync.page")
@Getter
@Setter
public class SyncPageProperties {

	/** Hard upper ceiling this server will allow. */
	private int maxLimit = 500;

	/** What the server considers "normal" when client omits explicit limit. */
	private int recommendedLimit = 200;

	/** Floor to avoid zero-or-negative pages. */
	private int minLimit = 1;

	/**
	 * Clamp whatever limit the caller gave us into [minLimit..maxLimit]. If caller gave null,
	 * fall back to recommendedLimit.
	 */
	public int clampLimit(final Integer requested) {
		// Null takes recommendedLimit, which is clamped too. Min is checked before max, so if
		// minLimit exceeds maxLimit, maxLimit wins. With the defaults, 0 gives 1, 1000 gives 500,
		// and null gives 200.
		var v = requested == null
				? recommendedLimit
				: requested;
		if (v < minLimit) {
			v = minLimit;
		}
		if (v > maxLimit) {
			v = maxLimit;
		}
		return v;
	}
}
