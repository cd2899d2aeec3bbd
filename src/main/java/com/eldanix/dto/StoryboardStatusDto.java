package com.eldanix.dto;

/**
 * Whether an attachment's storyboard is ready, with the URLs of its WebVTT index and meta file.
 */
public record StoryboardStatusDto(boolean ready, String vttUrl, String metaUrl) {}
