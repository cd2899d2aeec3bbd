/*
 * Answers which type a hierarchy item has, reading a type string from the hierarchy repository and
 * caching the result per item id in the "parentType" cache. rememberType lets callers write a
 * known type into that cache directly, and the two evict methods drop one entry or all of them.
 * The methods have empty or trivial bodies because Spring's cache annotations do the work, which
 * only happens when they are called through the Spring bean, not from inside this class.
 */
package com.eldanix.service;

import com.eldanix.model.ParentType;
import com.eldanix.repository.FlowRepository;
import com.eldanix.repository.FolderRepository;
import com.eldanix.repository.FormRepository;
import com.eldanix.repository.HierarchyRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.SprintRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.WorkspaceRepository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class ParentTypeCacheService {

  /**
   * Source of the stored type string for an item id.
   */
  private final HierarchyRepository hierarchyRepository;
  private final WorkspaceRepository workspaceRepository;
  private final PageRepository pageRepository;
  private final ProjectRepository projectRepository;
  private final SprintRepository sprintRepository;
  private final TaskRepository taskRepository;
  private final FolderRepository folderRepository;
  private final FormRepository formRepository;
  private final FlowRepository flowRepository;

  public ParentTypeCacheService(HierarchyRepository hierarchyRepository, WorkspaceRepository workspaceRepository, PageRepository pageRepository, ProjectRepository projectRepository, SprintRepository sprintRepository, TaskRepository taskRepository, FolderRepository folderRepository, FormRepository formRepository, FlowRepository flowRepository) {
    this.hierarchyRepository = hierarchyRepository;
    this.workspaceRepository = workspaceRepository;
    this.pageRepository = pageRepository;
    this.projectRepository = projectRepository;
    this.sprintRepository = sprintRepository;
    this.taskRepository = taskRepository;
    this.folderRepository = folderRepository;
    this.formRepository = formRepository;
    this.flowRepository = flowRepository;
  }

  /**
   * Type strings are trimmed and upper-cased before lookup; null, blank or unknown values all
   * become NONE instead of throwing.
   */
  private ParentType toParentTypeOrNone(String type) {
    if (type == null || type.isBlank()) return ParentType.NONE;
    try {
      return ParentType.valueOf(type.trim().toUpperCase(java.util.Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      return ParentType.NONE;
    }
  }

  /**
   * Results are cached even when they are NONE, so an id looked up before its item exists keeps
   * NONE until it is evicted or overwritten by rememberType.
   */
  @Cacheable(cacheNames = "parentType", key = "#itemId")
  public ParentType detectParentType(UUID itemId) {
    if (itemId == null) return ParentType.NONE;
    Optional<String> typeOpt = hierarchyRepository.findTypeById(itemId);
    if (typeOpt.isPresent()) {
      return toParentTypeOrNone(typeOpt.get());
    }
    return ParentType.NONE;
  }

  /**
   * Always stores the given type under the item id and returns it unchanged, replacing any earlier
   * lookup result.
   */
  @CachePut(cacheNames = "parentType", key = "#itemId")
  public ParentType rememberType(UUID itemId, ParentType type) {
    return type;
  }

  /**
   * beforeInvocation makes the eviction happen before the empty body runs.
   */
  @CacheEvict(cacheNames = "parentType", key = "#id", beforeInvocation = true)
  public void evictParentTypeCacheFor(UUID id) {
    // no-op
  }

  @CacheEvict(cacheNames = "parentType", allEntries = true, beforeInvocation = true)
  public void evictAllParentTypeCache() {
    // no-op
  }
}
