package com.eldanix.dto;

/**
 * Unread notification counts: all unread, and the unread ones that mention the user.
 */
public record UnreadCountsDTO(long all, long mentions) {}
