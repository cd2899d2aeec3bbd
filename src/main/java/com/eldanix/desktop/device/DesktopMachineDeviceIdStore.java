/*
 * Reads and writes the machine device UUID as a text file under the user's home directory.
 * loadOrCreate tries the primary file first, then two legacy files, and finally generates a random
 * UUID. Whatever comes from those fallbacks is written to the primary file, so later runs find it
 * there. Read failures count as absent, while write failures propagate to the caller.
 */
package com.eldanix.desktop.device;

import com.eldanix.device.DeviceIdParsing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Persists the machine-scoped desktop device UUID.
 */
final class DesktopMachineDeviceIdStore {

    private static final String LAYERS_DIR = ".layers";
    private static final String DEVICE_ID_FILE = "device_id";
    private static final String LEGACY_LOCAL_ID_FILE = ".local_user_id";

    private final Path primaryFile;
    private final Path legacyUserHomeFile;
    private final Path legacyWorkingDirFile;

    DesktopMachineDeviceIdStore() {
        Path home = Path.of(System.getProperty("user.home"));
        this.primaryFile = home.resolve(LAYERS_DIR).resolve(DEVICE_ID_FILE);
        this.legacyUserHomeFile = home.resolve(LEGACY_LOCAL_ID_FILE);
        // Relative path, resolved against the process working directory when it is read.
        this.legacyWorkingDirFile = Path.of(LEGACY_LOCAL_ID_FILE);
    }

    Path primaryFile() {
        return primaryFile;
    }

    UUID loadOrCreate() throws IOException {
        Optional<UUID> existing = readFirstUuidLine(primaryFile);
        if (existing.isPresent()) {
            return existing.get();
        }
        // The home-directory legacy file takes precedence; the working-directory one is read only
        // when the first yields nothing. Both legacy files are left in place.
        Optional<UUID> legacy = readLegacyDeviceId(legacyUserHomeFile)
                .or(() -> readLegacyDeviceId(legacyWorkingDirFile));
        UUID created = legacy.orElseGet(UUID::randomUUID);
        writeSingleUuidAtomic(primaryFile, created);
        return created;
    }

    /**
     * Returns the first line that parses as a UUID and skips any others; a missing or unreadable
     * file gives empty.
     */
    private static Optional<UUID> readFirstUuidLine(Path file) {
        try {
            if (!Files.exists(file)) {
                return Optional.empty();
            }
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (String line : lines) {
                UUID parsed = DeviceIdParsing.tryParse(line);
                if (parsed != null) {
                    return Optional.of(parsed);
                }
            }
            return Optional.empty();
        } catch (Exception ignore) {
            return Optional.empty();
        }
    }

    /**
     * Legacy layout: line 2 when present, else first line.
     */
    private static Optional<UUID> readLegacyDeviceId(Path legacyFile) {
        try {
            if (!Files.exists(legacyFile)) {
                return Optional.empty();
            }
            List<String> lines = Files.readAllLines(legacyFile, StandardCharsets.UTF_8);
            if (lines.isEmpty()) {
                return Optional.empty();
            }
            // For lines ["name", "<uuid>"] the second line is used, and a blank second line falls
            // back to the first. Only that single candidate is parsed, so an unparsable second
            // line yields empty.
            String candidate = lines.size() >= 2 && lines.get(1) != null && !lines.get(1).isBlank()
                    ? lines.get(1)
                    : lines.get(0);
            return Optional.ofNullable(DeviceIdParsing.tryParse(candidate));
        } catch (Exception ignore) {
            return Optional.empty();
        }
    }

    private static void writeSingleUuidAtomic(Path file, UUID id) throws IOException {
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        String content = id + System.lineSeparator();
        // Writing to a sibling .tmp file and then moving it into place keeps readers from seeing a
        // half-written ID. Where atomic moves are unsupported, a plain replacing move is used
        // instead.
        Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
