/*
 * Builds the localized account letters (signup confirmation, workspace invitation, access-role
 * change, contact invitation and one-time application code) as ReminderTexts.Letter values. Each
 * letter builder first swaps a null brand for the default and normalizes the language through
 * lang. It then fills a String array of texts, either from a hard-coded Russian, Spanish or
 * English branch or, for other languages, from LoopMailTexts keys. Those texts go by index into a
 * ReminderTexts.MailBuilder chain. Shared helpers supply the greeting, inviter wording, role
 * phrases, the opt-out label and the apps footer, and the class keeps no state.
 */
package com.eldanix.accountmail;

import com.eldanix.loopmail.LoopMailTexts;
import com.eldanix.model.RoleType;
import com.eldanix.reminders.ReminderTexts;
import com.eldanix.sendlink.SendLinkMail;
import com.eldanix.share.SharedWithYouLetter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The account letters: the signup confirmation, the space invitation, the role change,
 * the contact invitation and the one-time application code.
 */
public final class AccountLetters {

    /**
     * The private constructor keeps the class from being instantiated from outside; all its
     * members are static.
     */
    private AccountLetters() {
    }

    /** The filing keys of the letters. */
    public static final String SIGNUP = "signup";
    public static final String SPACE_INVITE = "space-invite";
    public static final String ROLE_CHANGED = "role-changed";
    public static final String CONTACT_INVITE = "contact-invite";
    public static final String APP_CODE = "app-code";

    public static String lang(String language) {
        if (language == null || language.isBlank()) {
            return "en";
        }
        // The checks below apply to the result of LoopMailTexts.lang, not to the caller's raw
        // string.
        String lang = LoopMailTexts.lang(language);
        // Any language that is neither "ru" nor "es" and is unknown to LoopMailTexts falls back to
        // "en". So the default branches of the switches below only ever see languages that
        // LoopMailTexts.has, and their keys must exist there. A null or blank language is "en"
        // without asking LoopMailTexts.
        return lang.equals("ru") || lang.equals("es") || LoopMailTexts.has(lang) ? lang : "en";
    }

    /**
     * Shorthand used by every default branch; the trailing arguments alternate placeholder names
     * and values, as in f(lang, "signup.subject", "app", app).
     */
    private static String f(String lang, String key, String... kv) {
        return LoopMailTexts.f(lang, key, kv);
    }

    /**
     * Null becomes SendLinkMail.Brand.DEFAULT, so the builders can call brand.name() without a
     * null check.
     */
    private static SendLinkMail.Brand brand(SendLinkMail.Brand brand) {
        return brand == null ? SendLinkMail.Brand.DEFAULT : brand;
    }

    /**
     * The subject with the brand in it, or the plain one when the branded subject is rejected.
     */
    private static ReminderTexts.Subject fixed(String withBrand, String plain) {
        // Only an IllegalArgumentException from the branded text switches to the plain one; any
        // other exception, or a rejection of the plain text as well, propagates to the caller.
        try {
            return ReminderTexts.Subject.of(withBrand);
        } catch (IllegalArgumentException linkLikeBrand) {
            return ReminderTexts.Subject.of(plain);
        }
    }

    /** The same fallback for a subject pair with and without {@code {name}}. */
    private static ReminderTexts.Subject named(String withName, String withoutName,
                                               String plainWithName, String plainWithoutName) {
        // Both texts of a pair are swapped together: the caller gets either the branded pair or
        // the plain pair, never a mix.
        try {
            return new ReminderTexts.Subject(withName, withoutName);
        } catch (IllegalArgumentException linkLikeBrand) {
            return new ReminderTexts.Subject(plainWithName, plainWithoutName);
        }
    }

    /**
     * The footer line of the application downloads, followed by the store links.
     * Nothing is added when there are no stores.
     */
    private static void apps(ReminderTexts.MailBuilder m, String lang, String app, Map<String, String> apps) {
        // Returning before the label keeps a letter without stores from showing an apps line with
        // nothing under it.
        if (apps == null || apps.isEmpty()) {
            return;
        }
        // Only the default branch reads a key (common.apps), passing the app name as its
        // placeholder.
        String line = switch (lang) {
            case "ru" -> "Приложения " + app + " для телефона:";
            case "es" -> "Aplicaciones de " + app + " para el móvil:";
            case "en" -> app + " apps for your phone:";
            default -> f(lang, "common.apps", "app", app);
        };
        m.small(line);
        // Each map entry becomes one link call, with the key as the first argument and the value
        // as the second, in the map's own iteration order.
        apps.forEach(m::link);
    }

    private static String greeting(String lang, String name) {
        // Null becomes empty and spaces are trimmed, so a name of only spaces gets the nameless
        // greeting; e.g. "  Ana " in "es" yields "¡Hola, Ana!".
        String n = name == null ? "" : name.trim();
        return switch (lang) {
            case "ru" -> n.isEmpty() ? "Здравствуйте!" : "Здравствуйте, " + n + "!";
            case "es" -> n.isEmpty() ? "¡Hola!" : "¡Hola, " + n + "!";
            case "en" -> n.isEmpty() ? "Hi," : "Hi " + n + ",";
            default -> n.isEmpty() ? f(lang, "common.hi") : f(lang, "common.hiName", "name", n);
        };
    }

    // ------------------------------------------------------------------ signup confirmation

    /**
     * The letter confirming a new account, sent as a service letter. A null or empty map of
     * app stores renders no apps line.
     */
    public static ReminderTexts.Letter signup(String lang, SendLinkMail.Brand brand, String name,
                                              String confirmationLink, Map<String, String> apps) {
        // Both parameters are reassigned to normalized values, so the code below sees a non-null
        // brand and a language the switches handle.
        brand = brand(brand);
        lang = lang(lang);
        String app = brand.name();
        // The slot order is what the chain below relies on: 0 branded subject, 1 heading, 2 lead,
        // 3 button, 4 hint, 5 why line, 6 made-with line, 7 plain subject. Every branch must fill
        // all eight in this order.
        String[] t = switch (lang) {
            case "ru" -> new String[]{
                "Подтвердите почту в " + app,
                "Подтвердите почту",
                "Подтвердите почту — и ваши документы, подписи и формы сохранятся в Диск "
                    + app + ": они будут с вами на любом устройстве.",
                "Подтвердить почту",
                "Это один щелчок — вводить ничего не нужно.",
                "Вы получили это письмо, потому что этот адрес указали при регистрации в "
                    + app + ". Если это были не вы — просто удалите письмо: без подтверждения аккаунт не заработает.",
                app + " — документы, подписи и встречи в одном месте",
                "Подтвердите почту"};
            case "es" -> new String[]{
                "Confirme su correo en " + app,
                "Confirme su correo",
                "Confirme su correo y sus documentos, firmas y formularios se guardarán en el Drive de "
                    + app + ": los tendrá en cualquier dispositivo.",
                "Confirmar correo",
                "Es un clic: no hay que escribir nada.",
                "Recibe este correo porque esta dirección se usó para registrarse en "
                    + app + ". Si no fue usted, elimínelo: sin confirmación la cuenta no funcionará.",
                app + ": documentos, firmas y reuniones en un solo lugar",
                "Confirme su correo"};
            case "en" -> new String[]{
                "Confirm your email for " + app,
                "Confirm your email",
                "Confirm your email and your documents, signatures and forms are saved to your "
                    + app + " Drive — with you on any device.",
                "Confirm email",
                "It is one click — nothing to type.",
                "You received this email because this address was used to sign up for "
                    + app + ". If it wasn't you, just delete it: without confirmation the account won't work.",
                app + " — documents, signatures and meetings in one place",
                "Confirm your email"};
            // Other languages read the same eight slots from signup.* keys and pass the brand name
            // as the app placeholder wherever the text mentions it.
            default -> new String[]{
                f(lang, "signup.subject", "app", app),
                f(lang, "signup.heading"), f(lang, "signup.lead", "app", app), f(lang, "signup.button"),
                f(lang, "signup.hint"), f(lang, "signup.why", "app", app),
                f(lang, "signup.madeWith", "app", app), f(lang, "signup.subjectPlain")};
        };
        // Within this class only signup and appCode mark their letter with service(). The subject
        // falls back from t[0] to t[7] through fixed, and the button targets the confirmation link
        // as given.
        ReminderTexts.MailBuilder m = ReminderTexts.MailBuilder.loop(lang, SIGNUP, brand).service()
            .subject(fixed(t[0], t[7])).heading(t[1])
            .p(greeting(lang, name)).p(t[2])
            .button(t[3], confirmationLink).small(t[4]);
        // Called outside the chain because it returns nothing; it adds to m after the hint and
        // before madeWith and why.
        apps(m, lang, app, apps);
        // madeWith takes t[6] and why takes t[5], the reverse of their order in the array.
        return m.madeWith(t[6]).why(t[5]).letter();
    }

    // ------------------------------------------------------------------ 1. the invitation

    /** A document shown in the space invitation, with an optional preview image. */
    public record Doc(String name, String previewUrl) {
    }

    /**
     * Inputs of the workspace invitation. signup selects the create-account button and hint over
     * the accept button, docs may be null or longer than three, and url is both the button target
     * and the link of every document preview.
     */
    public record SpaceInvite(String lang, ReminderTexts.Sender from, String workspace, RoleType role,
                              String url, boolean signup, List<Doc> docs,
                              String returnPath, String unsubscribeUrl) {
    }

    /** The subject of the space invitation, with and without the inviter's name. */
    public static ReminderTexts.Subject spaceInviteSubject(String lang) {
        // The first text carries the {name} placeholder and the second is used without a name. The
        // default branch normalizes the raw argument again for its two lookups.
        return switch (lang(lang)) {
            case "ru" -> new ReminderTexts.Subject("{name} приглашает вас в пространство",
                "Вас пригласили в пространство");
            case "es" -> new ReminderTexts.Subject("{name} le invita a un espacio de trabajo",
                "Le han invitado a un espacio de trabajo");
            case "en" -> new ReminderTexts.Subject("{name} invited you to a workspace",
                "You're invited to a workspace");
            default -> new ReminderTexts.Subject(f(lang(lang), "spaceInvite.subject"),
                f(lang(lang), "spaceInvite.subjectNoName"));
        };
    }

    /**
     * Derives the inviter wording, the workspace label, the role phrase and up to three documents
     * first, then places the texts by array slot into the builder chain.
     */
    public static ReminderTexts.Letter spaceInvite(SpaceInvite in, SendLinkMail.Brand brand,
                                                    Map<String, String> apps) {
        brand = brand(brand);
        String lang = lang(in.lang());
        // A null sender gives a null name, which who turns into the colleague word and female
        // treats as not female.
        String name = in.from() == null ? null : in.from().name();
        String who = who(lang, name);
        // A null or blank workspace shows as "…" in the heading and the signup hint; any other
        // value is trimmed.
        String ws = in.workspace() == null || in.workspace().isBlank() ? "…" : in.workspace().trim();
        String app = brand.name();
        String can = can(lang, in.role());
        // Only the first three documents are kept: a list of five shows documents one to three,
        // and a null list shows none.
        List<Doc> docs = in.docs() == null ? List.of() : in.docs().stream().limit(3).toList();

        // Slots: 0 heading, 1 lead with the role phrase, 2 label above the documents, 3 button, 4
        // signup hint (null when in.signup() is false), 5 why line.
        String[] t = switch (lang) {
            // The Russian why line picks the verb form with female(name), and it names the inviter
            // as the reply target only when a name was given, using a generic word otherwise.
            case "ru" -> new String[]{
                who + " приглашает вас в «" + ws + "»",
                "Это общее пространство в " + app + ": документы, задачи и встречи команды в одном месте. Вы " + can + ".",
                "Внутри, например:",
                in.signup() ? "Создать аккаунт и войти" : "Принять приглашение",
                in.signup() ? "Аккаунт бесплатный. После регистрации вы сразу попадёте в «" + ws + "»." : null,
                "Вы получили это письмо, потому что " + who + (female(name) ? " пригласила" : " пригласил")
                    + " вас в пространство в " + app + ". Ответ на это письмо получит "
                    + ((name == null || name.isBlank()) ? "пригласивший" : who) + "."};
            case "es" -> new String[]{
                who + " le invita a «" + ws + "»",
                "Es un espacio compartido en " + app + ": documentos, tareas y reuniones del equipo en un solo lugar. Usted " + can + ".",
                "Dentro, por ejemplo:",
                in.signup() ? "Crear una cuenta y entrar" : "Aceptar la invitación",
                in.signup() ? "La cuenta es gratuita. Tras registrarse irá directamente a «" + ws + "»." : null,
                "Recibe este correo porque " + who + " le invitó a un espacio de trabajo en "
                    + app + ". Si responde, la respuesta le llegará a " + who + "."};
            case "en" -> new String[]{
                who + " invited you to “" + ws + "”",
                "It's a shared workspace in " + app + ": the team's documents, tasks and meetings in one place. You " + can + ".",
                "Inside, for example:",
                in.signup() ? "Create an account and join" : "Accept the invitation",
                in.signup() ? "The account is free. After signing up you go straight to “" + ws + "”." : null,
                "You received this email because " + who + " invited you to a workspace in "
                    + app + ". Replying to it reaches " + who + "."};
            // The signup hint key is looked up only for signup invitations; otherwise slot 4 is
            // null, as in the other branches.
            default -> new String[]{
                f(lang, "spaceInvite.heading", "who", who, "ws", ws),
                f(lang, "spaceInvite.lead", "app", app, "can", can),
                f(lang, "spaceInvite.inside"),
                f(lang, in.signup() ? "spaceInvite.buttonSignup" : "spaceInvite.buttonAccept"),
                in.signup() ? f(lang, "spaceInvite.signupHint", "ws", ws) : null,
                f(lang, "spaceInvite.why", "who", who, "app", app)};
        };

        // person receives the raw sender, which may be null, while the subject pair is built
        // separately and keeps its {name} placeholder.
        ReminderTexts.MailBuilder m = ReminderTexts.MailBuilder.loop(lang, SPACE_INVITE, brand)
            .person(in.from()).subject(spaceInviteSubject(lang))
            .heading(t[0]).p(t[1]);

        // With no documents, neither the label t[2] nor any entry is added.
        if (!docs.isEmpty()) {
            m.small(t[2]);
            for (Doc d : docs) {
                // A document with a preview image becomes a preview linking to the invitation URL.
                // One without an image becomes a bulleted paragraph with its name only.
                if (d.previewUrl() != null) {
                    m.preview(d.previewUrl(), in.url(), d.name());
                } else {
                    m.p("• " + d.name());
                }
            }
        }

        // For an invitation to an existing account t[4] is null here.
        m.button(t[3], in.url()).small(t[4]);
        apps(m, lang, app, apps);
        // The opt-out label comes from accessUnsubscribe, which roleChanged also uses, and signup
        // receives the return path from the record.
        return m.why(t[5])
            .unsubscribe(in.unsubscribeUrl(), accessUnsubscribe(lang))
            .signup(in.returnPath())
            .letter();
    }

    // ------------------------------------------------------------------ 2. the role changed

    static String can(String lang, RoleType role) {
        // A null role is handled as RoleType.mP. mO and mSO share one text, and any other role, mP
        // included, falls to the default. Each phrase follows "Вы", "Usted" or "You" in the lead,
        // so it starts with a lower-case verb.
        RoleType r = role == null ? RoleType.mP : role;
        return switch (lang(lang)) {
            case "ru" -> switch (r) {
                case mO, mSO -> "сможете всё: править, приглашать людей и управлять пространством";
                case mA -> "сможете править и приглашать людей";
                case mG -> "сможете просматривать";
                default -> "сможете просматривать и править";
            };
            case "es" -> switch (r) {
                case mO, mSO -> "podrá hacerlo todo: editar, invitar a personas y gestionar el espacio";
                case mA -> "podrá editar e invitar a personas";
                case mG -> "podrá verlo";
                default -> "podrá verlo y editarlo";
            };
            case "en" -> switch (r) {
                case mO, mSO -> "can do everything: edit, invite people and manage the workspace";
                case mA -> "can edit and invite people";
                case mG -> "can view";
                default -> "can view and edit";
            };
            // Other languages pick the LoopMailTexts key with a nested switch on the same role
            // grouping.
            default -> f(lang(lang), switch (r) {
                case mO, mSO -> "can.owner";
                case mA -> "can.admin";
                case mG -> "can.guest";
                default -> "can.member";
            });
        };
    }

    public static String roleWord(String lang, RoleType role) {
        // Unlike can, this gives mO and mSO separate words; a null role again counts as
        // RoleType.mP and lands on the default word.
        RoleType r = role == null ? RoleType.mP : role;
        return switch (lang(lang)) {
            case "ru" -> switch (r) {
                case mO -> "владелец";
                case mSO -> "совладелец";
                case mA -> "администратор";
                case mG -> "гость (только просмотр)";
                default -> "участник";
            };
            case "es" -> switch (r) {
                case mO -> "propietario";
                case mSO -> "copropietario";
                case mA -> "administrador";
                case mG -> "invitado (solo lectura)";
                default -> "participante";
            };
            case "en" -> switch (r) {
                case mO -> "owner";
                case mSO -> "co-owner";
                case mA -> "admin";
                case mG -> "guest (view only)";
                default -> "member";
            };
            default -> f(lang(lang), switch (r) {
                case mO -> "role.owner";
                case mSO -> "role.coOwner";
                case mA -> "role.admin";
                case mG -> "role.guest";
                default -> "role.member";
            });
        };
    }

    /** The opt-out line of the access letters. */
    static String accessUnsubscribe(String lang) {
        // The label of the unsubscribe link in both the workspace invitation and the role-change
        // letter.
        return switch (lang(lang)) {
            case "ru" -> "Не получать письма о доступе";
            case "es" -> "No recibir correos sobre accesos";
            case "en" -> "Stop access emails";
            default -> f(lang(lang), "access.unsubscribe");
        };
    }

    /**
     * kind is read only by the Russian texts, where it selects the object noun and the button
     * (null meaning the workspace). The other languages ignore it.
     */
    public record RoleChanged(String lang, ReminderTexts.Sender by, SharedWithYouLetter.Kind kind,
                              String objectName, RoleType role, String url,
                              String returnPath, String unsubscribeUrl) {
    }

    /**
     * name is used only to choose the Russian verb form; all the subject texts keep the {name}
     * placeholder rather than the name itself.
     */
    public static ReminderTexts.Subject roleChangedSubject(String lang, String name) {
        return switch (lang(lang)) {
            case "ru" -> new ReminderTexts.Subject(
                "{name} " + (female(name) ? "изменила" : "изменил") + " ваш доступ",
                "Ваш доступ изменён");
            case "es" -> new ReminderTexts.Subject("{name} cambió su acceso",
                "Su acceso ha cambiado");
            case "en" -> new ReminderTexts.Subject("{name} changed your access",
                "Your access has changed");
            default -> new ReminderTexts.Subject(f(lang(lang), "roleChanged.subject"),
                f(lang(lang), "roleChanged.subjectNoName"));
        };
    }

    /**
     * Builds the access-change letter from the event record: role noun, role phrase and object
     * label are derived first, then placed by slot into the chain.
     */
    public static ReminderTexts.Letter roleChanged(RoleChanged ev, SendLinkMail.Brand brand) {
        brand = brand(brand);
        String lang = lang(ev.lang());
        String name = ev.by() == null ? null : ev.by().name();
        String who = who(lang, name);
        // A missing or blank object name becomes "…"; a present one is trimmed.
        String obj = (ev.objectName() == null || ev.objectName().isBlank()) ? "…" : ev.objectName().trim();
        // The role becomes both a noun (roleWord) and an ability phrase (can), and both treat null
        // as RoleType.mP.
        String role = roleWord(lang, ev.role());
        String can = can(lang, ev.role());
        String app = brand.name();

        // Slots: 0 heading, 1 role sentence, 2 button, 3 why line. Russian fills slot 2 by object
        // kind, while the other languages use a fixed "Open" text.
        String[] t = switch (lang) {
            case "ru" -> new String[]{
                who + " " + (female(name) ? "изменила" : "изменил") + " ваш доступ к "
                    + whatRu(ev.kind()) + " «" + obj + "»",
                "Ваша роль теперь — " + role + ". Вы " + can + ".",
                openRu(ev.kind()),
                "Вы получили это письмо, потому что " + who + (female(name) ? " изменила" : " изменил")
                    + " ваш доступ в " + app + ". Ответ на это письмо получит "
                    + ((name == null || name.isBlank()) ? "тот, кто изменил доступ" : who) + "."};
            case "es" -> new String[]{
                who + " cambió su acceso a «" + obj + "»",
                "Su función ahora es: " + role + ". Usted " + can + ".",
                "Abrir",
                "Recibe este correo porque " + who + " cambió su acceso en " + app
                    + ". Si responde, la respuesta le llegará a " + who + "."};
            case "en" -> new String[]{
                who + " changed your access to “" + obj + "”",
                "Your role is now: " + role + ". You " + can + ".",
                "Open",
                "You received this email because " + who + " changed your access in "
                    + app + ". Replying to it reaches " + who + "."};
            // The object label is passed to the heading under the placeholder name "name", while
            // the inviter goes under "who".
            default -> new String[]{
                f(lang, "roleChanged.heading", "who", who, "name", obj),
                f(lang, "roleChanged.role", "role", role, "can", can),
                f(lang, "roleChanged.open"),
                f(lang, "roleChanged.why", "who", who, "app", app)};
        };

        // Unlike the invitation, this letter has no hint or apps footer; the button links to
        // ev.url().
        return ReminderTexts.MailBuilder.loop(lang, ROLE_CHANGED, brand).person(ev.by())
            .subject(roleChangedSubject(lang, name))
            .heading(t[0]).p(t[1])
            .button(t[2], ev.url())
            .why(t[3])
            .unsubscribe(ev.unsubscribeUrl(), accessUnsubscribe(lang))
            .signup(ev.returnPath())
            .letter();
    }

    /**
     * Returns the Russian noun in the dative form that follows "к" in the heading. Null means the
     * workspace, and any kind not listed falls back to the document noun.
     */
    private static String whatRu(SharedWithYouLetter.Kind kind) {
        if (kind == null) {
            return "пространству";
        }
        return switch (kind) {
            case FOLDER -> "папке";
            case PAGE -> "странице";
            case FORM -> "форме";
            case FLOW -> "схеме";
            case PROJECT -> "проекту";
            case TASK -> "задаче";
            default -> "документу";
        };
    }

    /** The button of the Russian {@link #roleChanged} letter, by the kind of the object. */
    private static String openRu(SharedWithYouLetter.Kind kind) {
        // Same kind mapping as whatRu, but in the accusative form that follows "Открыть".
        if (kind == null) {
            return "Открыть пространство";
        }
        return switch (kind) {
            case FOLDER -> "Открыть папку";
            case PAGE -> "Открыть страницу";
            case FORM -> "Открыть форму";
            case FLOW -> "Открыть схему";
            case PROJECT -> "Открыть проект";
            case TASK -> "Открыть задачу";
            default -> "Открыть документ";
        };
    }

    // ------------------------------------------------------------------ 3. the contact invite

    /**
     * The subject of the contact invitation; falls back to subjects without the product name
     * when those are rejected.
     */
    public static ReminderTexts.Subject contactInviteSubject(String lang, String app) {
        // A null or blank app is replaced by a fixed product name; any other value is trimmed.
        String name = (app == null || app.isBlank()) ? "Layers" : app.trim();
        // Each branch hands named a pair that mentions the product and a fallback pair without it,
        // each with and without {name}.
        return switch (lang(lang)) {
            case "ru" -> named("{name} приглашает вас в " + name,
                "Вас пригласили в " + name,
                "{name} приглашает вас", "Вас пригласили");
            case "es" -> named("{name} le invita a " + name,
                "Le han invitado a " + name,
                "{name} le invita", "Le han invitado");
            case "en" -> named("{name} invited you to " + name,
                "You're invited to " + name,
                "{name} invited you", "You're invited");
            // Other languages use four keys; only the pair that mentions the product receives the
            // app placeholder.
            default -> named(f(lang(lang), "contactInvite.subject", "app", name),
                f(lang(lang), "contactInvite.subjectNoName", "app", name),
                f(lang(lang), "contactInvite.subjectPlain"), f(lang(lang), "contactInvite.subjectPlainNoName"));
        };
    }

    /**
     * Builds the contact invitation from the sender and the two URLs, with texts placed by slot
     * into the chain.
     */
    public static ReminderTexts.Letter contactInvite(String lang, ReminderTexts.Sender from, String url,
                                                     String unsubscribeUrl, SendLinkMail.Brand brand) {
        brand = brand(brand);
        lang = lang(lang);
        String name = from == null ? null : from.name();
        String who = who(lang, name);
        String app = brand.name();

        // Slots: 0 heading, 1 lead, 2 button, 3 hint, 4 why line, 5 opt-out label. The opt-out
        // text here names the product instead of coming from accessUnsubscribe.
        String[] t = switch (lang) {
            case "ru" -> new String[]{
                who + " приглашает вас в " + app,
                who + " работает в " + app + " — с документами, подписями и встречами — и хочет добавить вас в контакты: так проще делиться файлами, отправлять на подпись и созваниваться.",
                "Принять приглашение",
                "Аккаунт бесплатный, регистрация — минута.",
                "Вы получили это письмо, потому что " + who + (female(name) ? " указала" : " указал")
                    + " ваш адрес, приглашая вас в " + app + ". Мы больше не напишем, если вы не ответите. Ответ на письмо получит "
                    + ((name == null || name.isBlank()) ? "пригласивший" : who) + ".",
                "Не получать приглашения в " + app};
            case "es" -> new String[]{
                who + " le invita a " + app,
                who + " trabaja en " + app + " — documentos, firmas y reuniones — y quiere añadirle a sus contactos: así es más fácil compartir archivos, enviar a firmar y hacer llamadas.",
                "Aceptar la invitación",
                "La cuenta es gratuita; registrarse lleva un minuto.",
                "Recibe este correo porque " + who + " indicó su dirección al invitarle a " + app + ". No volveremos a escribirle si no responde. Si responde, la respuesta le llegará a " + who + ".",
                "No recibir invitaciones a " + app};
            case "en" -> new String[]{
                who + " invited you to " + app,
                who + " works in " + app + " — documents, signatures and meetings — and wants to add you as a contact: it makes sharing files, sending for signature and calls easier.",
                "Accept the invitation",
                "The account is free; signing up takes a minute.",
                "You received this email because " + who + " entered your address to invite you to " + app + ". We won't write again if you don't respond. Replying reaches " + who + ".",
                "Stop invitations to " + app};
            default -> new String[]{
                f(lang, "contactInvite.heading", "who", who, "app", app),
                f(lang, "contactInvite.lead", "who", who, "app", app),
                f(lang, "contactInvite.button"), f(lang, "contactInvite.hint"),
                f(lang, "contactInvite.why", "who", who, "app", app),
                f(lang, "contactInvite.unsubscribe", "app", app)};
        };

        // The subject is built from brand.name(), so its fallback applies when the brand name is
        // blank. Unlike the two access letters, this chain has no signup step.
        return ReminderTexts.MailBuilder.loop(lang, CONTACT_INVITE, brand).person(from)
            .subject(contactInviteSubject(lang, app))
            .heading(t[0]).p(t[1])
            .button(t[2], url).small(t[3])
            .why(t[4])
            .unsubscribe(unsubscribeUrl, t[5])
            .letter();
    }

    // ------------------------------------------------------------------ 4. the application code

    /**
     * The one-time code letter of an application, sent as a service letter. Without an
     * application name the brand's name is used.
     */
    public static ReminderTexts.Letter appCode(String lang, String app, String code, int minutes,
                                               SendLinkMail.Brand brand) {
        brand = brand(brand);
        lang = lang(lang);
        // Without an app name the brand's name is shown; e.g. app "  " with a null brand uses
        // SendLinkMail.Brand.DEFAULT's name.
        String name = (app == null || app.isBlank()) ? brand.name() : app.trim();
        // The number is printed as given, e.g. 10 gives "10". No singular or plural form is
        // chosen, and zero or negative values are not checked.
        String mins = String.valueOf(minutes);

        // Slots: 0 subject with the code, 1 heading, 2 lead, 3 validity, 4 why line, 5 plain
        // subject that fixed uses when slot 0 is rejected.
        String[] t = switch (lang) {
            case "ru" -> new String[]{
                "Код подтверждения: " + code,
                "Ваш код для " + name,
                "Введите этот код в приложении " + name + ", чтобы подтвердить аккаунт:",
                "Код действует " + mins + " минут. Никому его не сообщайте — мы никогда не просим продиктовать код.",
                "Вы получили это письмо, потому что в приложении " + name + " попросили код для этого адреса. Если это были не вы — ничего не делайте: без кода вход не произойдёт.",
                "Код подтверждения"};
            case "es" -> new String[]{
                "Su código de confirmación: " + code,
                "Su código para " + name,
                "Introduzca este código en la aplicación " + name + " para confirmar su cuenta:",
                "El código es válido durante " + mins + " minutos. No lo comparta: nunca le pediremos que nos lo diga.",
                "Recibe este correo porque en la aplicación " + name + " se pidió un código para esta dirección. Si no fue usted, no haga nada: sin el código nadie entrará.",
                "Código de confirmación"};
            case "en" -> new String[]{
                "Your confirmation code: " + code,
                "Your code for " + name,
                "Enter this code in the " + name + " app to confirm your account:",
                "The code is valid for " + mins + " minutes. Don't share it — we never ask you to read a code out.",
                "You received this email because the " + name + " app asked for a code for this address. If it wasn't you, do nothing: without the code nobody gets in.",
                "Confirmation code"};
            default -> new String[]{
                f(lang, "appCode.subject", "code", code),
                f(lang, "appCode.heading", "app", name),
                f(lang, "appCode.lead", "app", name),
                f(lang, "appCode.validity", "minutes", mins),
                f(lang, "appCode.why", "app", name),
                f(lang, "appCode.subjectPlain")};
        };

        // The code appears twice, once in the subject text and once through code(code), and the
        // validity line follows it.
        return ReminderTexts.MailBuilder.loop(lang, APP_CODE, brand).service()
            .subject(fixed(t[0], t[5])).heading(t[1]).p(t[2]).code(code).small(t[3])
            .why(t[4]).letter();
    }

    private static String who(String lang, String name) {
        // A given name is trimmed and used as is, so the same string appears in headings, why
        // lines and reply targets.
        if (name != null && !name.isBlank()) {
            return name.trim();
        }
        // Without a name this returns a localized word for a colleague, read from common.colleague
        // in other languages.
        return switch (lang(lang)) {
            case "ru" -> "Коллега";
            case "es" -> "Un colega";
            case "en" -> "A colleague";
            default -> f(lang(lang), "common.colleague");
        };
    }

    /**
     * A Russian heuristic on the first name: names ending in "а" or "я" count as female,
     * except a few male names with those endings.
     */
    static boolean female(String name) {
        // Null or blank names count as not female, so the Russian texts fall back to the masculine
        // verb forms.
        if (name == null || name.isBlank()) {
            return false;
        }
        // Only the first whitespace-separated word is examined, lower-cased with Locale.ROOT; e.g.
        // "  Анна Петрова" gives "анна", which ends in "а" and returns true.
        String first = name.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        // The three listed names end in "а" or "я" yet return false; e.g. "Илья Иванов" gives
        // "илья", so the result is false.
        return !(first.equals("никита") || first.equals("илья") || first.equals("кузьма"))
            && (first.endsWith("а") || first.endsWith("я"));
    }
}
