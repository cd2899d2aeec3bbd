package com.eldanix.cards;

import com.eldanix.consent.ConsentService;
import com.eldanix.consent.MarketingUnsubscribeTokens;
import com.eldanix.model.EmailType;
import com.eldanix.model.User;
import com.eldanix.service.EmailDeliveryQueueService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The install-card outreach timer: at most {@value #MAX_SENDS} install-pitch mails per user, spaced after
 * the first prompt, written into the shared email spool.
 *
 * <p>These mails are marketing, so consent and the unsubscribe config are checked first; a user who opted
 * out, or an environment that cannot render an unsubscribe link, receives no mail and is never counted as
 * having received one.
 */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CardInstallMailService {

  /** Mails per user on this channel. */
  static final int MAX_SENDS = 3;

  /** Delay after the first prompt before the Nth mail (index N-1): T+1d, T+3d, T+7d. */
  static final List<Duration> AFTER_FIRST_PROMPT =
      List.of(Duration.ofDays(1), Duration.ofDays(3), Duration.ofDays(7));

  /** Mails are at least this far apart. */
  static final Duration MIN_GAP = Duration.ofHours(20);

  /**
   * Part of the ledger key and the spool key; the column allows 32 characters.
   */
  static final String CHANNEL = "mobile";

  private final CardInstallMailRepository attempts;
  private final ConsentService consents;
  private final MarketingUnsubscribeTokens unsubscribe;
  private final EmailDeliveryQueueService mail;
  private final Clock clock;
  private final String publicBaseUrl; // app.public-url — base of the unsubscribe link when set

  @Autowired
  public CardInstallMailService(CardInstallMailRepository attempts, ConsentService consents,
      MarketingUnsubscribeTokens unsubscribe, EmailDeliveryQueueService mail,
      @Value("${app.public-url:}") String publicBaseUrl) {
    this(attempts, consents, unsubscribe, mail, Clock.systemUTC(), publicBaseUrl);
  }

  CardInstallMailService(CardInstallMailRepository attempts, ConsentService consents,
      MarketingUnsubscribeTokens unsubscribe, EmailDeliveryQueueService mail, Clock clock,
      String publicBaseUrl) {
    this.attempts = attempts;
    this.consents = consents;
    this.unsubscribe = unsubscribe;
    this.mail = mail;
    this.clock = clock;
    this.publicBaseUrl = publicBaseUrl;
  }

  /**
   * Sends the next due mail if the timer says so. Returns whether a mail was spooled — {@code false} covers
   * every deliberate no-op (no consent, no unsubscribe config, cap reached, before the clock, cooldown).
   *
   * @param linkBase client origin the install link is built on
   * @param appName  product name for the mail body and subject
   */
  @Transactional
  public boolean sendDue(User user, Instant firstPromptAt, String linkBase, String appName) {
    if (user == null || user.getId() == null || user.getEmail() == null || user.getEmail().isBlank()) {
      return false;
    }
    if (firstPromptAt == null) return false; // never prompted yet — nothing to be due against
    if (linkBase == null || linkBase.isBlank()) return false;
    // Consent before the ledger: a blocked send never consumes one of the user's attempts.
    if (!consents.marketingAllowed(user.getId()) || !unsubscribe.enabled()) return false;

    // A new row starts at sentCount 0 and is saved only after a mail is spooled.
    CardInstallMail row = attempts.findById(new CardInstallMailId(user.getId(), CHANNEL)).orElseGet(() -> {
      CardInstallMail created = new CardInstallMail();
      created.setUserId(user.getId());
      created.setChannel(CHANNEL);
      return created;
    });
    int sent = row.getSentCount();
    Instant now = clock.instant();
    // Must come before the schedule lookup: it keeps sent a valid index into AFTER_FIRST_PROMPT,
    // whose size must equal MAX_SENDS.
    if (sent >= MAX_SENDS) return false;
    // Example: first prompt at T with one mail sent means the second is due at T+3d.
    if (now.isBefore(firstPromptAt.plus(AFTER_FIRST_PROMPT.get(sent)))) return false;
    // Example: if mail 1 went out late at T+2d23h, mail 2 waits until T+3d19h, not T+3d.
    if (row.getLastSentAt() != null
        && row.getLastSentAt().toInstant().plus(MIN_GAP).isAfter(now)) {
      return false;
    }

    int ordinal = sent + 1; // the Nth mail, 1-based
    // Normalized language, used for both the text and the spool entry.
    String lang = CardInstallMailTexts.lang(user.getLang());
    String base = trimSlash(linkBase);
    String installUrl = base + "/go?src=mail" + ordinal;
    // app.public-url wins when set; otherwise the unsubscribe link uses the client origin.
    String unsubscribeUrl = unsubscribe.linkFor(publicBaseUrl == null || publicBaseUrl.isBlank() ? base : publicBaseUrl, user.getId());
    CardInstallMailTexts.Mail content =
        CardInstallMailTexts.mail(lang, ordinal, appName, firstName(user), installUrl, unsubscribeUrl);

    // The last string is a key unique per user, channel and ordinal.
    mail.enqueue(EmailType.NOTIFICATION, user.getId(), user.getEmail(), Map.of(
        "template", "cards-install-mobile-" + ordinal,
        "lang", lang,
        "subject", content.subject(),
        "body", content.html(),
        "downloadUrl", installUrl,
        "unsubscribeUrl", unsubscribeUrl), "cards-install:" + user.getId() + ":" + CHANNEL + ":" + ordinal,
        List.of());

    // Advanced only after enqueue; a RuntimeException from enqueue rolls back the transaction and
    // leaves the count unchanged.
    row.setSentCount(ordinal);
    row.setLastSentAt(Date.from(now));
    attempts.save(row);
    return true;
  }

  private static String firstName(User user) {
    if (user.getFirstName() != null && !user.getFirstName().isBlank()) return user.getFirstName().trim();
    // Falls back to the first word of the full name: "Ann Lee" gives "Ann".
    if (user.getName() != null && !user.getName().isBlank()) return user.getName().trim().split("\\s+")[0];
    return null;
  }

  private static String trimSlash(String url) {
    String trimmed = url.trim();
    while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
    return trimmed;
  }
}
