/*
 * Lazily creates the per-user artifacts for a card: a food diary workbook, a workspace page and a
 * project with tasks. Each is made only while its id in the card state is still null, so a repeat
 * ensure creates nothing once the ids are stored. The card's bundle JSON drives both the diary
 * choice ("table") and the task list ("tasks"). The file is settled first so the page and project
 * text can link to it. addDeadlineTask later adds dated tasks to the project stored on the state.
 */
package com.eldanix.cards;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.Attachment;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.User;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.AttachmentService;
import com.eldanix.util.InMemoryMultipartFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Creates the once-per-user artifacts described by one declarative card bundle. */
@Service
@ConditionalOnProperty(name="layers.cards.enabled", havingValue="true")
public class CardBundleService {
 private static final String XLSX="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
 private final AttachmentService attachments;
 private final EntityManager entities;
 private final UserWorkspaceMembershipRepository memberships;
 private final UserCardStateRepository states;
 private final ObjectMapper json;
 public CardBundleService(AttachmentService attachments,EntityManager entities,UserWorkspaceMembershipRepository memberships,UserCardStateRepository states,ObjectMapper json){this.attachments=attachments;this.entities=entities;this.memberships=memberships;this.states=states;this.json=json;}

 @Transactional
 public UserCardState ensure(User user,CardCatalogItem card,UserCardState state){
  UUID workspace=workspace(user);
  // A name-based UUID from "cards:" plus the user id, so the same user always gets the same acting
  // id for created items.
  UUID by=UUID.nameUUIDFromBytes(("cards:"+user.getId()).getBytes(StandardCharsets.UTF_8));
  try{
   // Reuse the diary of the sibling food card.
   if(state.getBundleFileId()==null&&needsFoodDiary(card)){
    // "mama" borrows from "your-day-food" and any other food-diary card borrows from "mama", so
    // the two cards share one workbook.
    String sibling=("mama".equals(card.getId())?"your-day-food":"mama");
    states.findById(new UserCardStateId(user.getId(),sibling)).map(UserCardState::getBundleFileId).ifPresent(state::setBundleFileId);
   }
   // Otherwise create a new food diary workbook.
   if(state.getBundleFileId()==null&&needsFoodDiary(card)){ byte[] book=com.eldanix.carecall.DiaryBook.newBook(user.getLang()); Attachment a=attachments.saveAttachmentIncremental(new InMemoryMultipartFile("file",com.eldanix.carecall.DiaryBook.fileName(user.getLang()),XLSX,book),workspace,"WORKSPACE",user.getId(),by); state.setBundleFileId(a.getId()); }
   // Starts from the generic plan title and text, which the next two steps replace for the
   // antifraud and lida cards.
   if(state.getBundlePageId()==null){ String title=planTitle(user.getLang()); String text=planText(card,state);
    // The antifraud card shows the latest issue.
    if("antifraud".equals(card.getId())) { var issue=AntifraudIssues.latest(user.getLang()); if(issue.isPresent()){ title=issue.get().path("title").asText(title); text=AntifraudIssues.pageText(issue.get()); } }
    // The lida card lists its cases with links.
    if("lida".equals(card.getId())){ title=CardTexts.get(user.getLang(),"lida.pageTitle"); text=lidaPageText(user); }
    // The HTML body is the escaped text in one paragraph, with newlines turned into line breaks.
    Page page=new Page(); page.setTitle(title); page.setName(title); page.setParentId(workspace); page.setParentType(ParentType.WORKSPACE); page.setPlainText(text); page.setContentText("<p>"+escape(text)+"</p>"); state.setBundlePageId(entities.createWorkspaceItem(page,user.getId(),by).getId()); }
   // The key keeps only letters and digits, uppercased, e.g. card "your-day-food" gives
   // "CARD-YOURDAYFOOD". Tasks are created only together with a new project.
   if(state.getBundleProjectId()==null){ Project p=new Project(); p.setName("lida".equals(card.getId())?CardTexts.get(user.getLang(),"lida.projectTitle"):goalsTitle(user.getLang())); p.setDescription(planText(card,state)); p.setOwnerId(user.getId()); p.setParentId(workspace); p.setParentType(ParentType.WORKSPACE); p.setKey("CARD-"+card.getId().replaceAll("[^A-Za-z0-9]","").toUpperCase()); UUID pid=entities.createWorkspaceItem(p,user.getId(),by).getId(); state.setBundleProjectId(pid); createTasks(card,user,by,pid); }
   // The state is saved once at the end. Checked failures become IllegalStateException, a runtime
   // exception, so Spring rolls back the transaction.
   return states.save(state); }catch(IOException|IllegalAccessException e){throw new IllegalStateException("Card bundle could not be created",e);} }

 /** Adds a task with a due date to the card's project. */
 @Transactional
 public UUID addDeadlineTask(User user,UserCardState state,String title,String note,java.time.LocalDate due) throws IllegalAccessException,java.io.IOException {
  // Uses the same derived acting id as ensure.
  java.util.UUID by=java.util.UUID.nameUUIDFromBytes(("cards:"+user.getId()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
  // Relies on ensure having stored the project id on this state.
  java.util.UUID pid=state.getBundleProjectId();
  com.eldanix.model.ProjectTask t=new com.eldanix.model.ProjectTask();
  t.setName(title); t.setTitle(title); t.setDescription(note); t.setParentId(pid); t.setParentType(com.eldanix.model.ParentType.PROJECT); t.setProjectId(pid);
  t.setAuthorId(user.getId()); t.setPerformerId(user.getId());
  // The date becomes midnight UTC of that day, and the time flag marks it as date-only.
  t.setDueDate(java.util.Date.from(due.atStartOfDay(java.time.ZoneOffset.UTC).toInstant())); t.setDueDateHasTime(false);
  t.setTimestamp(new java.util.Date()); t.setUpdatedAt(new java.util.Date()); t.setCreatedAt(new java.util.Date());
  t.setDeleted(false); t.setVersion(0L); t.setInheritAccess(true); t.setInheritRoles(true);
  return entities.createWorkspaceItem(t,user.getId(),by).getId();}
 /** Page text listing each case with what it gives and its link. */
 private static String lidaPageText(User u){
  StringBuilder s=new StringBuilder(CardTexts.get(u.getLang(),"lida.pageIntro"));
  // Each case becomes a bullet of title and what it gives, with its URL on the next line.
  for(var c:LidaCases.list(u.getLang(),u.getCountry())) s.append("\n\n• ").append(c.title()).append(" — ").append(c.gives()).append("\n").append(c.url());
  return s.toString(); }

 /**
  * Chooses the oldest owned workspace, then the active workspace id if it parses, then the first
  * live membership, and throws if none exists.
  */
 private UUID workspace(User user){List<UUID> o=memberships.findOwnedWorkspaceIdsOldestFirst(user.getId()); if(o!=null&&!o.isEmpty())return o.get(0); if(user.getActiveWorkspaceId()!=null)try{return UUID.fromString(user.getActiveWorkspaceId());}catch(IllegalArgumentException ignored){} return memberships.findAliveWorkspaceIdsForUser(user.getId()).stream().findFirst().orElseThrow(()->new IllegalStateException("User has no personal workspace"));} 
 /**
  * Parses the bundle on each call; a missing "table" means no diary, while malformed JSON throws.
  */
 private boolean needsFoodDiary(CardCatalogItem c){try{return "food_diary".equals(json.readTree(c.getBundleJson()).path("table").asText(""));}catch(Exception e){throw new IllegalStateException("Bad card bundle",e);}}
 /**
  * Tasks follow the array order, with order counted from 0; a missing "tasks" node iterates as
  * empty and creates none.
  */
 private void createTasks(CardCatalogItem c,User u,UUID by,UUID project)throws IllegalAccessException,IOException{try{JsonNode tasks=json.readTree(c.getBundleJson()).path("tasks");int order=0;for(JsonNode t:tasks){ProjectTask task=new ProjectTask();task.setName(t.asText());task.setTitle(t.asText());task.setParentId(project);task.setParentType(ParentType.PROJECT);task.setProjectId(project);task.setAuthorId(u.getId());task.setPerformerId(u.getId());task.setOrder(order++);task.setTimestamp(new java.util.Date());task.setUpdatedAt(new java.util.Date());task.setCreatedAt(new java.util.Date());task.setDeleted(false);task.setVersion(0L);task.setInheritAccess(true);task.setInheritRoles(true);entities.createWorkspaceItem(task,u.getId(),by);}}catch(JsonProcessingException e){throw new IllegalStateException("Bad card tasks",e);}}
 /**
  * Text is the card id, an optional file path, then one bullet per task; here, unlike the other
  * helpers, unreadable bundle JSON is ignored.
  */
 private String planText(CardCatalogItem c,UserCardState s){StringBuilder b=new StringBuilder(c.getId()); if(s.getBundleFileId()!=null)b.append(" · ").append("/disk/files/").append(s.getBundleFileId()); try{JsonNode tasks=json.readTree(c.getBundleJson()).path("tasks"); for(JsonNode t:tasks)b.append("\n• ").append(t.asText());}catch(Exception ignored){} return b.toString();}
 /**
  * Languages starting with "en" or "es" get their own title; any other or null language gets the
  * Cyrillic one.
  */
 private static String goalsTitle(String lang){return lang!=null&&lang.startsWith("en")?"My goals":(lang!=null&&lang.startsWith("es")?"Mis objetivos":"Мои цели");}
 private static String planTitle(String lang){return lang!=null&&lang.startsWith("en")?"My plan":(lang!=null&&lang.startsWith("es")?"Mi plan":"Мой план");}
 /**
  * "&" is replaced first so the entities added by later replacements are not escaped again.
  */
 private static String escape(String s){return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\n","<br>");}
}
