/*
 * Exposes HTTP endpoints under /api/admin/platform-admins to list, add and remove platform
 * administrators. Each call first asks AdminAuthController.me about the caller and hands back any
 * non-2xx response unchanged. Adding validates the address and password. It then either registers
 * a new confirmed account through SignService or resets the password of the single existing
 * account with that address. Only after that does it write the address into the PlatformAdmins
 * list, and the response reports whether an account was created and its id.
 */
package com.eldanix.config;

import com.eldanix.model.User;
import com.eldanix.payload.request.RegisterRequest;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.SignService;
import com.eldanix.service.UserService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Управление списком платформенных администраторов ({@link PlatformAdmins}). Каждый метод
 *  сначала проверяет доступ через {@link AdminAuthController#me} и при отказе возвращает его ответ.
 */
@RestController
@Profile({"server", "desktop"})
@RequestMapping("/api/admin/platform-admins")
public class PlatformAdminController {

    /** Грубая проверка формы адреса. */
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /** Только печатные символы без пробелов; минимальная длина проверяется отдельно ({@link #MIN_PASSWORD}). */
    private static final Pattern PASSWORD = Pattern.compile("^[\\p{Graph}]{6,64}$");
    // Together with PASSWORD this gives an accepted length of 12 to 64. In Java, \p{Graph} is
    // ASCII-only by default, so non-ASCII letters, spaces and control characters are rejected.
    static final int MIN_PASSWORD = 12;

    private final AdminAuthController adminAuth;
    private final PlatformAdmins admins;
    private final UserRepository users;
    private final UserService userService;
    private final SignService signService;

    public PlatformAdminController(AdminAuthController adminAuth, PlatformAdmins admins,
                                   UserRepository users, UserService userService, SignService signService) {
        this.adminAuth = adminAuth;
        this.admins = admins;
        this.users = users;
        this.userService = userService;
        this.signService = signService;
    }

    @GetMapping
    public ResponseEntity<?> list(HttpServletRequest request) {
        // me serves as the access check here: when its status is 2xx its body is ignored and the
        // real work proceeds.
        ResponseEntity<?> forbidden = adminAuth.me(request);
        if (!forbidden.getStatusCode().is2xxSuccessful()) {
            return forbidden;
        }
        return ResponseEntity.ok(Map.of("admins", admins.emails()));
    }

    @PostMapping
    public ResponseEntity<?> create(@RequestBody Map<String, String> body, HttpServletRequest request)
            throws Exception {
        ResponseEntity<?> forbidden = adminAuth.me(request);
        if (!forbidden.getStatusCode().is2xxSuccessful()) {
            return forbidden;
        }
        // A missing body or email normalizes to an empty string. That string fails the pattern
        // below and yields EMAIL_INVALID rather than a null pointer.
        String email = PlatformAdmins.normalize(body == null ? null : body.get("email"));
        String password = body == null ? null : body.get("password");
        String name = body == null ? null : body.get("name");

        // The length cap is checked after the shape, so an address over 60 characters gets the
        // same EMAIL_INVALID code.
        if (!EMAIL.matcher(email).matches() || email.length() > 60) {
            return bad("EMAIL_INVALID", "почта администратора указана неверно");
        }
        if (password == null || password.length() < MIN_PASSWORD || !PASSWORD.matcher(password).matches()) {
            return bad("PASSWORD_WEAK", "пароль короче " + MIN_PASSWORD + " символов или с пробелами");
        }

        boolean created;
        User user;
        // The lookup ignores case, which matches the lowercase form that normalize produced and
        // that the list stores.
        List<User> found = users.findAllByEmailIgnoreCaseOrdered(email);
        if (found.size() > 1) {
            // Несколько учёток с одним адресом: какую из них назначить, отсюда не решить.
            return conflict("EMAIL_AMBIGUOUS", "с этой почтой несколько учёток");
        }
        if (found.isEmpty()) {
            RegisterRequest account = new RegisterRequest();
            account.setEmail(email);
            account.setName(name == null || name.isBlank() ? "Администратор" : name.trim());
            account.setPassword(password);
            account.setLang("ru");
            // saveUser below persists the confirmed flag and the cleared confirmation id, both set
            // after registration returns.
            user = signService.registerByOperator(account, request).user();
            // Учётку, заведённую оператором, сразу помечаем подтверждённой, без письма.
            user.setConfirmed(true);
            user.setConfirmationUuid(null);
            userService.saveUser(user);
            created = true;
        } else {
            // Существующей учётке задаём пароль, названный оператором.
            user = found.get(0);
            // The directory and closed checks run before anything is changed, so a 409 here leaves
            // both the account and the admin list untouched.
            if (user.getDirectorySource() != null && !user.getDirectorySource().isBlank()) {
                // Права администратора каталожной учётке даёт группа каталога, а не этот список.
                return conflict("DIRECTORY_ACCOUNT",
                        "учётка из каталога: права администратора ей даёт группа DIRECTORY_LDAP_ADMIN_GROUP");
            }
            if (user.isDeleted() || user.isAccessDisabled()) {
                return conflict("ACCOUNT_CLOSED", "учётка удалена или закрыта");
            }
            // Пароль задаём заново, имя не трогаем.
            userService.setNewPassword(user, password);
            if (!user.isConfirmed()) {
                user.setConfirmed(true);
                user.setConfirmationUuid(null);
                userService.saveUser(user);
            }
            created = false;
        }
        // The list is updated in both branches. add keeps one entry per address, so adding an
        // existing admin again leaves the list as it was.
        admins.add(email);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("email", email);
        result.put("created", created);
        result.put("userId", user.getId().toString());
        return ResponseEntity.ok(result);
    }

    @DeleteMapping("/{email}")
    public ResponseEntity<?> remove(@PathVariable String email, HttpServletRequest request) {
        ResponseEntity<?> forbidden = adminAuth.me(request);
        if (!forbidden.getStatusCode().is2xxSuccessful()) {
            return forbidden;
        }
        // remove normalizes its argument itself, and the echoed email is normalized the same way.
        // removed is false when the address was not listed, and the status is 200 either way.
        return ResponseEntity.ok(Map.of(
                "email", PlatformAdmins.normalize(email),
                "removed", admins.remove(email)));
    }

    // Both error helpers return a body with a machine code and a human message. This one uses 400
    // for input the caller can correct.
    private static ResponseEntity<?> bad(String code, String message) {
        return ResponseEntity.badRequest().body(Map.of("error", code, "message", message));
    }

    /** 409: запрос корректен, но состояние учёток ему препятствует. */
    private static ResponseEntity<?> conflict(String code, String message) {
        return ResponseEntity.status(409).body(Map.of("error", code, "message", message));
    }
}
