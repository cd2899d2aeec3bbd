/*
 * Wraps a stream so that a read stalled longer than the idle duration is aborted. A shared daemon
 * scheduler polls each instance. Once no read has returned for the idle span, it marks the
 * instance timed out and closes the underlying stream, which makes a blocked read fail. Every
 * read, successful or failed, passes through afterRead. That method turns such a failure into an
 * IOException naming the timeout, and otherwise refreshes the progress stamp.
 */
package com.eldanix.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Поток, который закрывает исходный поток, если тот не отдавал данные дольше {@code idle}.
 * Отсчёт сдвигается при каждом чтении; фоновый сторож закрывает поток, когда тишина затянулась.
 */
public final class IdleTimeoutInputStream extends FilterInputStream {

    /**
     * One daemon thread serves every instance, so checks run one after another and the thread does
     * not keep the JVM alive.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "idle-timeout-input-stream");
        t.setDaemon(true);
        return t;
    });

    private final long idleNanos;
    private final ScheduledFuture<?> watchdog;
    /**
     * Volatile because the watchdog thread reads these while the reading thread writes them; the
     * clock starts at construction, so time before the first read counts as idle.
     */
    private volatile long lastProgress = System.nanoTime();
    private volatile boolean timedOut;

    public IdleTimeoutInputStream(InputStream in, Duration idle) {
        super(in);
        this.idleNanos = idle.toNanos();
        // Polls at a quarter of the idle span, at least 50 ms; a 10 s idle gives 2.5 s checks, so
        // the close happens between 10 and 12.5 s of silence.
        long periodMs = Math.max(50, idle.toMillis() / 4);
        this.watchdog = WATCHDOG.scheduleAtFixedRate(this::closeIfIdle, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    private void closeIfIdle() {
        if (System.nanoTime() - lastProgress < idleNanos) {
            return;
        }
        timedOut = true;
        // cancel(false) lets this running check finish while stopping later runs.
        watchdog.cancel(false);
        try {
            in.close(); // разбудит заблокированный read()
        } catch (IOException ignored) {
        }
    }

    /**
     * Once timedOut is set, every later read fails with this exception and the progress stamp is
     * no longer updated.
     */
    private int afterRead(int result) throws IOException {
        if (timedOut) {
            throw new IOException("No data for " + Duration.ofNanos(idleNanos).toSeconds() + " s");
        }
        lastProgress = System.nanoTime();
        return result;
    }

    @Override
    public int read() throws IOException {
        try {
            return afterRead(super.read());
        } catch (IOException e) {
            afterRead(0); // если причиной был наш close(), бросаем исключение о таймауте
            throw e;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return afterRead(super.read(b, off, len));
        } catch (IOException e) {
            afterRead(0);
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        // Cancelling first stops the watchdog from acting on a stream that is already closed.
        watchdog.cancel(false);
        super.close();
    }
}
