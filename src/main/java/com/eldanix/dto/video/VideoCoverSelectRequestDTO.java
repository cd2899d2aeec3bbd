/*
 * Request body naming, by UUID, the preview picked as the cover.
 */
package com.eldanix.dto.video;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VideoCoverSelectRequestDTO { private UUID previewId; }
