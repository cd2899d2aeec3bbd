package com.eldanix.model;

/**
 * Where an attachment file is stored. Stored by name in attachments.storage_type.
 */
public enum FileStorageType {
    LOCAL,
    S3
}
