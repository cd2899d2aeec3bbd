/*
 * Collects string constants used across the program: error codes placed in responses, English
 * display texts, fragments for log lines, JSON field names and a plan name. Everything is read
 * statically. The one method, forStorageLimit, picks between two storage-limit codes by the
 * runtime type of the exception it receives. Several constants hold the same value: "ERR403",
 * "ERR888", "ERR03", "ERR04", "ERR05" and " for userId: " each appear under two or three names.
 * Code that compares received strings therefore cannot tell those names apart.
 */
package com.eldanix.config;

import com.eldanix.exception.FileSizeLimitExceededException;
import com.eldanix.exception.StorageLimitExceededException;

/**
 * The class is final and its constructor is private, so it can be neither subclassed nor
 * instantiated, and its members are reached only as static references. Each field is a
 * compile-time constant, so Java copies its value into every class that uses it. A changed value
 * therefore reaches those classes only when they are recompiled.
 */
public final class ErrorCodes {

	/**
	 * For most codes the value spells the constant's own name, and only that value is ever sent;
	 * the Java name stays in the source.
	 */
	public static final String ERR_DESKTOP_AUTH_REQUIRED = "ERR_DESKTOP_AUTH_REQUIRED";
    /**
     * Name and value differ here: the string that leaves the program is "ERR_ITEM_UPDATE", so a
     * client or test matching on "ERR_PAGE_UPDATE" will not find it.
     */
    public static final String ERR_PAGE_UPDATE = "ERR_ITEM_UPDATE";
    public static final String ERR45 = "ERR45";
    public static final String ERR43 = "ERR43";
    public static final String ERR_TOTP_CODE_REQUIRED = "ERR_TOTP_CODE_REQUIRED";
	public static final String ERR_TOTP_CODE_INVALID = "ERR_TOTP_CODE_INVALID";
	public static final String ERR_TOTP_ALREADY_ENABLED = "ERR_TOTP_ALREADY_ENABLED";
	/**
	 * The leading and trailing spaces let it sit between text and an id, as in "Saved" + FORUSER +
	 * 42 giving "Saved for userId: 42"; MSGFORUSER further down holds the identical string.
	 */
	public static final String FORUSER = " for userId: ";
	/**
	 * A lowercase word rather than an error token, so it should not be compared against the
	 * upper-case codes around it.
	 */
	public static final String CREATION = "create";
	/**
	 * This and the next three hold English phrases rather than code tokens, so wherever they fill
	 * a code field the client receives prose.
	 */
	public static final String ERRNOTFOUND = "File not found";
	public static final String ERR_PAGE_RESTORE = "Page restore error";
	public static final String ERR_INVALID_PARENT_TYPE = "Invalid parent type";
	public static final String ERR_IO = "IO error during soft-delete";
	public static final String ERR_WORKSPACE_SINGLE = "ERR_WORKSPACE_SINGLE";

	/** Nickname esistente */
	public static final String NICKNAME_IN_USE = "ERR4031";

    /** Username esistente */
    public static final String USERNAME_IN_USE = "ERR4032";

    /** Username non valido. */
    public static final String USERNAME_INVALID = "ERR4033";

    /**
     * One of the two values forStorageLimit returns. ERR_CHAT_ATTACHMENT_LIMIT on the next line
     * carries the text "ERR_STORAGE_LIMIT", which is not equal to this constant's "ERR507", so the
     * two are separate codes in any response.
     */
    public static final String ERR_STORAGE_LIMIT = "ERR507";
    public static final String ERR_CHAT_ATTACHMENT_LIMIT = "ERR_STORAGE_LIMIT";
    /**
     * The other value forStorageLimit returns; it shares the "ERR507" prefix, so a client checking
     * with startsWith("ERR507") matches both.
     */
    public static final String ERR_FILE_SIZE_LIMIT = "ERR507_FILE";

    /** Workspace ha raggiunto il limite membri. */
    public static final String ERR_WORKSPACE_MEMBER_LIMIT = "ERR_WORKSPACE_MEMBER_LIMIT";

	/** Trigger non trovato */
    public static final String MSG_TRIGGER_NOT_FOUND = "MSG_TRIGGER_NOT_FOUND";
    /**
     * This is the numeric-style code "ERR508"; MSG_TRIGGER_NOT_FOUND just above holds a token
     * rather than a sentence, and the two strings are not equal.
     */
    public static final String ERR_TRIGGER_NOT_FOUND = "ERR508";

    /**
     * Each numbered code from here through ERR108 carries its own name as value; editing a value
     * changes what clients receive even though no caller's source changes.
     */
    public static final String ERR101 = "ERR101";
    public static final String ERR102 = "ERR102";
    public static final String ERR103 = "ERR103";
    public static final String ERR104 = "ERR104";

    public static final String ERR105 = "ERR105";
    public static final String ERR106 = "ERR106";
    public static final String ERR107 = "ERR107";

    public static final String ERR108 = "ERR108";

    /** Feature AI disattivata */
    public static final String ERR_AI_DISABLED = "ERR_AI_DISABLED";



    public static final String ERR46 = "ERR46";
    public static final String ERR_ACCESS_DISABLED = "ERR_ACCESS_DISABLED";
    /**
     * Display sentence kept beside ERR_ACCESS_DISABLED; the token is what callers branch on, this
     * text is for showing to a person.
     */
    public static final String MSG_ACCESS_DISABLED = "Access to this account is closed. Please contact your administrator.";
    public static final String ERR42 = "ERR42";
    public static final String ERR44 = "ERR44";
    /**
     * Same value as ERR_FORBIDDEN and ERR403 further down, so all three compare equal under
     * String.equals.
     */
    public static final String ERR_403 = "ERR403";

    public static final String ERR_4003 = "ERR4003";

    /** Errore di validazione input */
	public static final String ERR_VALIDATION = "ERR_VALIDATION";

	/** Operazione rifiutata su cartella di sistema */
	public static final String ERR_SYSTEM_FOLDER_FORBIDDEN = "ERR_SYSTEM_FOLDER_FORBIDDEN";

	/** Errore interno generico */
	public static final String ERR_500 = "ERR500";
	/**
	 * Equal to ERR_RATE_LIMIT below, so a response carrying "ERR888" does not show which of the
	 * two constants produced it.
	 */
	public static final String ERR_888 = "ERR888";

	public static final String ERR_ITEM_NOT_FOUND = "ERR_ITEM_NOT_FOUND";
	/**
	 * This and ERR_ATTACHMENT_NAME_CONFLICT both begin "ERR_ATTACHMENT_", so prefix checks on that
	 * string match both the missing and the conflict case.
	 */
	public static final String ERR_ATTACHMENT_NOT_FOUND = "ERR_ATTACHMENT_NOT_FOUND";
	public static final String ERR_ATTACHMENT_NAME_CONFLICT = "ERR_ATTACHMENT_NAME_CONFLICT";
	public static final String ERR_PUBLIC_ACCESS_REQUIRED = "ERR_PUBLIC_ACCESS_REQUIRED";
	public static final String ERR_ROLE = "ERR_ROLE";
	public static final String ERR_AR = "ERR_AR";


	/** Rate-limit superato */
	public static final String ERR_RATE_LIMIT = "ERR888";

	/** Email già in uso */
	public static final String ERR_EMAIL_IN_USE = "ERR01";

	/** Rifiutato il cambio di email dal profilo: l'email è fissa (identificativa dell'account). */
	public static final String ERR_EMAIL_IMMUTABLE = "ERR_EMAIL_IMMUTABLE";
	/**
	 * Display text kept beside ERR_EMAIL_IMMUTABLE; the code, not this sentence, is the stable
	 * value to match on.
	 */
	public static final String MSG_EMAIL_IMMUTABLE = "Email cannot be changed here: it is the account identifier.";

	/** Consenso richiesto mancante */
	public static final String ERR_CONSENT_REQUIRED = "ERR_CONSENT_REQUIRED";

	/** Consenso non valido */
	public static final String ERR_CONSENT_INVALID = "ERR_CONSENT_INVALID";

	/** Errore di processamento richiesta */
	public static final String ERR_PROCESSING_REQUEST = "ERR03";

	/** Credenziali non valide */
	public static final String ERR_INVALID_CREDENTIALS = "ERR04";

	/** Messaggi di risposta consigliati */
	public static final String MSG_RATE_LIMIT = "Rate limit exceeded";
	/**
	 * The messages in this block are plain English. Their names line up with ERR_EMAIL_IN_USE
	 * ("ERR01"), ERR_PROCESSING_REQUEST ("ERR03") and ERR_INVALID_CREDENTIALS ("ERR04").
	 */
	public static final String MSG_EMAIL_IN_USE = "Email Address already in use!";
	public static final String MSG_PROCESSING_ERROR = "An error occurred while processing the request.";
	public static final String MSG_INVALID_CREDENTIALS = "Invalid email or password";

    /**
     * Declaration order here is not numeric and has no effect. ERR03, ERR04 and ERR05 repeat the
     * values of ERR_PROCESSING_REQUEST, ERR_INVALID_CREDENTIALS and ERR_INVALID_TOKEN.
     */
    public static final String ERR09 = "ERR09";
    public static final String ERR02 = "ERR02";
    public static final String ERR10 = "ERR10";
    public static final String ERR03 = "ERR03";
    public static final String ERR11 = "ERR11";
    public static final String ERR04 = "ERR04";
    public static final String ERR05 = "ERR05";
    public static final String ERR12 = "ERR12";
    public static final String ERR07 = "ERR07";
    public static final String ERR06 = "ERR06";
    public static final String ERR08 = "ERR08";
    /**
     * The one value in this block that is not an error code; its text is the plain word, upper
     * case.
     */
    public static final String SUCCESS = "SUCCESS";

    public static final String ERR58 = "ERR58";
    public static final String ERR59 = "ERR59";
    public static final String ERR75 = "ERR75";
    public static final String ERR76 = "ERR76";

    /**
     * The value of each of these three is its constant name.
     */
    public static final String ERR_PAGE_NOT_FOUND = "ERR_PAGE_NOT_FOUND";
    public static final String ERR_NO_PERMISSION = "ERR_NO_PERMISSION";
    public static final String ERR_PAGE_DELETE = "ERR_PAGE_DELETE";

    public static final String ERR60 = "ERR60";
    /**
     * The padding spaces before "=" in this block only align the source; they are not part of any
     * value.
     */
    public static final String ERR_PROJECT_NOT_FOUND = "ERR_PROJECT_NOT_FOUND";
    public static final String ERR_SPRINT_NOT_FOUND  = "ERR_SPRINT_NOT_FOUND";
    public static final String ERR_PROJECT_UPDATE    = "ERR_PROJECT_UPDATE";
    public static final String ERR_PROJECT_DELETE    = "ERR_PROJECT_DELETE";
    public static final String ERR_SPRINT_UPDATE    = "ERR_SPRINT_UPDATE";
    public static final String ERR_SPRINT_DELETE    = "ERR_SPRINT_DELETE";
    public static final String ERR_PROJECT_FETCH     = "ERR_PROJECT_FETCH";
    public static final String ERR_SPRINT_FETCH     = "ERR_SPRINT_FETCH";

    /** Milestone non trovata. */
    public static final String ERR_MILESTONE_NOT_FOUND = "ERR_MILESTONE_NOT_FOUND";
    /** Creazione milestone fallita. */
    public static final String ERR_MILESTONE_CREATE = "ERR_MILESTONE_CREATE";
    /** Aggiornamento milestone fallito. */
    public static final String ERR_MILESTONE_UPDATE = "ERR_MILESTONE_UPDATE";
    /** Cancellazione milestone fallita. */
    public static final String ERR_MILESTONE_DELETE = "ERR_MILESTONE_DELETE";
    /** Fetch milestone(s) fallito. */
    public static final String ERR_MILESTONE_FETCH = "ERR_MILESTONE_FETCH";
    /** Conferma milestone fallita. */
    public static final String ERR_MILESTONE_CONFIRM = "ERR_MILESTONE_CONFIRM";
    /** Riapertura milestone fallita. */
    public static final String ERR_MILESTONE_REOPEN = "ERR_MILESTONE_REOPEN";
    /** Transizione di stato milestone non valida o fallita. */
    public static final String ERR_MILESTONE_STATE = "ERR_MILESTONE_STATE";
    /** Validazione campi milestone fallita. */
    public static final String ERR_MILESTONE_INVALID = "ERR_MILESTONE_INVALID";
    /** Messaggio UI standard quando la milestone non esiste. */
    public static final String MSG_MILESTONE_NOT_FOUND = "Milestone not found";

    // ---- Milestone Notes ----
    /** Note milestone non trovata. */
    public static final String ERR_MILESTONE_NOTE_NOT_FOUND = "ERR_MILESTONE_NOTE_NOT_FOUND";
    /** Creazione note milestone fallita. */
    public static final String ERR_MILESTONE_NOTE_CREATE = "ERR_MILESTONE_NOTE_CREATE";
    /** Fetch note milestone fallito. */
    public static final String ERR_MILESTONE_NOTE_FETCH = "ERR_MILESTONE_NOTE_FETCH";
    /** Cancellazione note milestone fallita. */
    public static final String ERR_MILESTONE_NOTE_DELETE = "ERR_MILESTONE_NOTE_DELETE";
    /** Validazione campi note milestone fallita. */
    public static final String ERR_MILESTONE_NOTE_INVALID = "ERR_MILESTONE_NOTE_INVALID";
    /** Messaggio UI standard quando note non trovate. */
    public static final String MSG_MILESTONE_NOTE_NOT_FOUND = "Milestone note not found";

    /* ===== Messaggi ===== */
    public static final String MSG_PROJECT_NOT_FOUND = "Project not found";
    public static final String MSG_SPRINT_NOT_FOUND  = "Sprint not found";
    public static final String MSG_NO_ACCESS         = "No access";
    public static final String MSG_ACCESS_DENIED     = "Access Denied";
    public static final String MSG_ERROR_UPDATE_PROJECT = "Error updating project";
    public static final String MSG_ERROR_DELETING_PROJECT = "Error deleting project";
    /**
     * The wording differs from MSG_PROCESSING_ERROR ("An error occurred while processing the
     * request."), so responses built from the two constants do not carry identical text.
     */
    public static final String MSG_ERROR_PROCESSING_REQUEST = "Error while processing the request.";
    public static final String MSG_ERROR_UPDATING_SPRINT = "Error updating sprint";
    public static final String MSG_ERROR_DELETING_SPRINT = "Error deleting sprint";

    /** Accesso negato */
    public static final String ERR_FORBIDDEN = "ERR403";
	/** Task non trovata */
	public static final String ERR_TASK_NOT_FOUND = "ERR_TASK_NOT_FOUND";
	/** Errore salvataggio task */
	public static final String ERR_TASK_SAVE = "ERR_TASK_SAVE";
	/** Errore interno generico task */
	public static final String ERR_TASK_INTERNAL = "ERR_TASK_INTERNAL";
	/** Errore aggiornamento task */
	public static final String ERR_TASK_UPDATE = "ERR_TASK_UPDATE";
	/** Errore cancellazione task */
	public static final String ERR_TASK_DELETE = "ERR_TASK_DELETE";

	/** Stories: payload client non valido. */
	public static final String INVALID_STORY_PAYLOAD = "INVALID_STORY_PAYLOAD";
	/** Stories: story non accessibile per il viewer. */
	public static final String STORY_FORBIDDEN = "STORY_FORBIDDEN";
	/** Stories: story inesistente. */
	public static final String STORY_NOT_FOUND = "STORY_NOT_FOUND";
	/** Stories: story scaduta. */
	public static final String STORY_EXPIRED = "STORY_EXPIRED";
	/** Stories: azione vietata nel contesto corrente. */
	public static final String STORY_ACCESS_DENIED = "STORY_ACCESS_DENIED";
	/** Stories: item non trovato nella story. */
	public static final String STORY_ITEM_NOT_FOUND = "STORY_ITEM_NOT_FOUND";
	/** Stories: allegato richiesto. */
	public static final String STORY_ATTACHMENT_REQUIRED = "STORY_ATTACHMENT_REQUIRED";
	/** Stories: metadata non validi. */
	public static final String STORY_METADATA_INVALID = "STORY_METADATA_INVALID";
	/** Stories: reaction non permessa. */
	public static final String STORY_REACTION_INVALID = "STORY_REACTION_INVALID";
	/** Stories: reply vuota. */
	public static final String STORY_REPLY_EMPTY = "STORY_REPLY_EMPTY";
	/** Stories: reply oltre il limite caratteri. */
	public static final String STORY_REPLY_TOO_LONG = "STORY_REPLY_TOO_LONG";
	/** Stories: reply a una story propria. */
	public static final String STORY_REPLY_TO_OWN_STORY_FORBIDDEN = "STORY_REPLY_TO_OWN_STORY_FORBIDDEN";
	/** Stories: conflitto di idempotenza. */
	public static final String STORY_IDEMPOTENCY_CONFLICT = "STORY_IDEMPOTENCY_CONFLICT";
	/** Live terminata. */
	public static final String LIVE_ENDED = "LIVE_ENDED";
	/** Live non attiva. */
	public static final String LIVE_NOT_ACTIVE = "LIVE_NOT_ACTIVE";
	/** Overlay live non valido. */
	public static final String LIVE_OVERLAY_INVALID = "LIVE_OVERLAY_INVALID";
	/** Viewer bannato. */
	public static final String LIVE_VIEWER_BANNED = "LIVE_VIEWER_BANNED";
	/** Moderazione live non valida. */
	public static final String LIVE_MODERATION_INVALID = "LIVE_MODERATION_INVALID";

	/** Messaggi di risposta consigliati */
	public static final String MSG_TASK_NOT_FOUND       = "Task not found";
	/**
	 * The padding before "=" is alignment only; each value starts at its opening quote.
	 */
	public static final String MSG_TASK_SAVE_ERROR      = "Error while saving task";
	public static final String MSG_TASK_UPDATE_ERROR    = "Error updating task";
	public static final String MSG_TASK_DELETE_ERROR    = "Error deleting task";
  	/** Messaggio riutilizzabile per risposte generiche d’errore */
    public static final String MSG_INTERNAL_ERROR       = "An error occurred.";

    // ---- Change/Set Password ----
    public static final String ERR_PASSWORD_ALREADY_SET  = "ERR_PASSWORD_ALREADY_SET";
    /**
     * These four codes lack the ERR_ prefix that ERR_PASSWORD_ALREADY_SET carries, so a client
     * that filters codes by that prefix will not see them.
     */
    public static final String INVALID_CURRENT_PASSWORD = "INVALID_CURRENT_PASSWORD";
    public static final String PASSWORD_VALIDATION_FAILED = "PASSWORD_VALIDATION_FAILED";
    public static final String NEW_PASSWORD_SAME_AS_OLD = "NEW_PASSWORD_SAME_AS_OLD";
    public static final String PASSWORD_NOT_SET_USE_SET_PASSWORD = "PASSWORD_NOT_SET_USE_SET_PASSWORD";

    // ---- USER ----
    /** Utente non trovato */
    public static final String ERR_USER_NOT_FOUND   = "ERR_USER_NOT_FOUND";
    /**
     * Display text kept beside ERR_USER_NOT_FOUND.
     */
    public static final String MSG_USER_NOT_FOUND   = "User not found";
    /** Non autorizzato a cancellare utente */
    public static final String MSG_FORBIDDEN           = "You are not allowed to delete this user";

    /** Token non valido/scaduto */
    public static final String ERR_INVALID_TOKEN = "ERR05";
    /** Messaggio per token invalido */
    public static final String MSG_INVALID_TOKEN = "Invalid token or token already expired.";

    /** Nome campo standard per obj profilePicture */
    public static final String PROFILE_PICTURE_FIELD = "profilePicture";
    /** Nome campo standard per la chiave "url" nell'obj profilePicture */
    public static final String PROFILE_PICTURE_URL_FIELD = "url";

    /**
     * Compared as a string, so case matters: "free" is not equal to this value under
     * String.equals.
     */
    public static final String PLAN_FREE = "FREE";

    // --- Share/Invite/Membership rules ---
    public static final String ERR88 = "ERR88";
    /**
     * Like the other numbered codes, each value here equals its name.
     */
    public static final String ERR89 = "ERR89";
    public static final String ERR90 = "ERR90";
    public static final String ERR91 = "ERR91";

    // Common access
    public static final String ERR403 = "ERR403";
    /**
     * Sits beside ERR403, whose value "ERR403" is also held by ERR_403 and ERR_FORBIDDEN.
     */
    public static final String ERR_WORKSPACE_NOT_FOUND = "ERR_WORKSPACE_NOT_FOUND";

    public static final String ERR84 = "ERR84";
    public static final String ERR85 = "ERR85";
    public static final String ERR87 = "ERR87";

	/** Cancellazione workspace fallita. */
	public static final String ERR_WORKSPACE_DELETE = "ERR_WORKSPACE_DELETE";

    // Workspace messages
    public static final String MSG_WORKSPACE_CREATION_ERROR = "An error occurred while creating the workspace.";
    /**
     * Display sentences. MSG_WELCOME_TO_NEW_WORKSPACE on the line after next is a greeting, not an
     * error, despite sitting in this class.
     */
    public static final String MSG_WORKSPACE_DELETE_ERROR = "An error occurred while deleting the workspace.";
    public static final String MSG_WORKSPACE_NOT_FOUND = "Workspace not found";
    public static final String MSG_WELCOME_TO_NEW_WORKSPACE = "Welcome to your new workspace!";

    /**
     * These log fragments start with ", " and end with "=". Appended after a value and followed by
     * an id, they read "userId=5, taskId=7, projectId=3".
     */
    public static final String MSGDEVICE = ", deviceId=";
    public static final String MSGPROJECT = ", projectId=";
    public static final String MSGPARENT = ", parentId=";
    public static final String MSGTASK = ", taskId=";
    public static final String MSGFORUSER = " for userId: ";
    /**
     * Only text: it mentions a 403 but sets no status itself.
     */
    public static final String MSGNOUSER = "No currentUser -> returning 403";
    public static final String MSGNOEDIT = "No EDIT permission for userId=";
    public static final String MSGNOPARENT = "No EDIT permission on parent";
    public static final String MSGNOAUTH = "User not authenticated";

    /* ===================== EXTERNAL SHARE ===================== */
    public static final String ERR_ALIAS_NOT_FOUND      = "ERR_ALIAS_NOT_FOUND";
    /**
     * In this block each ERR_ code is followed by a MSG_ sentence with the same suffix; the code
     * is stable, the sentence is for display.
     */
    public static final String MSG_ALIAS_NOT_FOUND      = "Alias not found.";

    public static final String ERR_ALIAS_WRONG_TYPE    = "ERR_ALIAS_WRONG_TYPE";
    public static final String MSG_ALIAS_WRONG_TYPE    = "Alias type mismatch.";

    public static final String ERR_NOT_PUBLIC           = "ERR_NOT_PUBLIC";
    public static final String MSG_NOT_PUBLIC           = "Object is not public.";

    public static final String ERR_ALIAS_MISMATCH       = "ERR_ALIAS_MISMATCH";
    public static final String MSG_ALIAS_MISMATCH       = "Item does not belong to the workspace or mismatch in alias references.";

    public static final String ERR_PUBLIC_INTERNAL   = "ERR_PUBLIC_INTERNAL";
    /**
     * The name ends in _ERROR while its code ERR_PUBLIC_INTERNAL does not, so the suffix-matching
     * pattern of this block does not hold for this pair.
     */
    public static final String MSG_PUBLIC_INTERNAL_ERROR = "Unexpected error while fetching public data.";

    /** Codice errore per il superamento di un limite di storage (file singolo o totale). */
    public static String forStorageLimit(StorageLimitExceededException e) {
        // Gives ERR_FILE_SIZE_LIMIT ("ERR507_FILE") when e's runtime type is
        // FileSizeLimitExceededException or a subtype of it, and ERR_STORAGE_LIMIT ("ERR507")
        // otherwise. A null e fails instanceof, so it also yields "ERR507", with no exception
        // thrown.
        return e instanceof FileSizeLimitExceededException
                ? ERR_FILE_SIZE_LIMIT
                : ERR_STORAGE_LIMIT;
    }

    /**
     * Blocks construction from outside the class; nothing inside calls it.
     */
    private ErrorCodes() {}

}
