package com.eldanix.sendlink;

import java.util.UUID;

/** Можно ли владельцу отправить напоминание в рабочем пространстве. */
public interface RemindPolicy {

    /**
     * Returns true when a reminder may go to this owner in this workspace.
     */
    boolean canRemind(UUID ownerUserId, UUID workspaceId);

    /** Разрешает всегда. */
    RemindPolicy ALLOW = (owner, workspace) -> true;
}
