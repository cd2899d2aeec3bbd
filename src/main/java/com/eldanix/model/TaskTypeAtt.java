package com.eldanix.model;

/**
 * Kind of background processing run on an attachment. Stored by name.
 */
public enum TaskTypeAtt {
    IMAGE_PREVIEW,
    DOC_PREVIEW,
    VIDEO_PREVIEW,
    VIDEO_STORYBOARD,
    VOD_PROXY_MP4,
    VOD_PROXY_LQ_EARLY,
    VOD_HLS_CMAF
}
