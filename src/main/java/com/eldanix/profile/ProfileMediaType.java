package com.eldanix.profile;

/** Тип медиа профиля. */
public enum ProfileMediaType {
    PHOTO,
    VIDEO
}
