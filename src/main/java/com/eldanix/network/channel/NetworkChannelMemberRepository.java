package com.eldanix.network.channel;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NetworkChannelMemberRepository extends JpaRepository<NetworkChannelMember, UUID> {

    /**
     * No deletedAt filter, so soft-deleted memberships of the room are returned too.
     */
    List<NetworkChannelMember> findByRoomId(UUID roomId);

    /** One pointer per (room, node, user). */
    Optional<NetworkChannelMember> findByRoomIdAndMemberNodeIdAndMemberRef(
            UUID roomId, String memberNodeId, String memberRef);

    /** Non-deleted memberships of a member ref in a given state. */
    List<NetworkChannelMember> findByMemberRefAndStateAndDeletedAtIsNull(String memberRef, String state);
}
