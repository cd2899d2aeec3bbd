package com.eldanix.objectcontext;

import com.eldanix.model.Attachment;
import com.eldanix.model.ParentType;
import com.eldanix.repository.AttachmentRepository;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Feeds object context events from other services into the context service.
 *
 * Non-blocking, non-failing: every call schedules the real work off-thread
 * (bounded, discard-on-overload policy) and swallows any failure, so nothing
 * in here propagates back into the caller.
 */
@Component
public class ObjectContextHooks {

  /**
   * Providers are resolved inside each task, so a missing service or repository turns the event
   * into a no-op.
   */
  private final ObjectProvider<ObjectContextService> service;
  private final ObjectProvider<AttachmentRepository> attachments;
  private final Executor executor;

  @Autowired
  public ObjectContextHooks(
      ObjectProvider<ObjectContextService> service, ObjectProvider<AttachmentRepository> attachments) {
    // Uses the shared single-thread pool. The package-private constructor lets another executor be
    // supplied.
    this(service, attachments, background());
  }

  ObjectContextHooks(
      ObjectProvider<ObjectContextService> service,
      ObjectProvider<AttachmentRepository> attachments,
      Executor executor) {
    this.service = service;
    this.attachments = attachments;
    this.executor = executor;
  }

  /** A page/form/attachment item was shared. */
  public void sharedItem(UUID actorId, UUID itemId, ParentType type, String via) {
    run(
        () -> {
          var s = service.getIfAvailable();
          // kindOf runs inside the task, so the attachment lookup happens on the background
          // thread, not the caller's.
          String kind = kindOf(itemId, type);
          if (s != null && kind != null) {
            s.shared(actorId, itemId.toString(), kind, via);
          }
        });
  }

  /**
   * A stored file was shared — same event type as {@link #sharedItem}, different source.
   */
  public void sharedAttachment(UUID actorId, Attachment file, String via) {
    run(
        () -> {
          var s = service.getIfAvailable();
          // A null file, or a file name with no known kind, drops the event.
          String kind = file == null ? null : ObjectContextService.kindOfFileName(file.getOriginalFileName());
          if (s != null && kind != null) {
            s.shared(actorId, file.getId().toString(), kind, via);
          }
        });
  }

  /** A meaningful action on a page/form/attachment item. */
  public void actedOnItem(UUID userId, UUID itemId, ParentType type, String action) {
    run(
        () -> {
          var s = service.getIfAvailable();
          String kind = kindOf(itemId, type);
          if (s != null && kind != null) {
            s.action(userId, itemId.toString(), kind, action);
          }
        });
  }

  /**
   * The same meaningful-action event type as {@link #actedOnItem}, but for a stored file.
   */
  public void actedOnAttachment(UUID userId, Attachment file, String action) {
    run(
        () -> {
          var s = service.getIfAvailable();
          String kind = file == null ? null : ObjectContextService.kindOfFileName(file.getOriginalFileName());
          if (s != null && kind != null) {
            s.action(userId, file.getId().toString(), kind, action);
          }
        });
  }

  /** The user came to this object through an accepted invitation. */
  public void acceptedInvite(UUID userId, UUID itemId, ParentType type) {
    run(
        () -> {
          var s = service.getIfAvailable();
          String kind = kindOf(itemId, type);
          if (s != null && kind != null) {
            s.invited(userId, itemId.toString(), kind);
          }
        });
  }

  /** A guest opened a stored file. */
  public void guestOpened(Attachment file) {
    run(
        () -> {
          var s = service.getIfAvailable();
          String kind = file == null ? null : ObjectContextService.kindOfFileName(file.getOriginalFileName());
          if (s != null && kind != null) {
            s.guestOpened(file.getId().toString(), kind);
          }
        });
  }

  /**
   * Object kind for a (id, type) pair. FORM and PAGE map directly; ATTACHMENT
   * is looked up and classified by its original file name.
   */
  String kindOf(UUID itemId, ParentType type) {
    if (itemId == null || type == null) {
      return null;
    }
    return switch (type) {
      case PAGE -> "page";
      case FORM -> "form";
      case ATTACHMENT -> {
        var repo = attachments.getIfAvailable();
        // An unknown id or a missing repository yields null, and the event is dropped.
        yield repo == null ? null : repo.findById(itemId).map(a -> ObjectContextService.kindOfFileName(a.getOriginalFileName())).orElse(null);
      }
      // Other parent types have no object kind and their events are dropped.
      default -> null;
    };
  }

  private void run(Runnable task) {
    // Only RuntimeException is caught; an Error still ends the task on the worker thread.
    Runnable guarded =
        () -> {
          try {
            task.run();
          } catch (RuntimeException ignored) {
            // Context tracking must never surface into the originating request.
          }
        };
    Runnable submit =
        () -> {
          try {
            // DiscardPolicy drops overflow without throwing. This catch covers other rejections,
            // such as after the pool shuts down.
            executor.execute(guarded);
          } catch (RuntimeException ignored) {
            // Queue saturation: drop the event, keep the request it belonged to alive.
          }
        };
    // afterCommit runs on the committing thread, which is why submit only enqueues. After a
    // rollback the task is never submitted.
    if (TransactionSynchronizationManager.isSynchronizationActive()) {
      // Run only after the originating write commits (if the caller rolls back,
      // its domain row never existed, so neither should the context row pointing
      // at it).
      TransactionSynchronizationManager.registerSynchronization(
          new TransactionSynchronization() {
            @Override
            public void afterCommit() {
              submit.run();
            }
          });
    } else {
      submit.run();
    }
  }

  private static Executor background() {
    // One worker with a queue of 1000; beyond that, new events are silently discarded.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(1000),
        task -> {
          Thread t = new Thread(task, "object-context");
          // Daemon, so the thread does not hold the JVM open; queued events are lost at exit.
          t.setDaemon(true);
          return t;
        },
        new ThreadPoolExecutor.DiscardPolicy());
    // Lets the single thread end after 30 s idle; the next execute starts a new one.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }
}
