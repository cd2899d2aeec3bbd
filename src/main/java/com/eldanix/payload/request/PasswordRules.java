/*
 * Defines a 6–64 character, space-free password rule as a regex, a user-facing message and a
 * null-safe check.
 */
package com.eldanix.payload.request;

import java.util.regex.Pattern;

/**
 * Password strength rules.
 */
public final class PasswordRules {

  public static final int MIN_LENGTH = 6;
  public static final int MAX_LENGTH = 64;
  /** Visible characters only, no spaces; compiled for {@link #isAcceptable}. */
  public static final String PATTERN = "^[\\p{Graph}]{" + MIN_LENGTH + "," + MAX_LENGTH + "}$";

  public static final String MESSAGE =
      "The password must contain " + MIN_LENGTH + "\u2013" + MAX_LENGTH + " visible characters with no spaces.";

  private static final Pattern COMPILED = Pattern.compile(PATTERN);

  private PasswordRules() {}

  public static boolean isAcceptable(String password) {
    // Null returns false, and matches() requires the whole string to fit, so "abc12" (5 chars) or
    // "abc 123" (contains a space) fails.
    return password != null && COMPILED.matcher(password).matches();
  }
}
