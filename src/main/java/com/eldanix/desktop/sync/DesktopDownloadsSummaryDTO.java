/*
 * Per-server totals of downloads by state, with concurrency and throughput, plus disk figures that
 * may be null.
 */
package com.eldanix.desktop.sync;

public record DesktopDownloadsSummaryDTO(String serverUrl, int queued, int downloading, int paused, int error,
		int complete, int canceled, int approvalsPending, int inFlight, int maxConcurrentDownloads, long ewmaBps,
		Long diskUsableBytes, Long diskReserveBytes, Long diskReservedBytes) {
}
