package com.eldanix.network.transfer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Disk home of transfer file blobs ({@link TransferItem#getBlobId()}): the sealed bytes of a file,
 * kept on the sending side for redelivery and on the receiving side until downloaded or dropped.
 * Blobs are stored still sealed, one file per blob id.
 */
@Component
public class TransferBlobStore {

    private final Path dir;

    public TransferBlobStore(
            @Value("${network.transfer.blobDir:${file.storage.location:uploaded-files}/network-transfer}") String dir) {
        this.dir = Paths.get(dir);
    }

    public void write(UUID blobId, byte[] bytes) {
        try {
            Files.createDirectories(dir);
            Files.write(path(blobId), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException("could not store transfer blob " + blobId, e);
        }
    }

    /** The stored bytes, or {@code null} when the blob is gone. */
    public byte[] read(UUID blobId) {
        Path p = path(blobId);
        if (!Files.exists(p)) return null;
        try {
            return Files.readAllBytes(p);
        } catch (IOException e) {
            throw new UncheckedIOException("could not read transfer blob " + blobId, e);
        }
    }

    public void delete(UUID blobId) {
        if (blobId == null) return;
        try {
            Files.deleteIfExists(path(blobId));
        } catch (IOException ignored) {
            // a leftover blob is only wasted space
        }
    }

    private Path path(UUID blobId) {
        return dir.resolve(blobId.toString() + ".sealed");
    }
}
