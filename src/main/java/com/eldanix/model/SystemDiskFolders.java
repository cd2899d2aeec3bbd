/*
 * Names the reserved system folders and classifies workspace items against them. Every system name
 * is built from one prefix, and DISK_CHILDREN lists the four names under the root disk folder.
 * Infrastructure folders are system folders whose names are not among those four.
 */
package com.eldanix.model;

import java.util.List;

public final class SystemDiskFolders {

    public static final String SYSTEM_PREFIX = "_system.";
    public static final String ROOT_DISK = SYSTEM_PREFIX + SystemType.DISK.code;

    public static final List<String> DISK_CHILDREN = List.of(
        SYSTEM_PREFIX + "myDisk",
        SYSTEM_PREFIX + "favorites",
        SYSTEM_PREFIX + "shared",
        SYSTEM_PREFIX + "trash"
    );

    private SystemDiskFolders() {
    }

    public static boolean isSystemName(String name) {
        return name != null && name.startsWith(SYSTEM_PREFIX);
    }

    public static boolean isSystemFolder(WorkspaceItem item) {
        // The item must be a Folder, and && binds tighter than ||, so either a prefixed name or a
        // non-blank systemType alone qualifies.
        return item instanceof Folder folder && (isSystemName(folder.getName()) || folder.getSystemType() != null && !folder.getSystemType().isBlank());
    }

    public static boolean isInfrastructureFolder(WorkspaceItem item) {
        // The root disk name is not in DISK_CHILDREN, so its folder counts as infrastructure,
        // while a "_system.trash" folder does not.
        return isSystemFolder(item) && !DISK_CHILDREN.contains(item.getName());
    }

}
