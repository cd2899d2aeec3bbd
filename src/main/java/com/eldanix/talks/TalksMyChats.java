/*
 * Gathers the ids of a user's DM, self and group chats, plus network DMs and channels when
 * network.users.enabled is true. Active on every profile except desktop.
 */
package com.eldanix.talks;

import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.service.LiveKitService;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!desktop")
public class TalksMyChats {

    private final LiveKitService liveKitService;

    /**
     * Defaults to false when the property is unset, which leaves network rooms out.
     */
    @Value("${network.users.enabled:false}")
    private boolean networkUsersEnabled;

    public TalksMyChats(LiveKitService liveKitService) {
        this.liveKitService = liveKitService;
    }

    public Set<UUID> roomIds(UUID me) {
        // Keeps insertion order (DMs, self chats, groups, then network rooms) and keeps only one
        // copy of any id seen twice.
        Set<UUID> roomIds = new LinkedHashSet<>();

        for (LiveKitRoom r : liveKitService.listDmsForUser(me)) {
            // Null entries and rooms whose type is not DM are skipped.
            if (r != null && r.getType() == LiveKitRoomType.DM) {
                roomIds.add(r.getId());
            }
        }

        liveKitService.listSelfChatsForUser(me).forEach(room -> roomIds.add(room.getId()));
        liveKitService.listGroupsForUser(me).forEach(room -> roomIds.add(room.getId()));

        if (networkUsersEnabled) {
            liveKitService.listNetworkDmsForUser(me).forEach(room -> roomIds.add(room.getId()));
            liveKitService.listNetworkChannelsForUser(me).forEach(room -> roomIds.add(room.getId()));
        }

        // Drops a null id if any listed room had none.
        roomIds.remove(null);
        return roomIds;
    }
}
