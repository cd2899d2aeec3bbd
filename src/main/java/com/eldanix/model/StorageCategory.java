package com.eldanix.model;

/**
 * File groups used to break down a workspace's storage use.
 */
public enum StorageCategory {
    DOCUMENTS,
    IMAGES,
    VIDEOS,
    AUDIO,
    ARCHIVES,
    CODE,
    OTHER
}
