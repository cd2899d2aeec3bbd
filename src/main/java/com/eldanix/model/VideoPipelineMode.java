/*
 * Two processing modes; VideoAsset stores the chosen one by name.
 */
package com.eldanix.model;

public enum VideoPipelineMode { UPLOAD_ONLY, FULL }
