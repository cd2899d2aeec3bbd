/*
 * Unchecked exception signalling that writes are frozen; it always carries the same fixed message.
 */
package com.eldanix.diskguard;

public class DiskGuardFrozenException extends RuntimeException {
    public DiskGuardFrozenException() {
        super("Запись на Диск заморожена: обнаружена подозрительная массовая порча файлов");
    }
}
