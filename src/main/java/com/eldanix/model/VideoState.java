/*
 * Four lifecycle states of VideoAsset, stored there by constant name.
 */
package com.eldanix.model;

public enum VideoState { UPLOADING, PROCESSING, READY, FAILED }
