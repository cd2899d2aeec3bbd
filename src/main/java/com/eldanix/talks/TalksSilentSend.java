package com.eldanix.talks;

import com.eldanix.model.LiveKitChatMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * «Тихая отправка».
 *
 * Отправитель регистрирует {@code (комната, автор, clientMessageId)} на
 * 10 минут, а {@link #isSilent(LiveKitChatMessage)} по тому же ключу
 * отвечает, тихое ли сообщение. Связка идёт через clientMessageId, поэтому
 * работает и для отложенных ({@code clientMessageId = sched:{id}}).
 *
 * Хранится только в памяти процесса.
 */
public final class TalksSilentSend {

    private TalksSilentSend() {}

    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    static final long TTL_MS = 10 * 60 * 1000L;

    private static final Map<String, Long> SILENT = new ConcurrentHashMap<>();

    /** Запомнить отправленное тихим. */
    public static void register(UUID roomId, UUID senderId, String clientMessageId) {
        if (roomId == null || senderId == null || clientMessageId == null) return;
        long now = System.currentTimeMillis();
        // Просроченное вычищаем заодно с записью, когда карта разрослась.
        if (SILENT.size() > 10_000) SILENT.entrySet().removeIf(e -> e.getValue() < now);
        // Registering the same key again extends its expiry from now.
        SILENT.put(key(roomId, senderId, clientMessageId), now + TTL_MS);
    }

    /** Тихое ли сообщение: ключ зарегистрирован и ещё не просрочен. */
    public static boolean isSilent(LiveKitChatMessage message) {
        // Skips building the key when nothing is registered.
        if (message == null || SILENT.isEmpty()) return false;
        String cmid = message.getClientMessageId();
        if (cmid == null || message.getRoomId() == null || message.getSenderId() == null) return false;
        Long until = SILENT.get(key(message.getRoomId(), message.getSenderId(), cmid));
        return until != null && until >= System.currentTimeMillis();
    }

    /** Только для тестов. */
    static void clearForTests() {
        SILENT.clear();
    }

    private static String key(UUID roomId, UUID senderId, String clientMessageId) {
        // All three parts are joined with "|" into one string key.
        return roomId + "|" + senderId + "|" + clientMessageId;
    }
}
