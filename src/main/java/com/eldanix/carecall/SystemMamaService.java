package com.eldanix.carecall;

import com.eldanix.cards.CardTexts;
import com.eldanix.livekit.DmCallRingingService;
import com.eldanix.livekit.SystemCallers;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.model.User;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.repository.UserRepository;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** System callers (Mama, the skills trainer, Grandpa) and their DM rooms with users.
 *  Display names come from {@link CardTexts} in the configured language and are
 *  re-checked each time a system user or room is used. */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class SystemMamaService {

    /**
     * The same address that systemUser builds for the key "mama".
     */
    static final String EMAIL = "mama@system.layers.invalid";

    private final UserRepository users;
    private final LiveKitRoomRepository rooms;
    private final DmCallRingingService ringing;
    private final String lang;

    public SystemMamaService(UserRepository users, LiveKitRoomRepository rooms,
                             DmCallRingingService ringing,
                             @Value("${layers.cards.lang:ru}") String lang) {
        this.users = users;
        this.rooms = rooms;
        this.ringing = ringing;
        // Stored normalized; systemUser compares each account's lang with it and rewrites it when
        // it differs.
        this.lang = CardTexts.lang(lang);
    }

    /**
     * Creates or updates the Mama account at startup, so it exists before the first test call
     * rings.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Transactional
    public void ensureSystemCaller() {
        mama();
    }

    /** Mama calls the user: DM room plus a care call ringing session. */
    @Transactional
    public DmCallRingingService.RingingSession ring(UUID userId) {
        User mama = mama();
        // The room is created or renamed before ringing starts in it.
        return ringing.startCareCall(room(mama.getId(), userId), mama.getId(), userId);
    }

    /** Grandpa calls the user, the same way as Mama. */
    @Transactional
    public DmCallRingingService.RingingSession ringGrandpa(UUID userId) {
        User grandpa = grandpa();
        return ringing.startCareCall(room(grandpa.getId(), userId), grandpa.getId(), userId);
    }

    /** Ends ringing in the Grandpa room by accepting it for the user. */
    @Transactional
    public void closeGrandpaRinging(UUID userId) {
        // Uses the fixed GRANDPA id and creates nothing. When no room exists yet, nothing happens.
        rooms.findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(
                        first(SystemCallers.GRANDPA, userId), second(SystemCallers.GRANDPA, userId))
                .ifPresent(room -> ringing.accept(room, userId));
    }

    /** Ends ringing in the Mama room by accepting it for the user. */
    @Transactional
    public void closeRinging(UUID userId) {
        rooms.findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(
                        first(SystemCallers.MAMA, userId), second(SystemCallers.MAMA, userId))
                .ifPresent(room -> ringing.accept(room, userId));
    }

    public String mamaName() {
        return CardTexts.mamaName(lang);
    }

    public User mama() {
        return systemUser(mamaName(), "mama");
    }

    public User trainer() {
        return systemUser(CardTexts.get(lang, "personas.coach.name"), "skills-trainer");
    }

    public User grandpa() {
        return systemUser(CardTexts.get(lang, "personas.grandpa.name"), "grandpa");
    }

    public User systemUser(String displayName, String key) {
        String email = key + "@system.layers.invalid";
        // The id comes from the email, so findById finds the account for this key if it has been
        // saved.
        UUID id = SystemCallers.idFor(email);
        User user = users.findById(id).orElseGet(() -> {
            User created = new User();
            created.setId(id);
            created.setEmail(email);
            created.setPassword("!system:" + UUID.randomUUID());
            created.setConfirmed(true);
            created.setVersion(0L);
            created.setCreatedAt(new Date());
            return created;
        });
        // A null updatedAt forces a save, so a newly built account is always written.
        boolean changed = user.getUpdatedAt() == null;
        // Keep the name in sync with the localized display name.
        if (!Objects.equals(user.getName(), displayName)) {
            user.setName(displayName);
            user.setDisplayName(displayName);
            changed = true;
        }
        String nickname = "system-" + key;
        // An existing nickname is kept; only a missing or blank one is filled in.
        if (user.getNickname() == null || user.getNickname().isBlank()) {
            user.setNickname(nickname);
            changed = true;
        }
        if (!lang.equals(user.getLang())) {
            user.setLang(lang);
            changed = true;
        }
        if (!user.isAccessDisabled()) {
            // A system account cannot log in.
            user.setAccessDisabled(true);
            user.setAccessDisabledAt(new Date());
            changed = true;
        }
        // An unchanged account costs one read and no write, which lets every ring call this.
        if (!changed) {
            return user;
        }
        user.setUpdatedAt(new Date());
        return users.save(user);
    }

    /** The persistent DM audio room between a system caller and the user, created on first use. */
    public LiveKitRoom room(UUID systemId, UUID userId) {
        // The lower UUID is stored as dmUserA, so both sides of the pair find the same room.
        UUID firstId = first(systemId, userId);
        UUID secondId = second(systemId, userId);
        // The room is named after the system caller.
        String name = users.findById(systemId).map(User::getName).orElse(mamaName());
        LiveKitRoom room = rooms.findFirstByDmUserAAndDmUserBAndDeletedFalseOrderByCreatedAtAsc(
                        firstId, secondId)
                .orElseGet(() -> {
                    LiveKitRoom created = new LiveKitRoom();
                    created.setId(UUID.randomUUID());
                    created.setType(LiveKitRoomType.DM);
                    created.setChannelType("AUDIO");
                    created.setDmUserA(firstId);
                    created.setDmUserB(secondId);
                    created.setCreatedBy(systemId);
                    created.setCreatedAt(new Date());
                    created.setActive(true);
                    created.setDeleted(false);
                    created.setPersistent(true);
                    return created;
                });
        // Save only when the room is new or its name has changed.
        if (room.getUpdatedAt() != null && Objects.equals(room.getName(), name)) {
            return room;
        }
        room.setName(name);
        room.setUpdatedAt(new Date());
        return rooms.save(room);
    }

    /**
     * Ordering follows UUID.compareTo. second() must use the same comparison so the pair is never
     * swapped.
     */
    private static UUID first(UUID x, UUID y) {
        return x.compareTo(y) < 0 ? x : y;
    }

    private static UUID second(UUID x, UUID y) {
        return x.compareTo(y) < 0 ? y : x;
    }
}
