package com.eldanix.service.meetingchat;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Снимает NOT NULL с {@code meeting_analysis_stage_run.analysis_run_id} при старте.
 * Если снять не удалось — пишет предупреждение в лог.
 */
@Component
public class MeetingChatSchemaBootstrap {

    private static final Logger log = LoggerFactory.getLogger(MeetingChatSchemaBootstrap.class);

    private final JdbcTemplate jdbc;

    public MeetingChatSchemaBootstrap(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @PostConstruct
    public void relaxAnalysisRunId() {
        try {
            // Runs once when the bean is created. Any failure is logged as a warning and
            // startup goes on, so the NOT NULL constraint may stay in place.
            jdbc.execute("ALTER TABLE meeting_analysis_stage_run ALTER COLUMN analysis_run_id DROP NOT NULL");
        } catch (Exception e) {
            // На старте не роняем запуск.
            log.warn("[MeetingChatSchemaBootstrap] analysis_run_id остался как был: {}", e.getMessage());
        }
    }
}
