package com.eldanix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.auth.desktop.AppleAccountRevocationService;
import com.eldanix.config.ExternalConfig;
import com.eldanix.config.ProfileChecker;
import com.eldanix.controller.RunMode;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.Invitation;
import com.eldanix.model.LastSeenVisibility;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.model.UserWorkspaceMembership;
import com.eldanix.model.Workspace;
import com.eldanix.payload.ProfilePicture;
import com.eldanix.payload.response.MinimalWorkspaceResponse;
import com.eldanix.payload.response.UserResponse;
import com.eldanix.profile.ProfileEventService;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.InvitationRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.repository.WorkspaceRepository;
import com.eldanix.security.CookieUtil;
import com.eldanix.security.JwtTokenProvider;
import com.eldanix.username.UsernameDiscoverability;
import com.eldanix.username.UsernameService;
import com.eldanix.util.UserAvatarUrl;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class UserService {

    // ─── Логгер ──────────────────────────────────────────────────────────────
    // Для записи сообщений (ошибок, информации) в лог сервера.
    private static final Logger LOG = LoggerFactory.getLogger(UserService.class);

    // ─── Зависимости ─────────────────────────────────────────────────────────
    // Все компоненты, которые нужны этому классу для работы
    private final InvitationRepository invitationRepository;       // Для поиска приглашений
    private final UserRepository userRepository;                    // Для работы с данными пользователей в БД
    private final UserWorkspaceMembershipRepository userWorkspaceMembershipRepository; // Для работы с членством в рабочих пространствах
    private final WorkspaceItemService workspaceItemService;        // Для работы с рабочими пространствами
    private final EntityManager entityManager;                      // Для управления сущностями (сохранение, удаление)
    private final PasswordEncoder passwordEncoder;                  // Для безопасной работы с паролями
    private final JwtTokenProvider tokenProvider;                   // Для создания JWT токенов
    private final ProfileChecker profileChecker;                    // Для проверки режима работы приложения
    private final ExternalConfig externalConfig;                    // Для доступа к настройкам конфигурации
    private final DeviceIdResolver deviceIdResolver;
    private final WorkspaceRepository workspaceRepository;
    private final WorkspaceQuotaService workspaceQuotaService;

    /**
     * These four beans are optional. Every use is null-checked, and an absent bean just skips its
     * feature.
     */
    @Autowired(required = false)
    private UsernameService usernameService;

    @Autowired(required = false)
    private ProfileEventService profileEventService;

    @Autowired(required = false)
    private LastSeenService lastSeenService;

    @Autowired(required = false)
    private AppleAccountRevocationService appleAccountRevocationService;

    // ─── КОНСТРУКТОР ─────────────────────────────────────────────────────────

    public UserService(
            UserRepository userRepository,
            WorkspaceItemService workspaceItemService,
            EntityManager entityManager,
            PasswordEncoder passwordEncoder,
            JwtTokenProvider tokenProvider,
            ProfileChecker profileChecker,
            ExternalConfig externalConfig,
            InvitationRepository invitationRepository,
            UserWorkspaceMembershipRepository userWorkspaceMembershipRepository,
            DeviceIdResolver deviceIdResolver,
            WorkspaceRepository workspaceRepository,
            WorkspaceQuotaService workspaceQuotaService
    ) {
        this.userRepository = userRepository;
        this.workspaceItemService = workspaceItemService;
        this.entityManager = entityManager;
        this.passwordEncoder = passwordEncoder;
        this.tokenProvider = tokenProvider;
        this.profileChecker = profileChecker;
        this.externalConfig = externalConfig;
        this.invitationRepository = invitationRepository;
        this.userWorkspaceMembershipRepository = userWorkspaceMembershipRepository;
        this.deviceIdResolver = deviceIdResolver;
        this.workspaceRepository = workspaceRepository;
        this.workspaceQuotaService = workspaceQuotaService;
    }

    // Убирает пробелы и переводит email в нижний регистр (Locale.ROOT); null остаётся null.
    private String normEmail(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Имя пользователя: строчные буквы, цифры, точки / дефисы / подчёркивания.
     * Возвращает нормализованное значение (trim + lower-case).
     * При невалидном формате (в том числе пустой строке) бросает {@link IllegalArgumentException} с кодом ошибки.
     */
    // Начинается и заканчивается буквой/цифрой, внутри — буквы/цифры/точки/дефисы/подчёркивания, всего 3–32 символа.
    private static final Pattern USERNAME_SHAPE = Pattern.compile("^[a-z0-9](?:[a-z0-9._-]{1,30}[a-z0-9])$");

    private String normalizeUsername(String raw) {
        // Null becomes "", which fails the pattern and throws. Case is folded before matching, so
        // "John.Doe" is stored as "john.doe", while "ab" (too short) and "ab." (ends in a dot) are
        // rejected.
        String folded = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!USERNAME_SHAPE.matcher(folded).matches()) {
            throw new IllegalArgumentException("ERR4033");
        }
        return folded;
    }
    private UUID normalizeDeviceId(UUID deviceIdCandidate) {
        return deviceIdResolver.resolve(deviceIdCandidate == null ? null : deviceIdCandidate.toString());
    }

    // Безопасное приведение значений из Map к нужным типам: значение может прийти null
    // или другого типа — не падаем с ClassCastException, а возвращаем null.
    private String asString(Object raw) {
        return raw instanceof String s ? s : null;
    }

    private Boolean asBoolean(Object raw) {
        if (raw instanceof Boolean b) return b;
        if (raw instanceof String s) {
            // "TRUE" and " false " are accepted. Any other text, or a number, gives null, and the
            // caller then leaves the field unchanged.
            String normalized = s.trim().toLowerCase(Locale.ROOT);
            if ("true".equals(normalized)) return true;
            if ("false".equals(normalized)) return false;
        }
        return null;
    }

    // ─── Основные публичные методы ────────────────────────────────────────────
    // Код, который вызывается из контроллера для работы с пользователями

    /**
     * Находит пользователя по ID или вызывает исключение
     */
    public User findUserOrThrow(UUID userId) {
        return userRepository.findById(userId)
                .orElseThrow(() -> new NoSuchElementException("User not found"));
    }

    /**
     * Получает рабочие пространства, к которым у пользователя есть доступ или приглашение.
     * Возвращает список {@link MinimalWorkspaceResponse}.
     */
    public List<MinimalWorkspaceResponse> getUserWorkspacesWithInvitations(UUID userId) {
        User user = findUserOrThrow(userId);
        String userEmail = normEmail(user.getEmail()); // Email в нижнем регистре для поиска приглашений.

        // Находит все активные рабочие пространства, где участвует пользователь
        List<UserWorkspaceMembership> memberships = userWorkspaceMembershipRepository.findByUserIdAndDeletedFalse(userId);
        // distinct is used because a user may hold several memberships in one workspace.
        List<UUID> acceptedIds = memberships.stream()
                .map(UserWorkspaceMembership::getWorkspaceId)
                .distinct()
                .toList();

        // Достаёт рабочие пространства по найденным ID
        List<Workspace> acceptedWorkspaces = workspaceItemService.findAllById(acceptedIds);
        Map<UUID, Workspace> acceptedMap = new HashMap<>();
        for (Workspace w : acceptedWorkspaces) {
            acceptedMap.put(w.getId(), w);
        }

        // Находит все активные приглашения для этого пользователя
        Date now = new Date();
        List<Invitation> invitations = invitationRepository
                .findActiveByEmailAndParentTypeCi(userEmail, ParentType.WORKSPACE)
                .stream()
                .filter(invitation -> invitation.getExpiresAt() == null || invitation.getExpiresAt().after(now))
                .toList();

        // Создаёт словарь, где ключ это ID рабочего пространства, а значение токен приглашения
        Map<UUID, String> inviteMap = new HashMap<>();
        for (Invitation inv : invitations) {
            UUID wsId = inv.getItemId();
            // A workspace the user already belongs to is listed once, as accepted with a null
            // token, even if an active invitation also exists.
            if (!acceptedMap.containsKey(wsId)) { // Проверяет, есть ли уже рабочее пространство в accepted MAP
                // If several invitations point at the same workspace, the last one wins because
                // put overwrites the earlier token.
                inviteMap.put(wsId, inv.getToken()); // и добавляет только приглашения в другие пространства
            }
        }

        // Объединяет все рабочие пространства (accepted + pending) в один список
        List<MinimalWorkspaceResponse> result = new ArrayList<>();

        // Добавляет accepted workspace со всеми полями
        Map<UUID, Integer> limitsByWorkspace = workspaceQuotaService.resolveStorageLimitGbValues(acceptedWorkspaces);
        for (Workspace w : acceptedWorkspaces) {
            // A workspace missing from the resolved limits map falls back to 0, which means
            // unlimited.
            int limitGb = limitsByWorkspace.getOrDefault(w.getId(), 0);
            // A limit of zero or less means unlimited. Limit and available are then both reported
            // as 0, so clients must read limitGb to tell this apart from a full quota.
            boolean unlimited = limitGb <= 0;
            // The cast to long must happen before multiplying. In int arithmetic, 2048 GB ×
            // 1,048,576 overflows. Example: 5 GB becomes 5 × 1024 × 1024 = 5,242,880 KB.
            long limitKb = unlimited ? 0L : (long) limitGb * 1024L * 1024L;
            // Integer division truncates, so 1,023 bytes reports 0 KB.
            long usedKb = w.getStorageUsedBytes() / 1024L;
            // Available space never goes below zero. Example: with a 1 GB limit (1,048,576 KB) and
            // 1,200,000 KB used, it reports 0.
            long availableKb = unlimited ? 0L : Math.max(0L, limitKb - usedKb);

            MinimalWorkspaceResponse dto = new MinimalWorkspaceResponse(
                    w.getId().toString(), w.getName(), w.getIcon(), null, w.getPlan() == null ? "FREE" : w.getPlan().name(),
                    limitGb,
                    limitKb,
                    usedKb,
                    availableKb
            );
            dto.setCreatedBy(w.getCreatedBy() != null ? w.getCreatedBy().toString() : null);

            // Добавляет общее количество участников
            int totalMembers = userWorkspaceMembershipRepository.findByWorkspaceIdAndDeletedFalse(w.getId()).size();
            dto.setTotalMembers(totalMembers);

            // Добавляет данные о хранилище
            String catJson = w.getStorageByCategoryJson();
            if (catJson != null && !catJson.isEmpty()) {
                dto.setStorageByCategory(parseCategoryJson(catJson));
            }

            result.add(dto);
        }

        // Добавляет pending workspace с теми же полями и токеном приглашения
        for (Map.Entry<UUID, String> e : inviteMap.entrySet()) {
            UUID wsId = e.getKey();
            String token = e.getValue();
            // Pending workspaces are loaded one at a time in HashMap order, so their order in the
            // result is not stable. A workspace that is missing or deleted is skipped, and its
            // token is not returned.
            workspaceItemService.findWorkspaceById(wsId)
                    .ifPresent(workspace -> {
                        if (!workspace.isDeleted()) {
                            int limitGb = workspaceQuotaService.resolveStorageLimitGbValue(workspace);
                            boolean unlimited = limitGb <= 0;
                            long limitKb = unlimited ? 0L : (long) limitGb * 1024L * 1024L;
                            long usedKb = workspace.getStorageUsedBytes() / 1024L;
                            long availableKb = unlimited ? 0L : Math.max(0L, limitKb - usedKb);

                            MinimalWorkspaceResponse dto = new MinimalWorkspaceResponse(
                                    workspace.getId().toString(), workspace.getName(),
                                    workspace.getIcon(), token, workspace.getPlan() == null ? "FREE" : workspace.getPlan().name(),
                                    limitGb,
                                    limitKb,
                                    usedKb,
                                    availableKb
                            );
                            dto.setCreatedBy(workspace.getCreatedBy() != null
                                    ? workspace.getCreatedBy().toString() : null);

                            int totalMembers = userWorkspaceMembershipRepository
                                    .findByWorkspaceIdAndDeletedFalse(workspace.getId()).size();
                            dto.setTotalMembers(totalMembers);

                            String catJson = workspace.getStorageByCategoryJson();
                            if (catJson != null && !catJson.isEmpty()) {
                                dto.setStorageByCategory(parseCategoryJson(catJson));
                            }

                            result.add(dto);
                        }
                    });
        }

        return result;
    }
    // Преобразует JSON строку в список объектов

    private List<MinimalWorkspaceResponse.CategoryUsage> parseCategoryJson(String catJson) {
        // A null or empty value gives an empty list. A malformed value also gives an empty list
        // after the stack trace is printed, so one bad workspace does not fail the whole listing.
        if (catJson == null || catJson.isEmpty()) return new ArrayList<>();
        try {
            ObjectMapper mapper = new ObjectMapper();
            TypeReference<List<MinimalWorkspaceResponse.CategoryUsage>> typeRef = new TypeReference<>() {
            };
            return mapper.readValue(catJson, typeRef);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Обновляет данные пользователя
     */
    public User updateUserProfile(UUID userId, Map<String, Object> updates) {
        User user = findUserOrThrow(userId);

        // Фиксируем «до», чтобы не поднимать версию профиля
        // при повторном сохранении тех же значений.
        String beforeName = user.getName();
        String beforeUsername = user.getUsername();
        String beforeNickname = user.getNickname();
        String beforeMood = user.getMood();
        String beforePicture = user.getProfilePictureUrl();
        // Visibility is not part of publicChanged. It is compared separately after saving and does
        // not bump the profile version.
        LastSeenVisibility beforeVisibility = user.getLastSeenVisibility();

        applyUserUpdates(user, updates);

        // Версию профиля поднимаем явно и ТОЛЬКО если обновили что-то публичное.
        boolean publicChanged =
                !Objects.equals(beforeName, user.getName())
                        || !Objects.equals(beforeUsername, user.getUsername())
                        || !Objects.equals(beforeNickname, user.getNickname())
                        || !Objects.equals(beforeMood, user.getMood())
                        || !Objects.equals(beforePicture, user.getProfilePictureUrl());
        if (publicChanged) {
            // name и displayName продублированы, так что держим их согласованными.
            if (!Objects.equals(beforeName, user.getName())) {
                user.setDisplayName(user.getName());
            }
            // This runs before updateUser, so anything it sets on user is saved in the same write.
            bumpProfileVersionQuietly(user);
        }

        User savedUser = entityManager.updateUser(user);
        entityManager.notifyAboutWorkspaceItemChange(savedUser.getId(), savedUser.getClass().getSimpleName(), "updated", savedUser.getName(), null, userId);
        // The visibility hook runs only after a successful save, only on a real change, and only
        // when the service is present.
        if (lastSeenService != null && !Objects.equals(beforeVisibility, savedUser.getLastSeenVisibility())) {
            lastSeenService.visibilityChanged(userId);
        }
        return savedUser;
    }

    /**
     * Помечает пользователя удаленным
     */
    public void deleteUser(UUID userId) {
        User user = findUserOrThrow(userId);

        // Отзываем вход через Apple (если сервис доступен) и обнуляем локальную привязку.
        if (user.getAppleSub() != null) {
            if (appleAccountRevocationService != null) {
                appleAccountRevocationService.revokeOnAccountDeletion(user);
            }
            // The Apple link is cleared even when no revocation service is present.
            user.setAppleSub(null);
        }

        User savedUser = entityManager.deleteUser(user);
        entityManager.notifyAboutWorkspaceItemChange(savedUser.getId(), savedUser.getClass().getSimpleName(), "deleted", savedUser.getName(), null, userId);
    }

    /**
     * Проверяет пароль пользователя
     */
    public boolean validateUserPassword(UUID userId, String password) {
        User user = findUserOrThrow(userId);
        return passwordEncoder.matches(password, user.getPassword());
    }

    /**
     * Извлекает JWT токен из заголовка Authorization или, если его нет, из cookie.
     */
    public String extractTokenFromRequest(String authToken, HttpServletRequest request) {
        // Пытается получить токен из заголовка Authorization
        String token = null;
        if (authToken != null && authToken.startsWith("Bearer ")) {
            // 7 is the length of "Bearer ". The prefix check is case-sensitive, so "bearer x"
            // falls through to the cookie. "Bearer " with nothing after it returns "" and skips
            // the cookie lookup.
            token = authToken.substring(7); // Убирает "Bearer "
        }
        // Если не получится, ищет токен в cookies
        if (token == null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // The name must match the cookie written by setAccessTokenCookie. The header takes
                // precedence, and among cookies the first match wins.
                if ("accessToken".equals(cookie.getName())) {
                    token = cookie.getValue();
                    break;
                }
            }
        }
        return token;
    }

    /**
     * Создает ответ для клиента с полной информацией о пользователе:
     * к базовому ответу добавляются видимость и время последнего визита
     * и видимость имени пользователя.
     */
    public UserResponse buildUserResponse(User user, List<MinimalWorkspaceResponse> workspaces) {
        UserResponse response = buildUserResponseCore(user, workspaces);
        response.setLastSeenVisibility(
                (user.getLastSeenVisibility() == null ? LastSeenVisibility.DEFAULT : user.getLastSeenVisibility()).name());
        // Instant.toString gives ISO-8601 in UTC.
        response.setLastSeenAt(user.getLastSeenAt() == null ? null : user.getLastSeenAt().toInstant().toString());
        response.setUsernameDiscoverability(
                (user.getUsernameDiscoverability() == null ? UsernameDiscoverability.DEFAULT
                        : user.getUsernameDiscoverability()).name());
        return response;
    }

    /**
     * Базовый ответ с данными пользователя, режимом работы и планом.
     */
    private UserResponse buildUserResponseCore(User user, List<MinimalWorkspaceResponse> workspaces) {
        // Desktop is checked first. SaaS is only distinguished within server mode, and neither
        // profile gives UNKNOWN.
        RunMode mode = profileChecker.isDesktop() ? RunMode.DESKTOP : profileChecker.isServer() ? (externalConfig.isSaas() ? RunMode.SAAS : RunMode.SERVER) : RunMode.UNKNOWN;
        String connected = externalConfig.getMode();
        // Пароль считается заданным, только если он не null и не пустой.
        boolean passwordSet = user.getPassword() != null && !user.getPassword().isBlank();
        return new UserResponse(
                user.getName(),
                user.getEmail(),
                new ProfilePicture(profilePictureUrl(user)),
                workspaces,
                passwordSet,
                Optional.ofNullable(user.getCreatedAt())
                        .map(date -> date.toInstant()
                                .atZone(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ISO_INSTANT))
                        .orElse("Unknown"),
                user.getId().toString(),
                user.getActiveWorkspaceId(),
                resolveUserPlan(user, workspaces),
                Optional.ofNullable(user.getLang()).orElse("en"),
                user.isDarkMode(),
                user.getMetaData(),
                user.getNickname(),
                user.getMood(),
                user.getTimeZone(),
                user.isTwoFactorEnabled(),
                mode,
                connected,
                user.getUsername()
        );
    }

    private String profilePictureUrl(User user) {
        return UserAvatarUrl.of(user);
    }

    /**
     * Пытается определить план пользователя из активного рабочего пространства
     */
    private String resolveUserPlan(User user, List<MinimalWorkspaceResponse> workspaces) {
        // DTO списка рабочих пространств
        if (workspaces != null && !workspaces.isEmpty()) {
            // Сначала ищем план активного рабочего пространства, иначе берём первое.
            String activeWsId = user.getActiveWorkspaceId();
            if (activeWsId != null && !activeWsId.isBlank()) {
                for (MinimalWorkspaceResponse ws : workspaces) {
                    if (activeWsId.equals(ws.getWorkspaceId())) {
                        return ws.getPlan() != null ? ws.getPlan() : "FREE";
                    }
                }
            }
            String plan = workspaces.get(0).getPlan();
            if (plan != null) return plan;
        }

        // План активного рабочего пространства из БД
        String activeWsId = user.getActiveWorkspaceId();
        if (activeWsId != null && !activeWsId.isBlank()) {
            // An activeWorkspaceId that is not a UUID makes UUID.fromString throw, and the plan
            // falls back to "FREE".
            try {
                return workspaceRepository.findById(UUID.fromString(activeWsId))
                        .map(w -> w.getPlan() != null ? w.getPlan().name() : "FREE")
                        .orElse("FREE");
            } catch (Exception e) {
                return "FREE";
            }
        }

        // По умолчанию
        return "FREE";
    }

    /**
     * Генерирует JWT токен и устанавливает его в куки.
     */
    public void setAccessTokenCookie(User user, HttpServletResponse response) {
        String jwt = tokenProvider.generateTokenFromUserId(user.getId());

        // На десктопе кука без домена (host-only), иначе домен берётся для текущего запроса.
        String domain = profileChecker.isDesktop() ? null : CookieUtil.domainForCurrentRequest(externalConfig.getLayersDomain());
        boolean secure = externalConfig.isSslEnabled();

        // JWT-токен с дополнительными параметрами безопасности
        CookieUtil.setCookie(response, "accessToken", jwt, domain, "/", 24 * 60 * 60, true, secure, "Lax");
    }

    // ─── Вспомогательные методы ───────────────────────────────────────────────

    /**
     * Применяет обновления к пользователю
     */
    private void applyUserUpdates(User user, Map<String, Object> updates) {
        // A null or empty map changes nothing. A missing key leaves its field untouched, and a
        // value of the wrong type is mostly ignored.
        if (updates == null || updates.isEmpty()) return;

        if (updates.containsKey("isDarkMode")) {
            Boolean darkMode = asBoolean(updates.get("isDarkMode"));
            if (darkMode != null) {
                user.setDarkMode(darkMode);
            }
        }

        if (updates.containsKey("name")) {
            String name = asString(updates.get("name"));
            // A blank name is ignored; it never clears the name.
            if (name != null && !name.trim().isEmpty()) user.setName(name.trim());
        }

        if (updates.containsKey("metaData")) {
            String metaData = asString(updates.get("metaData"));
            if (metaData != null) user.setMetaData(metaData);
        }

        if (updates.containsKey("email")) {
            String emailRaw = asString(updates.get("email"));
            String email = normEmail(emailRaw);
            // Email здесь менять нельзя: попытка задать другой адрес — ошибка.
            if (email != null && !email.isBlank() && !email.equalsIgnoreCase(user.getEmail())) {
                throw new EmailImmutableException();
            }
        }

        if (updates.containsKey("activeWorkspaceId")) {
            String activeWsId = asString(updates.get("activeWorkspaceId"));
            // The value is only trimmed, not checked as a UUID. resolveUserPlan copes with text
            // that is not a UUID.
            if (activeWsId != null && !activeWsId.trim().isEmpty()) user.setActiveWorkspaceId(activeWsId.trim());
        }

        if (updates.containsKey("profilePicture")) {
            Object pp = updates.get("profilePicture");
            // A non-map value or a null url is ignored. The current URL is passed to storable
            // along with the new one.
            if (pp instanceof Map) {
                Map<?, ?> profilePicture = (Map<?, ?>) pp;
                if (profilePicture.containsKey("url")) {
                    String profilePictureUrl = asString(profilePicture.get("url"));
                    if (profilePictureUrl != null) {
                        user.setProfilePictureUrl(UserAvatarUrl.storable(profilePictureUrl, user.getProfilePictureUrl()));
                    }
                }
            }
        }

        if (updates.containsKey("lang")) {
            String lang = asString(updates.get("lang"));
            // A lang outside 2–5 characters is ignored, not cleared, unlike timeZone below.
            if (lang != null && lang.length() >= 2 && lang.length() <= 5) user.setLang(lang);
        }

        if (updates.containsKey("timeZone")) {
            String rawTimeZone = asString(updates.get("timeZone"));
            String timeZone = rawTimeZone == null ? null : rawTimeZone.trim();
            // Слишком короткое или пустое значение сбрасывает часовой пояс.
            if (timeZone != null && timeZone.length() >= 2) {
                user.setTimeZone(timeZone);
            } else {
                user.setTimeZone(null);
            }
        }

        // Страна — двухбуквенный код в верхнем регистре, иначе null.
        if (updates.containsKey("country")) {
            String value = asString(updates.get("country"));
            value = value == null ? null : value.trim().toUpperCase(Locale.ROOT);
            // Example: " de " becomes "DE", while "DEU" clears the country.
            user.setCountry(value != null && value.matches("[A-Z]{2}") ? value : null);
        }
        // Регион — не длиннее 64 символов, пустое значение сбрасывает его.
        if (updates.containsKey("region")) {
            String value = asString(updates.get("region"));
            value = value == null ? null : value.trim();
            // A longer region is truncated to 64 characters rather than rejected.
            user.setRegion(value == null || value.isBlank() ? null
                    : value.substring(0, Math.min(64, value.length())));
        }

        // Никнейм уникален без учёта регистра. Меняем только при реальном изменении.
        if (updates.containsKey("nickname")) {
            String newNickname = asString(updates.get("nickname"));
            if (newNickname != null && !newNickname.trim().isEmpty()) {
                newNickname = newNickname.trim();
                // The comparison is case-sensitive, so a case-only change still queries. That
                // query finds the user's own record and is allowed.
                if (!newNickname.equals(user.getNickname())) {
                    Optional<User> userWithSameNickname = userRepository.findByNicknameIgnoreCase(newNickname);
                    if (userWithSameNickname.isPresent() && !userWithSameNickname.get().getId().equals(user.getId())) {
                        throw new IllegalArgumentException("ERR4031"); // никнейм занят другим пользователем
                    }
                    user.setNickname(newNickname);
                }
            }
        }

        // Видимость "последнего визита"; некорректное значение разбирает LastSeenVisibility.parse.
        if (updates.containsKey("lastSeenVisibility")) {
            user.setLastSeenVisibility(LastSeenVisibility.parse(asString(updates.get("lastSeenVisibility"))));
        }

        // Настроение: короткий статус пользователя.
        if (updates.containsKey("mood")) {
            String raw = asString(updates.get("mood"));
            String mood = raw == null ? null : raw.trim();
            // Пустое значение сбрасывает настроение.
            if (mood != null && mood.isEmpty()) mood = null;
            // Не длиннее 32 символов.
            if (mood != null && mood.length() > 32) throw new IllegalArgumentException("MOOD_TOO_LONG");
            user.setMood(mood);
        }

        // Имя пользователя: через UsernameService, если он есть; иначе проверяем формат
        // и уникальность здесь. Пустое значение сбрасывает имя.
        if (updates.containsKey("username")) {
            String raw = asString(updates.get("username"));
            // When the service is present, it handles every value, including null and blank.
            if (usernameService != null) {
                usernameService.applyTo(user, raw);
            } else if (raw != null && !raw.trim().isEmpty()) {
                String normalized = normalizeUsername(raw);
                if (!normalized.equalsIgnoreCase(user.getUsername())) {
                    Optional<User> taken = userRepository.findOneByUsernameIgnoreCase(normalized);
                    if (taken.isPresent() && !taken.get().getId().equals(user.getId())) {
                        throw new IllegalArgumentException("ERR4032"); // имя занято другим пользователем
                    }
                }
                // The normalized form is stored even when only case differed, with no lookup in
                // that case.
                user.setUsername(normalized);
            } else {
                // A null, blank or non-string value clears the username.
                user.setUsername(null);
            }
        }

        if (updates.containsKey("usernameDiscoverability")) {
            user.setUsernameDiscoverability(
                    UsernameDiscoverability.parse(asString(updates.get("usernameDiscoverability"))));
        }

        if (updates.containsKey("deviceId")) {
            Object v = updates.get("deviceId");
            if (v != null) {
                try {
                    String rawText = asString(v);
                    if (rawText != null && !rawText.isBlank()) {
                        // Only UUID text is accepted. A blank value is ignored, not cleared. A bad
                        // format, or an exception from the resolver, is swallowed and keeps the
                        // old device.
                        UUID raw = UUID.fromString(rawText.trim());
                        user.setDeviceId(normalizeDeviceId(raw));
                    }
                } catch (Exception ignore) { /* некорректный deviceId игнорируем */ }
            }
        }
    }

    /**
     * Сохраняет изменения пользователя в репозиторий.
     */
    public void saveUser(User user) {
        entityManager.updateUser(user);
    }

    public Optional<User> findUserByConfirmationUuid(String uuid) {
        return userRepository.findUserByConfirmationUuid(uuid);
    }

    public User findByEmailOrThrow(String email) {
        // The email is trimmed and lowercased before lookup.
        return userRepository.findByEmailIgnoreCase(normEmail(email))
                .orElseThrow(() -> new NoSuchElementException("User not found"));
    }

    public Optional<User> findUserByEmailIgnoreCase(String email) {
        return userRepository.findByEmailIgnoreCase(normEmail(email));
    }

    public Optional<User> findUserByResetUuid(String uuid) {
        return userRepository.findUserByResetUuid(uuid);
    }

    public void setNewPassword(User user, String newPassword) {
        // Only the encoded value is stored, and validateUserPassword matches against it.
        user.setPassword(passwordEncoder.encode(newPassword));
        entityManager.updateUser(user);
    }

    public User findByNicknameOrThrow(String nickname) {
        // The nickname is not trimmed here, unlike in applyUserUpdates.
        return userRepository.findByNicknameIgnoreCase(nickname)
                .orElseThrow(() -> new NoSuchElementException("User not found by nickname: " + nickname));
    }

    /**
     * Загружает пользователей по списку ID без повторов, сохраняя порядок и не больше 50;
     * удалённых/отключённых пользователей не включаем.
     */
    public List<User> findUsersByIdsSafe(List<UUID> userIds) {
        if (userIds == null || userIds.isEmpty()) return Collections.emptyList();

        LinkedHashSet<UUID> uniq = new LinkedHashSet<>();
        // Null ids are dropped, and duplicates keep their first position.
        for (UUID id : userIds) if (id != null) uniq.add(id);
        if (uniq.isEmpty()) return Collections.emptyList();

        // Only the first 50 distinct ids are looked up; the rest are dropped without notice.
        // Example: 120 ids with 80 distinct gives a lookup of the first 50.
        final int HARD_LIMIT = 50; // защита от запросов огромных размеров
        List<UUID> limited = new ArrayList<>(Math.min(uniq.size(), HARD_LIMIT));
        int i = 0;
        for (UUID id : uniq) {
            limited.add(id);
            if (++i >= HARD_LIMIT) break;
        }

        List<User> loaded = userRepository.findAllById(limited);
        if (loaded == null || loaded.isEmpty()) return Collections.emptyList();

        Map<UUID, User> byId = new HashMap<>();
        for (User u : loaded) {
            if (u == null) continue;
            if (u.isDeletedOrAccessDisabled()) continue;
            byId.put(u.getId(), u);
        }

        List<User> out = new ArrayList<>();
        // The output follows the input order, not repository order. Ids that are missing, deleted
        // or disabled are simply absent.
        for (UUID id : limited) {
            User u = byId.get(id);
            if (u != null) out.add(u);
        }
        return out;
    }

    /**
     * Поднимает версию профиля пользователя.
     *
     * <p>Вызываем после того, как ПУБЛИЧНАЯ часть профиля действительно
     * изменилась. При сбое глотаем исключение и пишем предупреждение в лог,
     * чтобы не ронять сохранение профиля.</p>
     */
    private void bumpProfileVersionQuietly(User user) {
        // A missing service or a RuntimeException never blocks the profile save; a failure is only
        // logged.
        if (profileEventService == null) return;
        try {
            profileEventService.bump(user, "identity", Map.of("source", "legacy"));
        } catch (RuntimeException e) {
            LOG.warn("[profile] версия профиля не поднята из legacy-ручки: {}", e.toString());
        }
    }
}
