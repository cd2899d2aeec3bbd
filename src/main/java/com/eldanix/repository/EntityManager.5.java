package com.eldanix.repository;

import com.eldanix.ai.assistant.AssistantChatRepository;
import com.eldanix.model.ParentType;
import com.eldanix.model.WorkspaceItem;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EntityManager {

    // Repositórios core obrigatórios para WorkspaceItems
    @Autowired private WorkspaceRepository workspaceRepository;
    @Autowired private PageRepository pageRepository;
    @Autowired private ProjectRepository projectRepository;
    @Autowired private SprintRepository sprintRepository;
    @Autowired private MilestoneRepository milestoneRepository;
    @Autowired private TaskRepository taskRepository;
    @Autowired private FolderRepository folderRepository;
    @Autowired private FormRepository formRepository;
    @Autowired private FlowRepository flowRepository;
    @Autowired private AssistantChatRepository assistantChatRepository;

    @Autowired private UserRepository userRepository;
    @Autowired private PermissionRepository permissionRepository;
    @Autowired private GroupRepository groupRepository;
    @Autowired private RoleRepository roleRepository;

    @Autowired private FavoriteRepository favoriteRepository;
    @Autowired private CommentRepository commentRepository;
    @Autowired private AttachmentRepository attachmentRepository;

    @Autowired private ItemStatusRepository itemStatusRepository;
    @Autowired private TaskTypeRepository taskTypeRepository;
    @Autowired private TagRepository tagRepository;
    @Autowired private PriorityRepository priorityRepository;
    @Autowired private ProjectStatusRepository projectStatusRepository;
    @Autowired private SprintStatusRepository sprintStatusRepository;
    @Autowired private CustomFieldRepository customFieldRepository;
    @Autowired private FieldOptionRepository fieldOptionRepository;
    @Autowired private TaskAttributeValueRepository taskAttributeValueRepository;
    @Autowired private TaskLinkRepository taskLinkRepository;

    /**
     * Método auxiliar para buscar WorkspaceItems em seus repositórios específicos usando ParentType.
     */
    @SuppressWarnings("unchecked")
    private <T extends WorkspaceItem> Optional<T> loadWorkspaceItemById(UUID id, ParentType parentType) {
        // The casts are unchecked, so the caller must choose a T that matches parentType. A
        // mismatch is not caught here and only fails with ClassCastException where the caller uses
        // the value. A null parentType throws NullPointerException.
        return switch (parentType) {
            case WORKSPACE   -> (Optional<T>) workspaceRepository.findById(id);
            // This is the only branch that calls findExistingById instead of findById. Its result
            // is cast through raw Optional because its declared type cannot be cast straight to
            // Optional<T>.
            case PAGE        -> (Optional<T>) (Optional) pageRepository.findExistingById(id);
            case PROJECT     -> (Optional<T>) projectRepository.findById(id);
            case SPRINT      -> (Optional<T>) sprintRepository.findById(id);
            case MILESTONE   -> (Optional<T>) milestoneRepository.findById(id);
            case PROJECTTASK -> (Optional<T>) taskRepository.findById(id);
            case FORM        -> (Optional<T>) formRepository.findById(id);
            case FOLDER      -> (Optional<T>) folderRepository.findById(id);
            case FLOW        -> (Optional<T>) flowRepository.findById(id);
            case ASSISTANTCHAT     -> (Optional<T>) assistantChatRepository.findById(id);
            // Any ParentType without a branch returns empty, which looks the same as an id that
            // does not exist.
            default -> {
                // Fallback
                yield Optional.empty();
            }
        };
    }

    /**
     * Método auxiliar para buscar Entidades de Domínio em seus repositórios específicos.
     */
    public Object findNonWorkspaceEntityById(String entityType, UUID entityId) {
        // Locale.ROOT keeps the case mapping independent of the default locale. Under a Turkish
        // locale, "priority" would otherwise become "PRİORİTY" and match no case. A null
        // entityType throws NullPointerException.
        return switch (entityType.toUpperCase(Locale.ROOT)) {
            // Each branch turns an empty result into null, so this method never returns an
            // Optional.
            case "USER" -> userRepository.findById(entityId).orElse(null);
            case "GROUP" -> groupRepository.findById(entityId).orElse(null);
            case "ROLE" -> roleRepository.findById(entityId).orElse(null);
            case "PERMISSION" -> permissionRepository.findById(entityId).orElse(null);

            case "FAVORITE" -> favoriteRepository.findById(entityId).orElse(null);
            case "COMMENT" -> commentRepository.findById(entityId).orElse(null);
            case "ATTACHMENT" -> attachmentRepository.findById(entityId).orElse(null);

            case "ITEMSTATUS" -> itemStatusRepository.findById(entityId).orElse(null);
            case "TASKTYPE" -> taskTypeRepository.findById(entityId).orElse(null);
            case "TAG" -> tagRepository.findById(entityId).orElse(null);
            case "PRIORITY" -> priorityRepository.findById(entityId).orElse(null);
            case "PROJECTSTATUS" -> projectStatusRepository.findById(entityId).orElse(null);
            case "SPRINTSTATUS" -> sprintStatusRepository.findById(entityId).orElse(null);
            case "CUSTOMFIELD" -> customFieldRepository.findById(entityId).orElse(null);
            case "FIELDOPTION" -> fieldOptionRepository.findById(entityId).orElse(null);
            case "TASKATTRIBUTEVALUE" -> taskAttributeValueRepository.findById(entityId).orElse(null);
            case "TASKLINK" -> taskLinkRepository.findById(entityId).orElse(null);
            // An unknown entityType returns null, the same as a missing id, so callers cannot tell
            // the two apart.
            default -> null;
        };
    }

}
