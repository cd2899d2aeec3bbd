package com.eldanix.loopmail;

import com.eldanix.calendar.CalendarMailOptOuts;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.EmailType;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.User;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.EmailDeliveryQueueService;
import com.eldanix.service.TaskCompletionReading;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Task e-mail: the assignment letter, the reminder a day before the due date and the overdue
 * warning, each with a one-token "Done" link. The token names the task and its assignee, signed with
 * a truncated HMAC-SHA256; it only works while that person is still assigned. Letters go through
 * the delivery queue, whose client id keeps each letter to one send.
 */
@Service
public class TaskMailService {

  private static final Logger LOG = LoggerFactory.getLogger(TaskMailService.class);

  /** How a "Done" link fares. */
  public enum Done { READY, MARKED, ALREADY, NO_STATUS, INVALID }

  static final Duration DUE_LEAD = Duration.ofHours(24);
  /** Overdue warnings go out for tasks that passed their due date within this window. */
  static final Duration OVERDUE_WINDOW = Duration.ofDays(1);
  /** "Done" links live 60 days. */
  static final long TOKEN_TTL_SECONDS = 60L * 24 * 60 * 60;

  private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
  private static final Base64.Decoder DEC = Base64.getUrlDecoder();
  private static final int BODY = 40;

  private final TaskRepository tasks;
  private final TaskCompletionReading completion;
  private final UserRepository users;
  private final EmailDeliveryQueueService queue;
  private final CalendarMailOptOuts optOuts;
  private final LoopMailNode node;
  private final byte[] key;
  private Clock clock = Clock.systemUTC();

  @Autowired
  public TaskMailService(
      TaskRepository tasks,
      TaskCompletionReading completion,
      UserRepository users,
      EmailDeliveryQueueService queue,
      CalendarMailOptOuts optOuts,
      LoopMailNode node,
      @Value("${layers.mail.tasks.secret:${app.jwtSecret}}") String secret) {
    if (secret == null || secret.isBlank()) throw new IllegalArgumentException("secret");
    this.tasks = tasks;
    this.completion = completion;
    this.users = users;
    this.queue = queue;
    this.optOuts = optOuts;
    this.node = node;
    // The prefix keeps this MAC key apart from other keys derived from the same secret.
    this.key = ("task-mail-done:" + secret).getBytes(StandardCharsets.UTF_8);
  }

  void setClock(Clock clock) {
    this.clock = clock;
  }

  /** The assignment letter to one new assignee. Returns whether a letter was queued. */
  @Transactional
  public boolean assigned(UUID taskId, UUID assigneeId, UUID initiatorId) {
    if (taskId == null || assigneeId == null) return false;
    ProjectTask task = tasks.findById(taskId).orElse(null);
    if (task == null || task.isDeleted() || !assignees(task).contains(assigneeId)) return false;
    User assigner = initiatorId == null ? null : users.findById(initiatorId).orElse(null);
    // One assignment letter per task, assignee and minute: a repeated event does not mail twice.
    String clientId = "task-assigned:" + taskId + ":" + assigneeId + ":"
        + clock.instant().getEpochSecond() / 60;
    return send(TaskLetter.Kind.ASSIGNED, task, assigneeId, assigner, clientId, clock.instant()) != null;
  }

  /**
   * Reminders for tasks due within the next 24 hours and warnings for tasks that passed their due
   * date in the last day, to every assignee, for up to {@code batchSize} tasks of each kind. Returns
   * how many letters were newly queued.
   */
  @Transactional
  public int dispatchDue(int batchSize) {
    if (node.appBase() == null) {
      LOG.warn("TASK_MAIL_NO_APP_BASE");
      return 0;
    }
    int cap = Math.max(1, Math.min(batchSize, 500));
    Instant now = clock.instant();
    int queued = 0;
    queued += dispatch(TaskLetter.Kind.DUE, now, now.plus(DUE_LEAD), cap, now);
    queued += dispatch(TaskLetter.Kind.OVERDUE, now.minus(OVERDUE_WINDOW), now, cap, now);
    return queued;
  }

  private int dispatch(TaskLetter.Kind kind, Instant from, Instant to, int cap, Instant now) {
    int queued = 0;
    for (ProjectTask task : tasks.findMobileDeadlineReminderCandidates(
        Date.from(from), Date.from(to), PageRequest.of(0, cap))) {
      if (completion.isFinished(task)) continue;
      // The due date is part of the key: moving the deadline earns a fresh letter.
      String version = Long.toString(task.getDueDate().getTime());
      for (UUID assignee : assignees(task)) {
        String clientId = "task-" + kind.name().toLowerCase(java.util.Locale.ROOT) + ":" + task.getId()
            + ":" + assignee + ":" + version;
        EmailDeliveryTask sent = send(kind, task, assignee, null, clientId, now);
        // An earlier tick's row comes back unchanged for the same key; only new rows count.
        if (sent != null && sent.getCreatedAt() != null && !sent.getCreatedAt().toInstant().isBefore(now)) {
          queued++;
        }
      }
    }
    return queued;
  }

  private EmailDeliveryTask send(TaskLetter.Kind kind, ProjectTask task, UUID assigneeId, User assigner,
      String clientId, Instant now) {
    String appBase = node.appBase();
    if (appBase == null) return null;
    User user = users.findById(assigneeId).orElse(null);
    if (user == null || user.getEmail() == null || user.getEmail().isBlank() || !user.isConfirmed()) {
      return null;
    }
    if (optOuts.optedOut(user.getEmail(), CalendarMailOptOuts.Scope.TASKS)) return null;
    String lang = TaskLetter.language(node.language(user));
    ZoneId zone = zone(user.getTimeZone());
    ReminderTexts.Sender from = assigner == null ? null
        : new ReminderTexts.Sender(LoopMailNode.displayName(assigner),
            assigner.getEmail() == null || assigner.getEmail().isBlank() ? null : assigner.getEmail().trim(),
            assigner.isConfirmed());
    String doneUrl = completion.doneStatus(task.getProjectId()).isPresent()
        ? appBase + "/v1/public/task-mail/done?t=" + URLEncoder.encode(token(task.getId(), assigneeId, now),
            StandardCharsets.UTF_8) + "&l=" + lang
        : null;
    String taskUrl = task.getProjectId() == null ? appBase + "/"
        : appBase + "/projects/" + task.getProjectId() + "/issues/" + task.getId();
    String unsubscribe = optOuts.link(appBase, user.getEmail(), CalendarMailOptOuts.Scope.TASKS) + "&l=" + lang;
    ReminderTexts.Letter letter = TaskLetter.letter(new TaskLetter.Context(kind, lang, task.getTitle(),
        task.getKey(), task.getDueDate() == null ? null : task.getDueDate().toInstant(),
        Boolean.TRUE.equals(task.getDueDateHasTime()), zone, from, node.brand(appBase), doneUrl, taskUrl,
        unsubscribe));
    return queue.enqueue(EmailType.NOTIFICATION, assigneeId, user.getEmail(),
        LoopMailNode.payload(letter, TaskLetter.LETTER), clientId, List.of());
  }

  /** What the "Done" link would do, changing nothing. */
  @Transactional(readOnly = true)
  public Done peek(String token) {
    Optional<ProjectTask> task = resolve(token);
    if (task.isEmpty()) return Done.INVALID;
    if (completion.isFinished(task.get())) return Done.ALREADY;
    return completion.doneStatus(task.get().getProjectId()).isPresent() ? Done.READY : Done.NO_STATUS;
  }

  /** Marks the task done with its project's first "done" status. */
  @Transactional
  public Done markDone(String token) {
    Optional<ProjectTask> found = resolve(token);
    if (found.isEmpty()) return Done.INVALID;
    ProjectTask task = found.get();
    if (completion.isFinished(task)) return Done.ALREADY;
    Optional<UUID> status = completion.doneStatus(task.getProjectId());
    if (status.isEmpty()) return Done.NO_STATUS;
    task.setStatus(status.get());
    tasks.save(task);
    return Done.MARKED;
  }

  // The task the token names, while its assignee is still assigned to it.
  private Optional<ProjectTask> resolve(String token) {
    if (token == null || token.isBlank() || token.length() > 120) return Optional.empty();
    String value = token.trim();
    int dot = value.indexOf('.');
    if (dot <= 0) return Optional.empty();
    byte[] raw;
    byte[] sig;
    try {
      raw = DEC.decode(value.substring(0, dot));
      sig = DEC.decode(value.substring(dot + 1));
    } catch (IllegalArgumentException broken) {
      return Optional.empty();
    }
    if (raw.length != BODY || !MessageDigest.isEqual(sig, mac(raw))) return Optional.empty();
    ByteBuffer body = ByteBuffer.wrap(raw);
    UUID taskId = new UUID(body.getLong(), body.getLong());
    UUID assigneeId = new UUID(body.getLong(), body.getLong());
    if (clock.instant().getEpochSecond() > body.getLong()) return Optional.empty();
    return tasks.findById(taskId)
        .filter(task -> !task.isDeleted())
        .filter(task -> assignees(task).contains(assigneeId));
  }

  private String token(UUID taskId, UUID assigneeId, Instant now) {
    ByteBuffer body = ByteBuffer.allocate(BODY);
    body.putLong(taskId.getMostSignificantBits()).putLong(taskId.getLeastSignificantBits());
    body.putLong(assigneeId.getMostSignificantBits()).putLong(assigneeId.getLeastSignificantBits());
    body.putLong(now.getEpochSecond() + TOKEN_TTL_SECONDS);
    byte[] raw = body.array();
    return ENC.encodeToString(raw) + "." + ENC.encodeToString(mac(raw));
  }

  private byte[] mac(byte[] body) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return Arrays.copyOf(mac.doFinal(body), 16);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The performer and every listed performer; unparseable ids are dropped. */
  private static Set<UUID> assignees(ProjectTask task) {
    Set<UUID> out = new LinkedHashSet<>();
    if (task.getPerformerId() != null) out.add(task.getPerformerId());
    if (task.getPerformerIds() != null) {
      for (String value : task.getPerformerIds()) {
        try {
          if (value != null && !value.isBlank()) out.add(UUID.fromString(value.trim()));
        } catch (IllegalArgumentException ignored) {
          // not an id
        }
      }
    }
    return out;
  }

  private static ZoneId zone(String id) {
    try {
      return id == null || id.isBlank() ? ZoneId.of("UTC") : ZoneId.of(id.trim());
    } catch (RuntimeException unknown) {
      return ZoneId.of("UTC");
    }
  }
}
