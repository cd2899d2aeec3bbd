package com.eldanix.model;

/**
 * Where a page's content is kept: in its row or in an external file. Stored by name in pages.storage_type.
 */
public enum ContentStorageType {
    DATABASE,
    LOCAL_FILE,
    NETWORK_FILE,
    S3
}
