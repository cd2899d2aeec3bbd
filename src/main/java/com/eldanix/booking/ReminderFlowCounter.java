package com.eldanix.booking;

import com.eldanix.flow.objects.FlowObjectCounter;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Счётчик flow-объекта {@code REMINDER}: сколько напоминаний ушло каждым каналом за период,
 * по журналу отправок ({@link ReminderLog}).
 *
 * <p>Состояния = каналы ({@code IN_APP / SMS / EMAIL}) плюс псевдо-канал {@code UNREACHABLE}.
 * Считаем по {@code sentAt} в окне.
 */
@Service
@Profile("server")
public class ReminderFlowCounter implements FlowObjectCounter {

    private final ReminderLogRepository log;

    public ReminderFlowCounter(ReminderLogRepository log) {
        this.log = log;
    }

    @Override
    public String kind() {
        return "REMINDER";
    }

    @Override
    public List<String> states() {
        return List.of(ReminderLog.IN_APP, ReminderLog.SMS, ReminderLog.EMAIL, ReminderLog.UNREACHABLE);
    }

    @Override
    @Transactional(readOnly = true)
    public long count(UUID workspaceId, String state, Instant from, Instant to) {
        // Missing arguments and unknown states yield 0 rather than an error.
        if (workspaceId == null || state == null || from == null || to == null) {
            return 0;
        }
        // " sms " normalises to "SMS". Locale.ROOT keeps case mapping independent of the server
        // locale.
        String channel = state.trim().toUpperCase(Locale.ROOT);
        if (!states().contains(channel)) {
            return 0;
        }
        // Полуинтервал [from,to) по sentAt: отправка на границе не попадает в два соседних окна.
        return log.countByChannelInWindow(workspaceId, channel, Date.from(from), Date.from(to));
    }
}
