package com.eldanix.messengerbot;

import com.eldanix.guestdraft.GuestDraftService;
import com.eldanix.guesthandoff.GuestFileHandoffService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Un fichier reçu sur un messager, et les liens pour modifier, signer ou
 * envoyer ce document.
 *
 * La classe fabrique les liens et, pour Office, dépose le fichier dans un
 * brouillon invité ; la remise à l'inscription passe par le service de remise.
 */
public class MessengerFileLinks {

    /** Page de signature depuis un téléphone. */
    static final String SIGN_PATH = "/t/sign-document-phone-whatsapp";

    public enum Kind {
        /** docx/xlsx/pptx : modifiable en invité. */
        OFFICE,

        /** xlsm : classeur à macros, ni modifié ni signé ici. */
        MACRO_BOOK,

        /** PDF : seul le lien de signature est offert. */
        PDF,

        /** Autre : pas de point d'entrée. */
        UNSUPPORTED
    }

    /**
     * Ce qu'on restitue à la conversation.
     *
     * @param edit pour modifier — brouillon Office en invité, ou null.
     * @param sign pour signer depuis un téléphone.
     * @param send pour s'inscrire et reprendre le fichier remis, ou null.
     */
    public record Links(Kind kind, String fileName, String edit, String sign, String send) {}

    private final GuestDraftService drafts;
    private final GuestFileHandoffService handoff;
    private final String appBase;

    public MessengerFileLinks(GuestDraftService drafts, GuestFileHandoffService handoff,
                              String appBase) {
        this.drafts = drafts;
        this.handoff = handoff;
        this.appBase = appBase == null ? "" : appBase.strip().replaceAll("/+$", "");
    }

    /** Classe un fichier à partir de son nom — l'extension fait foi, pas un type MIME menteur. */
    public static Kind kindOf(String fileName) {
        // Case is ignored, so "report.PDF" is a PDF, and "report." has no extension and is
        // UNSUPPORTED.
        String ext = extension(fileName);
        if (ext == null) return Kind.UNSUPPORTED;
        return switch (ext) {
            case "docx", "xlsx", "pptx" -> Kind.OFFICE;
            case "xlsm" -> Kind.MACRO_BOOK;
            case "pdf" -> Kind.PDF;
            default -> Kind.UNSUPPORTED;
        };
    }

    /**
     * Prépare les liens pour un fichier déjà lu en mémoire.
     *
     * Le fichier ne sert qu'au brouillon et à la remise ; il ne revient dans
     * aucune réponse.
     */
    public Links forFile(String fileName, byte[] bytes, String from) {
        // The name is cleaned before it is classified. Trimming keeps the tail of a long name, so
        // the extension survives.
        String name = cleanName(fileName);
        Kind kind = kindOf(name);
        // A null source becomes an empty "from" value.
        String tag = enc(from);

        // Lien de signature sans brouillon : rien de secret dans l'adresse.
        String plainSign = appBase + SIGN_PATH + "?from=" + tag;

        // A PDF gets only the plain sign link. Its bytes are neither drafted nor handed off.
        if (kind == Kind.PDF) {
            return new Links(kind, name, null, plainSign, null);
        }
        if (kind == Kind.MACRO_BOOK) {
            return new Links(kind, name, null, null, null);
        }
        // Only OFFICE reaches past this point. A missing or empty file is reported as UNSUPPORTED
        // even when its extension is an Office one.
        if (kind == Kind.UNSUPPORTED || bytes == null || bytes.length == 0) {
            // Pas de point d'entrée sensé : mieux vaut ne rien fabriquer.
            return new Links(Kind.UNSUPPORTED, name, null, null, null);
        }

        String edit = null;
        String sign = null;
        // Without the draft service, edit and sign stay null, but send can still be offered.
        if (kind == Kind.OFFICE && drafts != null) {
            GuestDraftService.Created made = drafts.createViewerUploaded(
                    name, extension(name), bytes, from);
            String token = enc(made.token());
            // This uses the same URL-encoded token, also carried in the fragment.
            edit = appBase + "/v1/public/viewer/" + made.id() + "#access_token=" + token;

            // Le jeton voyage dans le fragment, que le navigateur n'envoie pas au serveur.
            sign = appBase + SIGN_PATH
                    + "?draft=" + enc(made.id())
                    + "&name=" + enc(name)
                    + "&from=" + tag
                    + "#access_token=" + token;
        }

        /*
         * Offert dès que le service de remise existe : l'inscription reprend le
         * fichier par un court code, jamais l'octet dans l'adresse.
         */
        String send = null;
        if (handoff != null) {
            GuestFileHandoffService.Issued issued =
                    handoff.issue(name, bytes, from, null);
            send = appBase + "/register?from=" + tag
                    + "&handoff=" + issued.code() + "&then=send";
        }

        return new Links(kind, name, edit, sign, send);
    }

    /** Extension en minuscules, ou null. */
    static String extension(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) return null;
        return fileName.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }

    /** Nom affichable : pas de chemin, pas de caractères qui brisent un en-tête. */
    static String cleanName(String raw) {
        // Each run of control characters, slashes or backslashes becomes one space, so a/b\c.docx
        // gives "a b c.docx".
        String cleaned = raw == null ? "" : raw.replaceAll("[\\p{Cntrl}/\\\\]+", " ").strip();
        if (cleaned.isEmpty()) return "document";
        // A longer name keeps its last 120 characters, so the extension is not cut off.
        return cleaned.length() > 120
                ? cleaned.substring(cleaned.length() - 120) : cleaned;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
