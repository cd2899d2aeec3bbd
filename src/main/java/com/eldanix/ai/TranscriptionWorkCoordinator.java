/*
 * Runs transcription jobs one at a time through a single slot guarded by one monitor. acquire
 * queues a ticket, waits until no job is active and its ticket heads the priority queue, then
 * marks the slot active and returns a Lease. Closing the Lease clears the slot and wakes every
 * waiter. Callers must close each Lease, or the slot stays taken and later callers fail with
 * BUSY_MESSAGE once their wait runs out.
 */
package com.eldanix.ai;

import com.eldanix.license.node.NodeLicenseRegime;

import java.time.Duration;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs one transcription job at a time, bounds the number of waiting jobs and orders
 * waiting work by chunk count.
 *
 * <p>Shorter jobs may overtake longer ones, while equal-sized jobs preserve arrival order;
 * a job already running is never preempted.
 */
@Component
public class TranscriptionWorkCoordinator {
    public static final String BUSY_MESSAGE = "Audio transcription is busy; retry later";

    @Value("${video.subtitles.transcription.queue.maxPending:16}")
    private int maxPending;

    @Value("${video.subtitles.transcription.queue.maxWaitMs:300000}")
    private long maxWaitMs;

    private final Object monitor = new Object();
    private final AtomicLong sequence = new AtomicLong();
    /**
     * With tickets (5 chunks, seq 1) and (2 chunks, seq 2) waiting, seq 2 runs first; between two
     * 2-chunk tickets, the lower sequence wins.
     */
    private final PriorityQueue<Ticket> waiting = new PriorityQueue<>(
            Comparator.comparingInt(Ticket::chunkCount).thenComparingLong(Ticket::sequence));
    private boolean active;

    /**
     * Optional machine-regime pacing ({@link NodeLicenseRegime}).
     */
    @Autowired(required = false)
    private NodeLicenseRegime nodeRegime;

    public Lease acquire(int chunkCount) {
        // A chunk count below 1 is treated as 1. The sequence is taken before the lock, so arrival
        // order is the order of this call.
        Ticket ticket = new Ticket(Math.max(1, chunkCount), sequence.incrementAndGet());
        // The deadline is fixed before the lock is taken, so time spent waiting for the lock
        // counts. A negative maxWaitMs acts as 0, which fails at once whenever the ticket must
        // wait.
        long deadline = System.currentTimeMillis() + Math.max(0, maxWaitMs);
        synchronized (monitor) {
            // Only waiting tickets are counted, not the running job; a maxPending below 1 acts as
            // 1.
            if (waiting.size() >= Math.max(1, maxPending)) {
                throw new IllegalStateException(BUSY_MESSAGE);
            }
            waiting.add(ticket);
            while (active || waiting.peek() != ticket) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    waiting.remove(ticket);
                    // Removing this ticket can make another one the head, so all waiters are woken
                    // to recheck.
                    monitor.notifyAll();
                    throw new IllegalStateException(BUSY_MESSAGE);
                }
                try {
                    monitor.wait(remaining);
                } catch (InterruptedException e) {
                    waiting.remove(ticket);
                    monitor.notifyAll();
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for audio transcription slot", e);
                }
            }
            // The loop exits only when this ticket is the head, so remove() takes exactly this
            // ticket.
            waiting.remove();
            active = true;
        }
        if (nodeRegime != null) {
            // The delay is taken while the slot is held, so it also delays everyone queued behind.
            Duration delay = nodeRegime.machineDelay();
            if (!delay.isZero()) {
                try {
                    Thread.sleep(delay.toMillis());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, but the lease is still returned and the slot
                    // stays held.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return new Lease(this);
    }

    private void release() {
        synchronized (monitor) {
            active = false;
            monitor.notifyAll();
        }
    }

    private record Ticket(int chunkCount, long sequence) {
    }

    public static final class Lease implements AutoCloseable {
        private TranscriptionWorkCoordinator owner;

        private Lease(TranscriptionWorkCoordinator owner) {
            this.owner = owner;
        }

        @Override
        public void close() {
            // Clearing owner makes a second close a no-op, so the slot cannot be released again
            // after another caller takes it.
            if (owner != null) {
                owner.release();
                owner = null;
            }
        }
    }
}
