package com.eldanix.config;

import com.eldanix.directory.DirectoryAdminLogin;
import com.eldanix.model.User;
import com.eldanix.security.CookieUtil;
import com.eldanix.util.ClientIpResolver;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin login for service management. Two independent mechanisms are accepted:
 *
 * <ol>
 *   <li>{@code admin.username} with {@code admin.password} or {@code admin.password-hash} —
 *       the service operator's credentials. Seeds {@code admin.password-hash} after a
 *       successful logon.</li>
 *   <li>Any platform admin, checked through {@link PlatformAdmins}.</li>
 * </ol>
 *
 * Gated to the {@code server} and {@code desktop} profiles.
 */
@RestController
@RequestMapping("/data/auth/admin")
@Profile({"server", "desktop"})
@RequiredArgsConstructor
public class AdminAuthController {

	// The key is both written to and read from the externalised file.
	private static final String PASSWORD_HASH_PROPERTY = "admin.password-hash";
	/** Minimum length of a new admin password. */
	private static final int MIN_PASSWORD_LENGTH = 8;

	// The empty defaults let the application start without these properties. A blank username
	// disables the service login.
	@Value("${admin.username:}")
	private String adminUsername;
	@Value("${admin.password:}")
	private String adminPassword;
	@Value("${admin.password-hash:}")
	private String adminPasswordHash;
	// Falls back to app.jwtSecret, so admin tokens share that key unless admin.jwtSecret is set.
	@Value("${admin.jwtSecret:${app.jwtSecret}}")
	private String jwtSecret;
	@Value("${admin.jwtExpirationInMs:${app.jwtExpirationInMs}}")
	private long jwtExpirationMs;
	@Value("${app.config.external-properties-path:${file.storage.location}/application-external.properties}")
	private String externalPropertiesPath;

	private final ProfileChecker profileChecker;
	private final ExternalConfig externalConfig;
	/**
	 * Verifies and produces the {@code admin.password-hash} values kept in the
	 * externalised properties file.
	 */
	private final PasswordEncoder passwordEncoder;
	/**
	 * Records login attempts with their outcome — there is no lockout, so this is
	 * how a guessing run is seen.
	 */
	private final AdminLoginJournal loginJournal;
	/**
	 * Platform-admin login; may be absent.
	 */
	@Autowired(required = false)
	private PlatformAdmins platformAdmins;

	/**
	 * Clients that cannot keep a session cookie pass {@code bearer=true} and get the
	 * same JWT in the response body, to be replayed as an {@code Authorization: Bearer}
	 * header. Browsers keep the default and get the cookie only, so the token never
	 * reaches page JavaScript.
	 */
	@PostMapping("/login")
	public ResponseEntity<?> authenticateAdmin(
			@RequestParam String username,
			@RequestParam String password,
			@RequestParam(value = "bearer", required = false, defaultValue = "false") boolean bearer,
			HttpServletRequest request,
			HttpServletResponse response) {
		// Two independent mechanisms, each owning its own subject: the service operator
		// (admin.*) and platform admins. There is no fallback BETWEEN them — a platform-admin
		// failure must not change the acceptance of the local credentials.
		boolean serviceLogin = hasText(adminUsername)
				&& (hasText(adminPassword) || hasText(currentPasswordHash()));
		// serviceLogin is evaluated first, so adminUsername is known to be non-blank before equals
		// is called.
		if (serviceLogin && adminUsername.equals(username) && passwordMatches(password)) {
			// Runs only after the password has verified, so the stored hash is always of a
			// password known to be correct.
			rememberHashIfMissing(password);
			loginJournal.record(clientIp(request), true);
			return issueSession(username, bearer, response);
		}

		// The bean is optional. Without it, only the service operator can log in.
		Optional<User> platformAdmin = platformAdmins == null ? Optional.empty()
				: platformAdmins.authenticate(username, password);
		if (platformAdmin.isPresent()) {
			loginJournal.record(clientIp(request), true);
			// The session subject is the user's email, not the name that was typed.
			return issueSession(platformAdmin.get().getEmail(), bearer, response);
		}

		// Nothing verified. A single answer for every failure, so the reply does not
		// tell an outsider which names exist.
		if (!serviceLogin && !platformAdminsConfigured()) {
			// Neither mechanism is set up — say so rather than suggest the login is wrong.
			return ResponseEntity.status(503)
					.body(Map.of("authenticated", false, "message", "Admin auth is not configured"));
		}
		// A failure is journaled only here, after both mechanisms have rejected the attempt.
		loginJournal.record(clientIp(request), false);
		return ResponseEntity.status(401).body("Invalid credentials");
	}

	/**
	 * Whether any mechanism can grant a platform admin at all. A configured directory
	 * counts even without any admin listed.
	 */
	private boolean platformAdminsConfigured() {
		return (platformAdmins != null && !platformAdmins.emails().isEmpty())
				|| (directoryAdminLogin != null && directoryAdminLogin.configured());
	}

	@Autowired(required = false)
	private DirectoryAdminLogin directoryAdminLogin;

	/**
	 * On success: sets the HttpOnly {@code adminToken} session cookie (TTL driven by
	 * {@code admin.jwtExpirationInMs}) and — only when the client asked for it —
	 * returns the same JWT in the body for an {@code Authorization: Bearer} header.
	 */
	private ResponseEntity<?> issueSession(String subject, boolean bearer, HttpServletResponse response) {
		String jwt = generateJwtToken(subject);

		// Desktop: no cookie domain, so the cookie stays on its own host.
		String domain = profileChecker.isDesktop() ? null
				: CookieUtil.domainForCurrentRequest(externalConfig.getLayersDomain());
		boolean secure = externalConfig.isSslEnabled();
		// The cookie age is in seconds. For example, 3,600,000 ms gives 3600. The clamp keeps very
		// long expirations inside the int range.
		long maxAge = Math.min(Integer.MAX_VALUE, jwtExpirationMs / 1000L);
		CookieUtil.setCookie(response, "adminToken", jwt, domain, "/", maxAge, true, secure, "Lax");

		if (bearer) {
			return ResponseEntity.ok(Map.of("authenticated", true, "username", subject, "token", jwt));
		}
		return ResponseEntity.ok(Map.of("authenticated", true, "username", subject));
	}

	/**
	 * Auth probe for the panel: 200 when the request carries admin claims, 401 otherwise.
	 */
	@GetMapping("/me")
	public ResponseEntity<?> me(HttpServletRequest request) {
		// When the attribute is absent, the request carries no verified token.
		Claims claims = (Claims) request.getAttribute("claims");
		if (claims == null) {
			return ResponseEntity.status(401).body(Map.of("authenticated", false));
		}
		String typ = claims.get("typ", String.class);
		// A missing or non-ADMIN typ yields null or another value, and either gets 401.
		if (!"ADMIN".equalsIgnoreCase(typ)) {
			return ResponseEntity.status(401).body(Map.of("authenticated", false));
		}
		return ResponseEntity.ok(Map.of("authenticated", true, "username", claims.getSubject()));
	}

	/** Clears the admin cookie. Public, idempotent. */
	@PostMapping("/logout")
	public ResponseEntity<?> logout(HttpServletResponse response) {
		String domain = profileChecker.isDesktop() ? null
				: CookieUtil.domainForCurrentRequest(externalConfig.getLayersDomain());
		boolean secure = externalConfig.isSslEnabled();
		// The domain, path and flags must match those used in issueSession, or the browser keeps
		// the original cookie.
		CookieUtil.deleteCookie(response, "adminToken", domain, "/", true, secure, "Lax");
		return ResponseEntity.ok(Map.of("success", true));
	}

	/** Changes the service operator password after checking the current one. */
	@PostMapping("/password")
	public ResponseEntity<?> changePassword(@RequestBody(required = false) Map<String, String> body,
			HttpServletRequest request) {
		if (!isAdmin(request)) {
			return ResponseEntity.status(401).body(Map.of("error", "Unauthorized access"));
		}
		String current = body == null ? null : body.get("current");
		String next = body == null ? null : body.get("next");
		// A missing body or a missing "current" entry fails here with 403, because blank
		// candidates never match.
		if (!passwordMatches(current)) {
			return ResponseEntity.status(403)
					.body(Map.of("error",
							"\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u043f\u0430\u0440\u043e\u043b\u044c \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442"));
		}
		// Length is measured after trimming, and the trimmed value is what gets hashed. For
		// example, " abcdefgh " passes as 8 characters. Later logins must supply the trimmed form.
		if (hasText(next) && next.trim().length() >= MIN_PASSWORD_LENGTH) {
			storePasswordHash(passwordEncoder.encode(next.trim()));
			return ResponseEntity.noContent().build();
		}
		return ResponseEntity.badRequest()
				.body(Map.of("error",
						"\u041d\u043e\u0432\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c \u043a\u043e\u0440\u043e\u0447\u0435 \u0432\u043e\u0441\u044c\u043c\u0438 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432"));
	}

	/** Recent admin login attempts. */
	@GetMapping("/logins")
	public ResponseEntity<?> logins(HttpServletRequest request) {
		if (!isAdmin(request)) {
			return ResponseEntity.status(401).body(Map.of("error", "Unauthorized access"));
		}
		return ResponseEntity.ok(loginJournal.recent());
	}

	private boolean isAdmin(HttpServletRequest request) {
		Claims claims = (Claims) request.getAttribute("claims");
		if (claims == null) {
			return false;
		}
		return "ADMIN".equalsIgnoreCase(claims.get("typ", String.class));
	}

	private static boolean hasText(String value) {
		return value != null && !value.isBlank();
	}

	/**
	 * The password hash currently in force: the externalised hash wins, falling back
	 * to the configured {@code admin.password-hash} property.
	 */
	private String currentPasswordHash() {
		// The file value takes precedence over the property. It is consulted on every call, so a
		// hash stored by storePasswordHash governs the next check.
		String fromFile = ExternalPropertiesStore.read(externalPropertiesPath, PASSWORD_HASH_PROPERTY);
		return hasText(fromFile) ? fromFile : adminPasswordHash;
	}

	private boolean passwordMatches(String candidate) {
		// This makes a blank submission fail even when admin.password is also blank.
		if (!hasText(candidate)) {
			return false;
		}
		String hash = currentPasswordHash();
		if (hasText(hash)) {
			// A malformed hash must FAIL the login, not throw.
			try {
				return passwordEncoder.matches(candidate, hash);
			} catch (IllegalArgumentException malformedHash) {
				return false;
			}
		}
		// No hash anywhere: fall back to the plain property.
		return hasText(adminPassword) && adminPassword.equals(candidate);
	}

	/**
	 * On the first verified logon without a hash, store one, so from then on the hash
	 * is what gets checked.
	 */
	private void rememberHashIfMissing(String plainPassword) {
		// Returning early means an existing hash is never overwritten by a logon.
		if (hasText(currentPasswordHash())) {
			return;
		}
		try {
			storePasswordHash(passwordEncoder.encode(plainPassword));
		} catch (RuntimeException write) {
			// Not worth refusing a logon over a file this process may not write; the
			// plain credential keeps working as before.
		}
	}

	private void storePasswordHash(String hash) {
		// The field is set before the file write. If the write throws, the new hash still applies
		// in this process until restart.
		this.adminPasswordHash = hash;
		ExternalPropertiesStore.write(externalPropertiesPath, PASSWORD_HASH_PROPERTY, hash);
	}

	private static String clientIp(HttpServletRequest request) {
		// A request with no resolvable address is journaled with an empty string.
		return Objects.toString(ClientIpResolver.resolve(request), "");
	}

	/** Build a signed JWT token with typ=ADMIN. */
	private String generateJwtToken(String username) {
		Date now = new Date();
		// The token's expiry and the cookie max-age both derive from jwtExpirationMs, so they
		// lapse together.
		Date exp = new Date(now.getTime() + jwtExpirationMs);

		return Jwts.builder()
				.setSubject(username)
				.claim("typ", "ADMIN")
				.setIssuedAt(now)
				.setExpiration(exp)
				.signWith(SignatureAlgorithm.HS512, jwtSecret)
				.compact();
	}
}
