/*
 * Request body with one client timestamp, null when not sent.
 */
package com.eldanix.dto.video;

import lombok.Data;

@Data
public class VideoFirstPlayRequestDTO { private Long clientEpochMs; }
