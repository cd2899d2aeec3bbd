package com.eldanix.analytics;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The guest's session id for the funnel.
 *
 * <p>The id arrives in the header {@code X-Layers-Sid} or the {@code sid} query param.
 * A sid can also be pinned for the current thread with {@link #with}.</p>
 */
public final class GuestSid {

  /** The header the tracker sends on API calls. */
  public static final String HEADER = "X-Layers-Sid";

  /** Query param for pages that can't set a header. */
  public static final String PARAM = "sid";

  private static final Pattern UUID = Pattern.compile(
      "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

  /**
   * A pinned sid takes precedence over whatever the current request carries.
   */
  private static final ThreadLocal<String> BOUND = new ThreadLocal<>();

  private GuestSid() {}

  /**
   * Accepts only the hex 8-4-4-4-12 UUID form after trimming. It is lowercased with Locale.ROOT so
   * both cases map to one sid. Anything else gives null.
   */
  public static String clean(String raw) {
    if (raw == null) return null;
    String v = raw.trim();
    return UUID.matcher(v).matches() ? v.toLowerCase(Locale.ROOT) : null;
  }

  /**
   * The visitor's sid for this request: the pinned one while a {@link #with} body is
   * open, else the lowercased UUID from the tracker header (or the
   * `?sid=` param), else null.
   */
  public static String current() {
    String bound = BOUND.get();
    if (bound != null) return bound;
    try {
      RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
      // Outside a servlet request, for example on a background thread, no attributes are bound and
      // the result is null.
      if (!(attrs instanceof ServletRequestAttributes servlet)) return null;
      HttpServletRequest req = servlet.getRequest();
      String header = clean(req.getHeader(HEADER));
      // An invalid header does not block the query param; it falls through to it.
      return header != null ? header : clean(req.getParameter(PARAM));
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Runs {@code body} with the given sid pinned (if it is a valid UUID), restoring the
   * previously pinned sid afterwards.
   */
  public static <T> T with(String sid, Supplier<T> body) {
    String clean = clean(sid);
    String prev = BOUND.get();
    // An invalid sid leaves any outer pin in place, so the body sees the previous sid.
    if (clean != null) BOUND.set(clean);
    try {
      return body.get();
    } finally {
      // remove() when nothing was pinned before, so a pooled thread does not keep the sid past
      // this call.
      if (prev == null) BOUND.remove();
      else BOUND.set(prev);
    }
  }
}
