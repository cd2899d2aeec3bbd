package com.eldanix.loopmail;

import com.eldanix.calendar.CalendarMailOptOuts;
import com.eldanix.model.EmailType;
import com.eldanix.model.Notification;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.NotificationRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.EmailDeliveryQueueService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Queues at most one "You were mentioned" email per user per {@code layers.mail.mentions.interval}
 * for unread mentions past the hold-back window, through the email delivery queue. The reader
 * opts out per email (Scope.MENTIONS).
 */
@Service
public class MentionDigestService {

  private static final Logger LOG = LoggerFactory.getLogger(MentionDigestService.class);

  private final NotificationRepository notifications;
  private final MentionMailDigestRepository digests;
  private final UserRepository users;
  private final EmailDeliveryQueueService queue;
  private final CalendarMailOptOuts optOuts;
  private final LoopMailNode node;

  private final Duration interval;
  private final Duration minAge;
  private final Duration maxAge;
  private Clock clock = Clock.systemUTC();

  @Autowired
  public MentionDigestService(
      NotificationRepository notifications,
      MentionMailDigestRepository digests,
      UserRepository users,
      EmailDeliveryQueueService queue,
      CalendarMailOptOuts optOuts,
      LoopMailNode node,
      @Value("${layers.mail.mentions.interval:PT1H}") Duration interval,
      @Value("${layers.mail.mentions.min-age:PT10M}") Duration minAge,
      @Value("${layers.mail.mentions.max-age:P3D}") Duration maxAge) {
    this.notifications = notifications;
    this.digests = digests;
    this.users = users;
    this.queue = queue;
    this.optOuts = optOuts;
    this.node = node;
    // Null or negative durations fall back to the defaults, so "-PT1H" becomes one hour. Zero is
    // kept as given, so PT0S removes the wait between digests.
    this.interval = interval != null && !interval.isNegative() ? interval : Duration.ofHours(1);
    this.minAge = minAge != null && !minAge.isNegative() ? minAge : Duration.ofMinutes(10);
    this.maxAge = maxAge != null && !maxAge.isNegative() ? maxAge : Duration.ofDays(3);
  }

  /**
   * Package-private. It replaces the clock behind "now", both window edges and the stored
   * lastSentAt.
   */
  void setClock(Clock clock) {
    this.clock = clock;
  }

  /**
   * Enqueue digests for up to {@code batchSize} candidate users. Returns how many were queued.
   * The enqueue uses the {@code mentions:<user>:<max-id>} idempotency key.
   */
  @Transactional
  public int dispatchDue(int batchSize) {
    // Without an app base, no user is touched and no watermark moves. The whole run returns 0.
    String appBase = node.appBase();
    if (appBase == null) {
      LOG.warn("MENTION_DIGEST_NO_APP_BASE");
      return 0;
    }
    Instant now = clock.instant();
    // The window runs from now minus maxAge to now minus minAge. With the defaults at 12:00, that
    // is three days earlier up to 11:50.
    Date newest = Date.from(now.minus(maxAge));
    Date cutoff = Date.from(now.minus(minAge));
    int sent = 0;
    // The batch is clamped to 1..500. A value of 0 or less asks for one user, and 10000 asks for
    // 500.
    int cap = Math.max(1, Math.min(batchSize, 500));
    for (Object[] row : notifications.findUnreadMentionDigestCandidates(
        newest, cutoff, PageRequest.of(0, cap))) {
      UUID userId = (UUID) row[0];
      // Read through Number, so any integral type the query yields for the max id works.
      long maxId = ((Number) row[1]).longValue();
      MentionMailDigest state = digests.findById(userId).orElse(null);
      // Skip the user when nothing is newer than the stored watermark.
      if (state != null && maxId <= state.getLastNotificationId()) {
        continue;
      }
      // Throttle per user. If lastSentAt was 11:30 and the interval is one hour, the user waits
      // until 12:30. lastSentAt is written even when no mail went out.
      if (state != null && state.getLastSentAt() != null
          && state.getLastSentAt().toInstant().plus(interval).isAfter(now)) {
        continue;
      }
      // A user with no row starts from id 0, so every mention in the window counts.
      long since = state == null ? 0 : state.getLastNotificationId();
      List<Notification> fresh = notifications.findUnreadMentionsForDigest(
          userId, since, newest, cutoff, PageRequest.of(0, 50));
      // Nothing is saved here, so the user can come up again on the next run.
      if (fresh.isEmpty()) {
        continue;
      }
      if (send(userId, fresh, appBase, maxId)) {
        sent++;
      }
      // Advance the watermark even when nothing was sent (opted out, unconfirmed, no account).
      digests.save(MentionMailDigest.builder()
          .userId(userId)
          .lastNotificationId(Math.max(maxId, fresh.get(0).getId()))
          .lastSentAt(Date.from(now))
          .build());
    }
    // Counts only queued emails, not users whose watermark moved.
    return sent;
  }

  /**
   * Returns true only after an enqueue. A missing account, blank address, unconfirmed address or
   * opt-out returns false.
   */
  private boolean send(UUID userId, List<Notification> fresh, String appBase, long maxId) {
    User user = users.findById(userId).orElse(null);
    if (user == null || user.getEmail() == null || user.getEmail().isBlank()) {
      return false;
    }
    // A mention alert only goes to a confirmed address.
    if (!user.isConfirmed()) {
      LOG.info("MENTION_DIGEST_HELD_UNCONFIRMED user={}", userId);
      return false;
    }
    if (optOuts.optedOut(user.getEmail(), CalendarMailOptOuts.Scope.MENTIONS)) {
      return false;
    }
    String lang = MentionDigestLetter.language(node.language(user));
    // Actor names are looked up once per digest. A lookup that yields null is not stored, so it
    // repeats.
    Map<UUID, String> names = new HashMap<>();
    List<MentionDigestLetter.Item> items = new ArrayList<>();
    for (Notification n : fresh) {
      // At most five entries are listed. The total passed on is fresh.size(), which the query page
      // caps at 50.
      if (items.size() == 5) {
        break; // "and N more" counted from the full lot
      }
      String actor = n.getActorUserId() == null ? null
          : names.computeIfAbsent(n.getActorUserId(), id -> users.findById(id)
              .map(LoopMailNode::displayName).orElse(null));
      items.add(new MentionDigestLetter.Item(actor, MentionDigestLetter.where(lang,
          n.getNotificationType() == null ? null : n.getNotificationType().name()),
          n.getObjectName(), LoopMailNode.absolute(appBase, n.getLink())));
    }
    // The digest's unsubscribe link carries the reader's language.
    String unsubscribe = optOuts.link(appBase, user.getEmail(), CalendarMailOptOuts.Scope.MENTIONS)
        + "&l=" + lang;
    // The flag is true only for intervals of 12 hours or more: PT12H gives true, PT1H gives false.
    ReminderTexts.Letter letter = MentionDigestLetter.letter(lang, node.brand(appBase), items,
        fresh.size(), interval.compareTo(Duration.ofHours(12)) >= 0, unsubscribe, appBase + "/");
    // The key repeats for the same user and max id.
    queue.enqueue(EmailType.NOTIFICATION, userId, user.getEmail(),
        LoopMailNode.payload(letter, "mentions"), "mentions:" + userId + ":" + maxId, List.of());
    return true;
  }
}
