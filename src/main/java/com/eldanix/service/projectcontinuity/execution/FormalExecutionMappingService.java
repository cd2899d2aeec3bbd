package com.eldanix.service.projectcontinuity.execution;

import com.eldanix.model.Milestone;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectStatus;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.projectcontinuity.ActivityProjectFormalProjectLink;
import com.eldanix.model.projectcontinuity.ActivityProjectThread;
import com.eldanix.model.projectcontinuity.MeetingActivityProjectLink;
import com.eldanix.model.projectcontinuity.MeetingProjectLink;
import com.eldanix.repository.MilestoneRepository;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.ProjectStatusRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.projectcontinuity.ActivityProjectFormalProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.ActivityProjectThreadRepository;
import com.eldanix.repository.projectcontinuity.MeetingActivityProjectLinkRepository;
import com.eldanix.repository.projectcontinuity.MeetingProjectLinkRepository;
import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;
import com.eldanix.service.projectcontinuity.domain.FormalProjectLinkStatus;
import com.eldanix.service.projectcontinuity.domain.FormalProjectLinkType;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Формализация направления: явные связи «направление ↔ существующий проект».
 *
 * <p>Принципы:
 * <ul>
 *   <li><b>Формальный проект — существующий объект Layers.</b> Мы только <em>связываем</em>
 *       направление с уже существующим {@link com.eldanix.model.Project} и набираем фактическое
 *       исполнение только чтением ({@link FormalExecutionSnapshot}).</li>
 *   <li><b>Нет автосоздания проекта и автоматически подтверждённого проекта.</b> Предложение всегда
 *       {@link FormalProjectLinkStatus#PROPOSED PROPOSED}; только человеческое решение переводит
 *       связь в {@code CONFIRMED} — и только после этого проект попадает в «формальное исполнение».</li>
 *   <li><b>Видимость.</b> Проекты берутся только те, которые видит вызывающий; недоступное молча
 *       пропускается или даёт тот же ответ «не найдено».</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FormalExecutionMappingService {

    private final ActivityProjectThreadRepository threadRepository;
    private final ActivityProjectFormalProjectLinkRepository linkRepository;
    private final MeetingActivityProjectLinkRepository meetingThreadLinkRepository;
    private final MeetingProjectLinkRepository meetingProjectLinkRepository;
    private final ProjectRepository projectRepository;
    private final TaskRepository taskRepository;
    private final MilestoneRepository milestoneRepository;
    private final ProjectStatusRepository projectStatusRepository;

    /** Связь в наружном виде: есть имя проекта (если доступно) и причина. */
    public record LinkView(UUID linkId, UUID threadId, UUID projectId, String projectName,
                           String linkType, String linkStatus, String sourceLabel,
                           String reason, Integer sharedMeetingCount) { }

    /** Итог предложения: новые PROPOSED-связи и чем окончились пропущенные случаи. */
    public record ProposalOutcome(List<LinkView> proposed, int alreadyDecided,
                                  int alreadyProposed, String skippedBecause) { }

    /** Подтверждённый формальный проект и его фактическое исполнение. */
    public record FormalProjectExecution(LinkView link,
                                         FormalExecutionSnapshot.Execution execution) { }

    /** Формальное исполнение направления + ожидающие решения, одной картой. */
    public record ThreadExecutionView(UUID threadId, String threadTitle, String threadStatus,
                                      List<FormalProjectExecution> formalProjects,
                                      List<LinkView> pending) { }

    /**
     * Видимость проектов и направлений в границе вызывающего запроса. Сервис проверяет её
     * по отдельным проекто-id перед выборкой.
     */
    public interface ProjectVisibility {

        boolean canSee(UUID projectId);

        boolean canSeeThread(ActivityProjectThread thread);
    }

    /**
     * Предложить связи «направление ↔ проект» для одного направления. Читает только
     * доказанные ссылки встреч и существующие строки {@link ActivityProjectFormalProjectLink}: если
     * связь уже есть — повторное предложение её не затирает.
     */
    @Transactional
    public ProposalOutcome propose(UUID threadId, UUID actorId, ProjectVisibility visibility) {
        // The thread is checked before anything else is read, so a hidden thread and a missing one
        // fail the same way.
        ActivityProjectThread thread = requireThread(threadId, visibility);

        // Only confirmed meeting-to-project links count, each project at most once per meeting. An
        // empty map means there is no evidence at all, and nothing is written.
        Map<UUID, Integer> sharedMeetings = sharedMeetingsByProject(threadId);
        if (sharedMeetings.isEmpty()) {
            return new ProposalOutcome(List.of(), 0, 0,
                    "У направления нет встреч, отнесённых к проектам");
        }

        // Берём только те проекты, которые вызывающий вообще может видеть; остальное уходит с «тихим»
        // пропуском ниже (кандидат из чужого проекта не попадёт в мап имён).
        Map<UUID, String> visibleNames = visibleProjectNames(sharedMeetings.keySet(), visibility);
        // Every candidate project was hidden or deleted, so nothing is written and the hidden
        // projects are not named.
        if (visibleNames.isEmpty()) {
            return new ProposalOutcome(List.of(), 0, 0,
                    "Нечего предложить");
        }

        // One timestamp is shared by every link created in this call.
        Date now = new Date();
        List<LinkView> proposed = new ArrayList<>();
        int alreadyDecided = 0;
        int alreadyProposed = 0;
        for (FormalExecutionMatcher.Candidate candidate
                : FormalExecutionMatcher.candidates(thread.getWorkingTitle(), sharedMeetings, visibleNames)) {
            // Any existing row for the pair blocks a new one, whatever its status. Re-running
            // therefore never overwrites a decision and never revives a rejected proposal.
            Optional<ActivityProjectFormalProjectLink> existing =
                    existingLink(threadId, candidate.projectId());
            if (existing.isPresent()) {
                // Confirmed and rejected count as decided. Any other status, including none,
                // counts as still proposed.
                if (decided(existing.get())) {
                    alreadyDecided++;
                } else {
                    alreadyProposed++;
                }
                continue;
            }
            ActivityProjectFormalProjectLink link = new ActivityProjectFormalProjectLink();
            link.setId(UUID.randomUUID());
            link.setThreadId(threadId);
            link.setProjectId(candidate.projectId());
            link.setLinkType(candidate.linkType().name());
            link.setLinkStatus(FormalProjectLinkStatus.PROPOSED.name());
            // Matcher-derived links are marked as a hypothesis. Links named by a person are marked
            // as a source instead.
            link.setSourceLabel(ContinuityProvenance.HYPOTHESIS.name());
            link.setReason(candidate.reason());
            link.setSharedMeetingCount(candidate.sharedMeetings());
            link.setCreatedBy(actorId);
            link.setCreatedAt(now);
            link.setUpdatedAt(now);
            // This name lookup cannot miss, because the matcher only returns projects present in
            // visibleNames.
            proposed.add(view(linkRepository.save(link), visibleNames.get(candidate.projectId())));
        }
        // The log line omits the already-proposed count; that count is only in the returned
        // outcome.
        log.info("Формальные проекты предложены направлению. threadId={} предложено={} уже решено={}",
                threadId, proposed.size(), alreadyDecided);
        return new ProposalOutcome(proposed, alreadyDecided, alreadyProposed, null);
    }

    /**
     * Явно предложить связь с известным проектом по указанию пользователя. Помечается как
     * {@code SOURCE}, а не как гипотеза. Дубликат отклоняется исключением.
     */
    @Transactional
    public LinkView proposeExplicit(UUID threadId, UUID projectId, FormalProjectLinkType linkType,
                                    UUID actorId, ProjectVisibility visibility) {
        requireThread(threadId, visibility);
        // A null id and a hidden project get the same answer as a missing one, so this path does
        // not reveal hidden projects.
        if (projectId == null || !visibility.canSee(projectId)) {
            throw new NoSuchElementException("Проект не найден");
        }
        Project project = projectRepository.findById(projectId)
                .filter(p -> !p.isDeleted()).orElse(null);
        if (project == null) {
            throw new NoSuchElementException("Проект не найден");
        }
        // The duplicate check covers every status. After a rejection, the same pair cannot be
        // proposed again here either.
        if (existingLink(threadId, projectId).isPresent()) {
            throw new IllegalStateException("Связь с этим проектом уже есть");
        }
        Date now = new Date();
        ActivityProjectFormalProjectLink link = new ActivityProjectFormalProjectLink();
        link.setId(UUID.randomUUID());
        link.setThreadId(threadId);
        link.setProjectId(projectId);
        // When no type is given, the link becomes an execution container.
        link.setLinkType((linkType == null ? FormalProjectLinkType.EXECUTION_CONTAINER : linkType).name());
        link.setLinkStatus(FormalProjectLinkStatus.PROPOSED.name());
        link.setSourceLabel(ContinuityProvenance.SOURCE.name());
        // Explicit links get no shared-meeting count; it is not set here.
        link.setReason("Связь названа человеком");
        link.setCreatedBy(actorId);
        link.setCreatedAt(now);
        link.setUpdatedAt(now);
        return view(linkRepository.save(link), project.getName());
    }

    /**
     * Человеческое решение {@code да / нет}. Повторное решение по решённой связи запрещено —
     * решение однократное и фиксирует, кто и когда его принял.
     */
    @Transactional
    public LinkView decide(UUID linkId, boolean confirmed, UUID actorId, ProjectVisibility visibility) {
        // The link is loaded by id alone, and visibility is then judged by its project and thread.
        ActivityProjectFormalProjectLink link = linkRepository.findById(linkId)
                .orElseThrow(() -> new NoSuchElementException("Связь не найдена"));
        // Связь с невидимым проектом даёт тот же ответ «не найдено».
        if (!visibility.canSee(link.getProjectId())
                || threadRepository.findById(link.getThreadId()).filter(visibility::canSeeThread).isEmpty()) {
            throw new NoSuchElementException("Связь не найдена");
        }
        // A decision is final: a second call on a confirmed or rejected link throws instead of
        // flipping it.
        if (decided(link)) {
            throw new IllegalStateException("По этой связи решение уже принято");
        }
        link.setLinkStatus(confirmed ? FormalProjectLinkStatus.CONFIRMED.name()
                : FormalProjectLinkStatus.REJECTED.name());
        link.setReviewedBy(actorId);
        // reviewedAt and updatedAt come from separate clock reads and may differ slightly.
        link.setReviewedAt(new Date());
        link.setUpdatedAt(new Date());
        return view(linkRepository.save(link), projectName(link.getProjectId()));
    }

    /**
     * Формальное исполнение направления — подтверждённые проекты с их фактическим объёмом
     * задач и этапов, плюс ожидающие решения. Только чтение, изменения не вносит.
     */
    public ThreadExecutionView execution(UUID threadId, ProjectVisibility visibility) {
        // This method is read-only and not transactional. An invisible thread fails like a missing
        // one.
        ActivityProjectThread thread = requireThread(threadId, visibility);

        List<FormalProjectExecution> formal = new ArrayList<>();
        List<LinkView> pending = new ArrayList<>();
        for (ActivityProjectFormalProjectLink link : linkRepository.findByThreadId(threadId)) {
            // Links to hidden or deleted projects are dropped silently and appear in neither list.
            if (link == null || !visibility.canSee(link.getProjectId())) {
                continue;
            }
            Project project = projectRepository.findById(link.getProjectId())
                    .filter(p -> !p.isDeleted()).orElse(null);
            if (project == null) {
                continue;
            }
            LinkView view = view(link, project.getName());
            // Rejected links appear nowhere. Only confirmed links carry execution, and only
            // proposed links are pending.
            if (FormalProjectLinkStatus.CONFIRMED.name().equals(link.getLinkStatus())) {
                // Each confirmed link costs three repository reads, for its tasks, statuses and
                // milestones.
                formal.add(new FormalProjectExecution(view, executionOf(project.getId())));
            } else if (FormalProjectLinkStatus.PROPOSED.name().equals(link.getLinkStatus())) {
                pending.add(view);
            }
        }
        return new ThreadExecutionView(threadId, thread.getWorkingTitle(), thread.getStatus(),
                formal, pending);
    }

    /** Читает фактическое исполнение проекта штатными репозиториями; сам ничего не пишет. */
    private FormalExecutionSnapshot.Execution executionOf(UUID projectId) {
        List<ProjectTask> tasks = taskRepository.findByProjectIdAndDeletedFalse(projectId);
        List<ProjectStatus> statuses = projectStatusRepository.findByParentIdAndDeletedFalse(projectId);
        List<Milestone> milestones = milestoneRepository.findByProjectIdAndDeletedFalse(projectId);
        return FormalExecutionSnapshot.of(tasks, statuses, milestones);
    }

    /**
     * Проекты, подтверждённо связанные со встречами направления (кроме отклонённых ссылок встреч
     * на направление), со счётом встреч.
     */
    private Map<UUID, Integer> sharedMeetingsByProject(UUID threadId) {
        Set<UUID> videoIds = new LinkedHashSet<>();
        // Meetings whose link to the thread was rejected are excluded; links in any other status
        // count. The set removes repeated meetings.
        for (MeetingActivityProjectLink meetingThread : meetingThreadLinkRepository.findByThreadId(threadId)) {
            if (meetingThread != null && meetingThread.getVideoId() != null
                    && !MeetingProjectLinkStatus.REJECTED.name().equals(meetingThread.getLinkStatus())) {
                videoIds.add(meetingThread.getVideoId());
            }
        }
        Map<UUID, Integer> counts = new LinkedHashMap<>();
        for (UUID videoId : videoIds) {
            // A project counts once per meeting even if that meeting has several confirmed links
            // to it. For example, meeting A linked twice to P plus meeting B linked once gives P a
            // count of 2.
            Set<UUID> countedForThisMeeting = new LinkedHashSet<>();
            for (MeetingProjectLink link : meetingProjectLinkRepository.findByVideoId(videoId)) {
                // Учитываем только подтверждённую ссылку встречи — не гипотезу.
                if (link == null || link.getProjectId() == null
                        || !MeetingProjectLinkStatus.CONFIRMED.name().equals(link.getLinkStatus())) {
                    continue;
                }
                if (countedForThisMeeting.add(link.getProjectId())) {
                    counts.merge(link.getProjectId(), 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    /** Имена только тех проектов, которые вызывающий может видеть; удалённые/чужие пропускаются. */
    private Map<UUID, String> visibleProjectNames(Set<UUID> projectIds, ProjectVisibility visibility) {
        Map<UUID, String> names = new LinkedHashMap<>();
        for (UUID projectId : projectIds) {
            // Visibility is checked before the project row is read, so hidden projects are never
            // loaded.
            if (!visibility.canSee(projectId)) {
                continue;
            }
            projectRepository.findById(projectId).filter(project -> !project.isDeleted())
                    .ifPresent(project -> names.put(projectId, project.getName()));
        }
        return names;
    }

    /** Уже существующая связь для пары (направление, проект); защищает от дублей. */
    private Optional<ActivityProjectFormalProjectLink> existingLink(UUID threadId, UUID projectId) {
        List<ActivityProjectFormalProjectLink> found = linkRepository.findByThreadIdAndProjectId(threadId, projectId);
        // If several rows exist for the pair, the first one the repository returns is used.
        return found == null || found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
    }

    /**
     * A null status counts as undecided.
     */
    private static boolean decided(ActivityProjectFormalProjectLink link) {
        return FormalProjectLinkStatus.CONFIRMED.name().equals(link.getLinkStatus())
                || FormalProjectLinkStatus.REJECTED.name().equals(link.getLinkStatus());
    }

    /** Видимое направление или «не найдено»; чужое неотличимо от несуществующего. */
    private ActivityProjectThread requireThread(UUID threadId, ProjectVisibility visibility) {
        ActivityProjectThread thread = threadRepository.findById(threadId)
                .orElseThrow(() -> new NoSuchElementException("Направление не найдено"));
        // An existing but invisible thread gets the same message as a missing one.
        if (!visibility.canSeeThread(thread)) {
            throw new NoSuchElementException("Направление не найдено");
        }
        return thread;
    }

    private String projectName(UUID projectId) {
        // No deleted filter is applied here: a deleted project still yields its name, and an
        // absent row yields null.
        return projectRepository.findById(projectId).map(Project::getName).orElse(null);
    }

    private static LinkView view(ActivityProjectFormalProjectLink link, String projectName) {
        return new LinkView(link.getId(), link.getThreadId(), link.getProjectId(), projectName,
                link.getLinkType(), link.getLinkStatus(), link.getSourceLabel(),
                link.getReason(), link.getSharedMeetingCount());
    }
}
