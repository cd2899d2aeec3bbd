/*
 * Carries a video report over a time window: the sample count and a map from each metric key to
 * its summary statistics.
 */
package com.eldanix.dto.video;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VideoSloReportDTO {

	private long from;

	private long to;

	private int sampleCount;

	private Map<String, MetricSummary> metrics;

	@NoArgsConstructor
	@AllArgsConstructor
	@Data
	public static class MetricSummary {

		private int count;

		/**
		 * These are boxed Doubles, so a statistic can be null, unlike the primitive count.
		 */
		private Double avgSec;

		private Double p50Sec;

		private Double p90Sec;

		private Double p95Sec;

		private Double p99Sec;

		private Double maxSec;
	}
}
