/*
 * Request body carrying metadata for a file that is to be uploaded as a new video version.
 */
package com.eldanix.dto.video;

import lombok.Data;

@Data
public class VideoVersionInitRequestDTO {

	private FileInfo file;

	@Data
	public static class FileInfo {
		private String originalFileName;
		private String contentType;
		private Long bytesTotal;
	}
}
