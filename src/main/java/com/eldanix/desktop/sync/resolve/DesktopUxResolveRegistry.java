/*
 * Turns a list of ids into display references by querying each repository in a fixed order:
 * workspaces, hierarchy items, projects, tasks, pages, folders, forms, flows, comments,
 * attachments. A shared remaining set holds the ids not yet matched. Each step removes the ids it
 * finds, so an id is claimed by the first repository that has it. Later repositories are queried
 * only with what is left and are skipped once nothing remains. Ids found nowhere are left out of
 * the result. Each entry carries a trimmed name or comment snippet, an upper-case type code, and a
 * label joining both.
 */
package com.eldanix.desktop.sync.resolve;

import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.Page;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Workspace;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.FlowRepository;
import com.eldanix.repository.FolderRepository;
import com.eldanix.repository.FormRepository;
import com.eldanix.repository.HierarchyRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.WorkspaceRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Spring bean active only under the desktop profile; Lombok builds the constructor that injects
 * all ten final repositories.
 */
@Component
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopUxResolveRegistry {

    private final WorkspaceRepository workspaceRepository;
    private final HierarchyRepository hierarchyRepository;
    private final ProjectRepository projectRepository;
    private final TaskRepository taskRepository;
    private final PageRepository pageRepository;
    private final FolderRepository folderRepository;
    private final FormRepository formRepository;
    private final FlowRepository flowRepository;
    private final CommentRepository commentRepository;
    private final AttachmentRepository attachmentRepository;

    public Map<UUID, ResolvedRef> resolve(List<UUID> ids) {
        // Null or empty input returns an immutable empty map, and no repository is queried.
        if (ids == null || ids.isEmpty()) return Map.of();

        // Duplicates collapse here, so [a, b, a] is looked up as a and b once each.
        Set<UUID> remaining = new LinkedHashSet<>(ids);
        Map<UUID, ResolvedRef> out = new LinkedHashMap<>();

        // The call order sets precedence, and the result map keeps this step order rather than the
        // input order.
        addWorkspaces(out, remaining);
        addHierarchy(out, remaining);
        addProjects(out, remaining);
        addTasks(out, remaining);
        addPages(out, remaining);
        addFolders(out, remaining);
        addForms(out, remaining);
        addFlows(out, remaining);
        addComments(out, remaining);
        addAttachments(out, remaining);

        return out;
    }

    private void addWorkspaces(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        // A snapshot list is passed because the loop removes ids from the set as they match.
        for (Workspace ws : workspaceRepository.findAllById(new ArrayList<>(remaining))) {
            if (ws == null || ws.getId() == null) continue;
            UUID id = ws.getId();
            // Skips entities whose id was not asked for or was already claimed; together with
            // remove, a second hit for the same id changes nothing.
            if (!remaining.contains(id)) continue;
            String name = safeName(ws.getName());
            out.putIfAbsent(id, ref("WORKSPACE", name));
            remaining.remove(id);
        }
    }

    private void addHierarchy(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        for (HierarchyEntity it : hierarchyRepository.findAllById(new ArrayList<>(remaining))) {
            if (it == null || it.getId() == null) continue;
            UUID id = it.getId();
            if (!remaining.contains(id)) continue;
            // Hierarchy items carry their own type, normalized by safeType: blank becomes ITEM,
            // and unknown codes are kept but labelled Item.
            String type = safeType(it.getType());
            String name = safeName(it.getName());
            out.putIfAbsent(id, ref(type, name));
            remaining.remove(id);
        }
    }

    private void addProjects(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        for (Project p : projectRepository.findAllById(new ArrayList<>(remaining))) {
            if (p == null || p.getId() == null) continue;
            UUID id = p.getId();
            if (!remaining.contains(id)) continue;
            out.putIfAbsent(id, ref("PROJECT", safeName(p.getName())));
            remaining.remove(id);
        }
    }

    private void addTasks(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        for (ProjectTask t : taskRepository.findAllById(new ArrayList<>(remaining))) {
            if (t == null || t.getId() == null) continue;
            UUID id = t.getId();
            if (!remaining.contains(id)) continue;
            // Tasks use the title and the code PROJECTTASK, which kindLabel shows as Task.
            out.putIfAbsent(id, ref("PROJECTTASK", safeName(t.getTitle())));
            remaining.remove(id);
        }
    }

    private void addPages(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        for (Page p : pageRepository.findAllById(new ArrayList<>(remaining))) {
            if (p == null || p.getId() == null) continue;
            UUID id = p.getId();
            if (!remaining.contains(id)) continue;
            out.putIfAbsent(id, ref("PAGE", safeName(p.getTitle())));
            remaining.remove(id);
        }
    }

    private void addFolders(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        for (Folder f : folderRepository.findAllById(new ArrayList<>(remaining))) {
            if (f == null || f.getId() == null) continue;
            UUID id = f.getId();
            if (!remaining.contains(id)) continue;
            out.putIfAbsent(id, ref("FOLDER", safeName(f.getName())));
            remaining.remove(id);
        }
    }

    private void addForms(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        for (Form f : formRepository.findAllById(new ArrayList<>(remaining))) {
            if (f == null || f.getId() == null) continue;
            UUID id = f.getId();
            if (!remaining.contains(id)) continue;
            out.putIfAbsent(id, ref("FORM", safeName(f.getName())));
            remaining.remove(id);
        }
    }

    private void addFlows(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        for (Flow f : flowRepository.findAllById(new ArrayList<>(remaining))) {
            if (f == null || f.getId() == null) continue;
            UUID id = f.getId();
            if (!remaining.contains(id)) continue;
            out.putIfAbsent(id, ref("FLOW", safeName(f.getName())));
            remaining.remove(id);
        }
    }

    private void addComments(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        for (Comment c : commentRepository.findAllById(new ArrayList<>(remaining))) {
            if (c == null || c.getId() == null) continue;
            UUID id = c.getId();
            if (!remaining.contains(id)) continue;
            // Comments have no name, so a whitespace-collapsed snippet of the text stands in for
            // it.
            String snippet = snippet(c.getText());
            out.putIfAbsent(id, ref("COMMENT", snippet));
            remaining.remove(id);
        }
    }

    private void addAttachments(Map<UUID, ResolvedRef> out, Set<UUID> remaining) {
        if (remaining.isEmpty()) return;
        for (Attachment a : attachmentRepository.findAllById(new ArrayList<>(remaining))) {
            if (a == null || a.getId() == null) continue;
            UUID id = a.getId();
            if (!remaining.contains(id)) continue;
            String name = safeName(a.getOriginalFileName());
            // Falls back to the stored file name when the original name is null or only
            // whitespace.
            if (name == null || name.isBlank()) name = safeName(a.getFileName());
            out.putIfAbsent(id, ref("ATTACHMENT", name));
            remaining.remove(id);
        }
    }

    private static String safeType(String type) {
        // For example, " page " becomes "PAGE"; Locale.ROOT keeps the upper-casing the same
        // whatever the default locale is.
        if (type == null || type.isBlank()) return "ITEM";
        return type.trim().toUpperCase(Locale.ROOT);
    }

    private static String safeName(String name) {
        if (name == null) return null;
        String n = name.trim();
        // Whitespace-only names become null, so ref leaves out the name part of the label.
        return n.isBlank() ? null : n;
    }

    private static String snippet(String text) {
        if (text == null) return null;
        // Runs of spaces, tabs and newlines become single spaces before the length check.
        String t = text.replaceAll("\\s+", " ").trim();
        if (t.isBlank()) return null;
        int max = 60;
        // Longer text keeps its first 59 characters plus an ellipsis, so a 75-character comment
        // becomes 60 characters.
        return t.length() <= max ? t : t.substring(0, max - 1) + "…";
    }

    private static ResolvedRef ref(String typeRaw, String name) {
        // The type is normalized again, so lower-case or padded codes from hierarchy items still
        // match kindLabel.
        String type = safeType(typeRaw);
        String label = kindLabel(type);
        String shortRef = type;
        // For example, ref("FOLDER", "Docs") gives shortRef "FOLDER" and kind "Folder · Docs";
        // with a null name the kind is just "Folder".
        String kind = (name != null && !name.isBlank()) ? (label + " · " + name) : label;
        return new ResolvedRef(name, shortRef, kind);
    }

    private static String kindLabel(String type) {
        // TASK and PROJECTTASK share the label Task, ATTACHMENT is shown as File, and any other
        // code falls back to Item.
        return switch (type) {
            case "WORKSPACE" -> "Workspace";
            case "PROJECT" -> "Project";
            case "PAGE" -> "Page";
            case "TASK", "PROJECTTASK" -> "Task";
            case "FORM" -> "Form";
            case "FLOW" -> "Flow";
            case "FOLDER" -> "Folder";
            case "COMMENT" -> "Comment";
            case "ATTACHMENT" -> "File";
            default -> "Item";
        };
    }

    /**
     * name may be null when nothing usable was found; shortRef is the upper-case type code; kind
     * is the display label.
     */
    public record ResolvedRef(String name, String shortRef, String kind) {}
}
