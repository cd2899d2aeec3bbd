package com.eldanix.directory.photo;

/**
 * Один кандидат-фото, найденный поиском: прямой URL изображения, страница-источник,
 * подписи и провайдер.
 */
public record PersonPhotoCandidate(
    String imageUrl, String sourceUrl, String title, String description, String provider, String license) {}
