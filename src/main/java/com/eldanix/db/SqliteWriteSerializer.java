/*
 * Runs each supplied action while holding one fair semaphore permit, so desktop-profile callers
 * execute one at a time in arrival order.
 */
package com.eldanix.db;

import java.util.concurrent.Semaphore;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/** Desktop profile: runs SQLite writes one at a time, in fair order. */
@Component
@Profile("desktop")
public class SqliteWriteSerializer {

	/**
	 * A single permit with fairness: waiting threads receive it first-come-first-served.
	 */
	private final Semaphore writes = new Semaphore(1, true);

	public <T> T call(CheckedSupplier<T> supplier) {
		boolean interrupted = false;
		boolean acquired = false;
		try {
			// Interrupts do not abort the wait; the flag is remembered and restored in finally,
			// after the permit is released.
			while (true) {
				try {
					writes.acquire();
					acquired = true;
					break;
				} catch (InterruptedException ignored) {
					interrupted = true;
				}
			}
			return supplier.get();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Checked exceptions are wrapped; runtime exceptions pass through unchanged.
			throw new IllegalStateException("SQLite serialized write failed", e);
		} finally {
			// Release only what was taken, so the permit count stays at one.
			if (acquired) {
				writes.release();
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@FunctionalInterface
	public interface CheckedSupplier<T> {
		T get() throws Exception;
	}
}
