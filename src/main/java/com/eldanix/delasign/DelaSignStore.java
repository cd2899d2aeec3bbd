package com.eldanix.delasign;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Хранилище «Подписать документ»: реестр документов Dela (хинт, подпись)
 * и журнал отправок для лимитов.
 */
public class DelaSignStore {

	public record Doc(UUID attachmentId, UUID userId, String fromTag, String ext,
	                  Instant createdAt, Instant hintShownAt, Instant hintClickedAt, Instant signedAt) {}

	private final JdbcTemplate jdbc;

	public DelaSignStore(JdbcTemplate jdbc) {
		this.jdbc = jdbc;
	}

	/** Регистрирует документ; повтор возвращает false и не перезаписывает первую запись. */
	public boolean register(UUID attachmentId, UUID userId, String fromTag, String ext, Instant now) {
		try {
			// Depends on a unique key on attachment_id: the second insert raises
			// DuplicateKeyException, and that is mapped to false.
			return jdbc.update(
				"INSERT INTO dela_document (attachment_id, user_id, from_tag, ext, created_at)"
					+ " VALUES (?, ?, ?, ?, ?)",
				attachmentId.toString(), userId.toString(), fromTag, ext, Timestamp.from(now)) == 1;
		} catch (DuplicateKeyException already) {
			return false;
		}
	}

	public Optional<Doc> find(UUID attachmentId) {
		// Ids are trimmed before parsing, so padding in the stored text does not break
		// UUID.fromString.
		List<Doc> rows = jdbc.query(
			"SELECT attachment_id, user_id, from_tag, ext, created_at,"
				+ " hint_shown_at, hint_clicked_at, signed_at FROM dela_document WHERE attachment_id = ?",
			(rs, rowNum) -> new Doc(
				UUID.fromString(rs.getString(1).trim()),
				UUID.fromString(rs.getString(2).trim()),
				rs.getString(3), rs.getString(4),
				instant(rs, 5), instant(rs, 6), instant(rs, 7), instant(rs, 8)),
			attachmentId.toString());
		// At most one row is expected per attachment; no row yields empty.
		return rows.stream().findFirst();
	}

	/** Первая отрисовка скрепочки — фиксируем один раз; даёт true только при первом показе. */
	public boolean markHintShown(UUID attachmentId, Instant now) {
		// The IS NULL guard makes this a one-time claim: repeated or concurrent calls update zero
		// rows and return false.
		return jdbc.update(
			"UPDATE dela_document SET hint_shown_at = ? WHERE attachment_id = ? AND hint_shown_at IS NULL",
			Timestamp.from(now), attachmentId.toString()) == 1;
	}

	/** Первый клик по «Sign the document» — даёт true только при первом клике. */
	public boolean markHintClicked(UUID attachmentId, Instant now) {
		// Same one-time guard as markHintShown, applied to the click time.
		return jdbc.update(
			"UPDATE dela_document SET hint_clicked_at = ? WHERE attachment_id = ? AND hint_clicked_at IS NULL",
			Timestamp.from(now), attachmentId.toString()) == 1;
	}

	public void markSigned(UUID attachmentId, Instant now) {
		// This update has no guard, so a repeated call overwrites signed_at with the later time.
		jdbc.update("UPDATE dela_document SET signed_at = ? WHERE attachment_id = ?",
			Timestamp.from(now), attachmentId.toString());
	}

	/** Сколько отправок пользователя после since — для потолка на человека. */
	public int sendsByUserSince(UUID userId, Instant since) {
		// The filter is strict (>), so a send at exactly since is not counted. deleteSendsBefore
		// uses <=, so a row is either counted or deletable, never both.
		Integer n = jdbc.queryForObject(
			"SELECT COUNT(*) FROM dela_send WHERE user_id = ? AND sent_at > ?",
			Integer.class, userId.toString(), Timestamp.from(since));
		// COUNT(*) always returns a row; this check only covers the boxed Integer.
		return n == null ? 0 : n;
	}

	/** Сколько отправок по всей инсталляции после since — для потолка на узел. */
	public int sendsSince(Instant since) {
		Integer n = jdbc.queryForObject(
			"SELECT COUNT(*) FROM dela_send WHERE sent_at > ?", Integer.class, Timestamp.from(since));
		return n == null ? 0 : n;
	}

	public void insertSend(UUID userId, UUID attachmentId, String recipientSha256, Instant now) {
		jdbc.update(
			"INSERT INTO dela_send (id, user_id, attachment_id, recipient_sha256, sent_at)"
				+ " VALUES (?, ?, ?, ?, ?)",
			UUID.randomUUID().toString(), userId.toString(), attachmentId.toString(),
			recipientSha256, Timestamp.from(now));
	}

	/** Удаляет записи об отправках не позже before; возвращает их число. */
	public int deleteSendsBefore(Instant before) {
		return jdbc.update("DELETE FROM dela_send WHERE sent_at <= ?", Timestamp.from(before));
	}

	private static Instant instant(ResultSet rs, int col) throws SQLException {
		// A SQL NULL maps to a null Instant, not to the epoch.
		Timestamp t = rs.getTimestamp(col);
		return t == null ? null : t.toInstant();
	}
}
