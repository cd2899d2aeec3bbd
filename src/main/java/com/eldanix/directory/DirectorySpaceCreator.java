package com.eldanix.directory;

import com.eldanix.model.Workspace;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Создание отсутствующего пространства для группы каталога.
 * {@link Optional#empty()} — пространство не создано.
 */
public interface DirectorySpaceCreator {

    /**
     * groupDn is the directory group the space is created for. memberIds are the members passed
     * along to the creator.
     */
    Optional<Created> create(String groupDn, List<UUID> memberIds);

    record Created(Workspace space, String ownerEmail) {
    }
}
