/*
 * Manages admin briefings, each tied to exactly one source (a page or an attachment) plus a quiz
 * of 3 to 10 questions. Creating a briefing saves it and gives each resolved assignee an
 * assignment with a due date, and marks the "briefing" card active for that user. Users fetch
 * their assignments through mine, which strips the answer keys, then submit through complete,
 * which scores the answers against the stored "correct" fields. Every admin read calls
 * requireAdmin first, and those taking a briefing id also check that it belongs to the workspace.
 * Each optional bean is null-checked, so its step is skipped when absent.
 */
package com.eldanix.cards;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.esign.AttachmentSignatureRepository;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.repository.UserWorkspaceMembershipRepository;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/** Admin briefings: one source document, a quiz and a per-user assignment journal. */
@Service
@ConditionalOnProperty(name="layers.cards.enabled", havingValue="true")
public class BriefingService {
 private final BriefingRepository briefings; private final BriefingAssignmentRepository assignments;
 private final UserWorkspaceMembershipRepository memberships; private final ObjectMapper json;
 /**
  * Optional beans: every use of these four is guarded by a null check, so analytics, signature
  * checks, card activation and group expansion are skipped when a bean is missing.
  */
 @Autowired(required=false) private CardAnalytics analytics;
 @Autowired(required=false) private AttachmentSignatureRepository signatures;
 @Autowired(required=false) private UserCardStateRepository cardStates;
 @Autowired(required=false) private com.eldanix.repository.GroupRepository groups;
 public BriefingService(BriefingRepository b, BriefingAssignmentRepository a, UserWorkspaceMembershipRepository m, ObjectMapper j) { briefings=b; assignments=a; memberships=m; json=j; }
 /**
  * The page==att test rejects both a missing source and two sources at once. Null questions count
  * as 0 and fail the 3 to 10 check. Questions are stored with JsonNode.toString(). dueDays is
  * clamped to at least 1, so 0 or -5 becomes 1.
  */
 @Transactional public Briefing create(UUID w,UUID a,Create r){ requireAdmin(w,a); boolean page=r.pageId()!=null,att=r.attachmentId()!=null; if(page==att) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"Exactly one source is required"); int n=r.questions()==null?0:r.questions().size(); if(n<3||n>10) throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"3-10 questions required"); Briefing b=new Briefing(); b.setId(UUID.randomUUID()); b.setWorkspaceId(w); b.setCreatedBy(a); b.setTitle(r.title()); b.setPageId(r.pageId()); b.setAttachmentId(r.attachmentId()); b.setQuestionsJson(r.questions().toString()); b.setAssigneesJson(write(r.assignees())); b.setDueDays(Math.max(1,r.dueDays())); b.setRepeatMonths(r.repeatMonths()); b.setCreatedAt(new java.util.Date()); briefings.save(b);
  // Explicit users and group members, or every member of the workspace.
  for(UUID u:resolveAssignees(w,r.assignees())){
  // The due date is computed separately for each assignee from the current instant, e.g. dueDays 7
  // gives seven days after this iteration; being transactional, a failure part-way rolls back the
  // briefing and all assignments.
  BriefingAssignment x=new BriefingAssignment(); x.setBriefingId(b.getId()); x.setUserId(u); x.setDueAt(java.util.Date.from(Instant.now().plus(b.getDueDays(),ChronoUnit.DAYS))); assignments.save(x);
  // Activate the briefing card for each assignee.
  if(cardStates!=null){ var state=cardStates.findById(new UserCardStateId(u,"briefing")).orElseGet(()->{ var s=new UserCardState(); s.setUserId(u); s.setCardId("briefing"); return s; }); state.setState("active"); state.setPendingReason(null); if(state.getActivatedAt()==null) state.setActivatedAt(new java.util.Date()); cardStates.save(state);} }
  // One event per briefing, not per assignee, attributed to the admin who created it.
  if(analytics!=null) analytics.record(a,"briefing_assigned",java.util.Map.of("briefingId",b.getId().toString(),"workspaceId",w.toString())); return b; }
 public List<Briefing> list(UUID w,UUID a){requireAdmin(w,a); return briefings.findByWorkspaceIdOrderByCreatedAtDesc(w);} 
 /**
  * Returns the user's assignments earliest due first with no admin check. An assignment whose
  * briefing no longer exists maps to null and is filtered out. The "correct" field is removed from
  * every object question on a deep copy, so the answer key is not returned.
  */
 public List<Mine> mine(UUID u){ return assignments.findByUserIdOrderByDueAtAsc(u).stream().map(x->{Briefing b=briefings.findById(x.getBriefingId()).orElse(null); if(b==null) return null; JsonNode q=read(b.getQuestionsJson()).deepCopy(); if(q.isArray()) q.forEach(o->{if(o.isObject()) ((ObjectNode)o).remove("correct");}); return new Mine(b.getId(),b.getTitle(),b.getAttachmentId(),b.getPageId(),q,x.getDueAt(),x.getPassed(),x.getScore());}).filter(x->x!=null).toList(); }
 /**
  * Returns every assignment of the briefing, after checking both the admin role and that the
  * briefing is in this workspace.
  */
 public List<BriefingAssignment> journal(UUID w,UUID b,UUID a){requireAdmin(w,a); requireBriefing(w,b); return assignments.findByBriefingId(b);} 
 public Briefing document(UUID w,UUID b,UUID a){requireAdmin(w,a); return requireBriefing(w,b);} 
 /**
  * The no-argument orElseThrow throws NoSuchElementException when the user has no assignment for
  * this briefing.
  */
 public BriefingAssignment protocolAssignment(UUID w,UUID b,UUID u,UUID a){requireAdmin(w,a); requireBriefing(w,b); return assignments.findById(new BriefingAssignmentId(b,u)).orElseThrow();} 
 /**
  * Answer i is compared with question i's "correct" node by JsonNode equality, so the types must
  * match: text "1" differs from number 1. Only the first min(questions, answers) pairs are
  * checked, but the total is the question count. For example, 4 of 5 gives 80 and passes, while 7
  * of 9 rounds 77.8 to 78 and fails. A given signature must belong to this user and to the
  * briefing's attachment, so a page briefing rejects any signature. Score and passed are
  * overwritten on each attempt. completedAt is set only on a pass.
  */
 @Transactional public Result complete(UUID b,UUID u,Complete r){ Briefing br=briefings.findById(b).orElseThrow(); BriefingAssignment ba=assignments.findById(new BriefingAssignmentId(b,u)).orElseThrow(); JsonNode q=read(br.getQuestionsJson()); int ok=0,total=q.size(); for(int i=0;i<Math.min(total,r.answers()==null?0:r.answers().size());i++){JsonNode c=q.path(i).path("correct"); JsonNode v=r.answers().get(i); if(!c.isMissingNode()&&c.equals(v))ok++;} int score=total==0?0:(int)Math.round(ok*100.0/total); boolean passed=score>=80; if(r.signature()!=null&&signatures!=null) signatures.findById(r.signature()).filter(x->u.equals(x.getUserId())).filter(x->br.getAttachmentId()!=null&&br.getAttachmentId().equals(x.getAttachmentId())).orElseThrow(()->new ResponseStatusException(HttpStatus.BAD_REQUEST,"Signature does not belong to this briefing")); ba.setScore(score); ba.setPassed(passed); ba.setSignatureId(r.signature()); if(passed)ba.setCompletedAt(new java.util.Date()); assignments.save(ba); if(analytics!=null) analytics.record(u,"briefing_completed",java.util.Map.of("briefingId",b.toString(),"passed",passed,"score",score,"onTime",!new java.util.Date().after(ba.getDueAt()))); return new Result(passed,score);} 
 /**
  * Access requires a non-deleted membership in the workspace whose role code is one of the three
  * listed; any other case gives 403.
  */
 private void requireAdmin(UUID w,UUID a){ boolean ok=memberships.findFirstByUserIdAndWorkspaceId(a,w).filter(x->!x.isDeleted()).map(UserWorkspaceMembership::getRoleType).filter(r->Set.of("mO","mSO","mA").contains(r)).isPresent(); if(!ok)throw new ResponseStatusException(HttpStatus.FORBIDDEN);} 
 /**
  * An unknown id throws NoSuchElementException. A briefing from another workspace gives 404, the
  * same status as a missing one would if mapped.
  */
 private Briefing requireBriefing(UUID w,UUID b){Briefing x=briefings.findById(b).orElseThrow(); if(!w.equals(x.getWorkspaceId()))throw new ResponseStatusException(HttpStatus.NOT_FOUND); return x;} 
 /**
  * all=true takes every non-deleted member and ignores the lists, and null assignees yields no
  * one. Otherwise the explicit ids are merged with the members of non-deleted groups, whose string
  * ids are parsed with unparsable ones dropped. The LinkedHashSet removes duplicates in insertion
  * order, and the result is narrowed to users active in the workspace.
  */
 private List<UUID> resolveAssignees(UUID w,Assignees a){ if(a!=null&&a.all()) return memberships.findByWorkspaceIdAndDeletedFalse(w).stream().map(UserWorkspaceMembership::getUserId).toList(); if(a==null) return List.of(); var set=new java.util.LinkedHashSet<UUID>(); if(a.userIds()!=null) set.addAll(a.userIds()); if(a.groupIds()!=null&&groups!=null) groups.findAllById(a.groupIds()).stream().filter(g->!g.isDeleted()).filter(g->g.getUserIds()!=null).flatMap(g->g.getUserIds().stream()).map(BriefingService::uuid).filter(java.util.Objects::nonNull).forEach(set::add); return set.isEmpty()?List.of():memberships.findActiveUserIdsInWorkspace(w,new java.util.ArrayList<>(set));} 
 /**
  * Any parse failure, including a null value, yields null instead of an exception.
  */
 private static UUID uuid(String value){try{return UUID.fromString(value);}catch(Exception ignored){return null;}}
 /**
  * Serialisation failures surface as IllegalArgumentException and parse failures of stored JSON as
  * IllegalStateException.
  */
 private String write(Object o){try{return json.writeValueAsString(o);}catch(Exception e){throw new IllegalArgumentException(e);}} private JsonNode read(String s){try{return json.readTree(s);}catch(Exception e){throw new IllegalStateException(e);}}
 /**
  * Request and response shapes; Mine carries the questions already stripped of their "correct"
  * keys.
  */
 public record Create(String title,UUID pageId,UUID attachmentId,JsonNode questions,int dueDays,Integer repeatMonths,Assignees assignees){} public record Assignees(List<UUID> userIds,List<UUID> groupIds,boolean all){} public record Complete(List<JsonNode> answers,UUID signature){} public record Result(boolean passed,int score){} public record Mine(UUID id,String title,UUID attachmentId,UUID pageId,JsonNode questions,java.util.Date dueAt,Boolean passed,Integer score){}
}
