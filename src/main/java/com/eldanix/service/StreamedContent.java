/*
 * Pairs an input stream with the content length reported for it.
 */
package com.eldanix.service;

import java.io.InputStream;

public record StreamedContent(InputStream stream, long contentLength) {
}
