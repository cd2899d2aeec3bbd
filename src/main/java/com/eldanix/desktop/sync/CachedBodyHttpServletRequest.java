/*
 * Wraps a request around a byte array so its body can be read any number of times. Each
 * getInputStream call makes a fresh stream over the same array, and getReader decodes such a fresh
 * stream, so earlier reads never use up the body. The content length methods report the array's
 * size, so they agree with what is served whatever the wrapped request declared. Only blocking
 * reads are supported.
 */
package com.eldanix.desktop.sync;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A request whose body was already read: every call to {@link #getInputStream()} or
 * {@link #getReader()} serves the kept bytes again from the start.
 */
public class CachedBodyHttpServletRequest extends HttpServletRequestWrapper {

    private final byte[] body;

    public CachedBodyHttpServletRequest(HttpServletRequest request, byte[] body) {
        super(request);
        // A null body becomes an empty array, so the length is 0 and every stream is at its end at
        // once.
        this.body = body == null ? new byte[0] : body;
    }

    @Override
    public ServletInputStream getInputStream() {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            @Override
            public boolean isFinished() {
                // True once every byte has been read, and true at once for an empty body.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Non-blocking reads with a listener are refused; callers must read synchronously.
                throw new UnsupportedOperationException("Cached body is read synchronously");
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        String encoding = getCharacterEncoding();
        // With no declared encoding the body is decoded as UTF-8; an unknown encoding name makes
        // Charset.forName throw.
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }

    @Override
    public int getContentLength() {
        return body.length;
    }

    @Override
    public long getContentLengthLong() {
        return body.length;
    }
}
