/*
 * Maps a transport failure or an HTTP status, together with the request path and the server's
 * detail text, to one sentence for the user. 5xx, 401 and 429 are decided first, so server text is
 * never shown for them. The detail is passed through only for 400, 403, 409 and 422, and only when
 * it passes the technical-content filter.
 */
package com.evverio.owner;

import java.util.Locale;

/** Converts technical backend/client failures into the short language users need. */
final class FriendlyErrors {
    static String connection() {
        return "Couldn’t connect. Check your internet connection and try again.";
    }

    static String http(int status, String path, String detail) {
        if (status >= 500) {
            // Any path containing "sms" anywhere gets the code-sending message.
            return path.contains("sms")
                ? "We couldn’t send your code. Wait 60 seconds, check your messages, then try again."
                : "The service is temporarily unavailable. Please try again later.";
        }
        if (status == 401) {
            // Both "/auth/login" and "/auth/tenant/login" end with "/login" and get the
            // credentials hint.
            return path.endsWith("/login")
                ? "Check your phone number, password and whether you selected House owner or Tenant."
                : "Your session has expired. Please sign in again.";
        }
        if (status == 429) {
            return detail.startsWith("Wait 60 seconds")
                ? "Wait 60 seconds before requesting another code."
                : "Too many attempts. Please wait a few minutes and try again.";
        }
        // Detail counts as technical if it is empty, longer than 240 chars, has a line break, or
        // contains any listed fragment in any letter case; e.g. "Invalid PHP input" lowercases to
        // contain "php" and is replaced with generic text.
        boolean technical = detail.isEmpty() || detail.length() > 240 ||
            detail.contains("\n") || detail.contains("\r") ||
            detail.toLowerCase(Locale.ROOT).matches(
                ".*(sqlstate|http|endpoint|request.id|reference:|mobitech|php|curl|certificate|recovery code|retry key|dsn|<|>).*"
            );
        if ((status == 400 || status == 403 || status == 409 || status == 422) && !technical) return detail;
        if (status == 403) return "We couldn’t complete this request. Please contact support if it continues.";
        if (status == 404) return "This information is no longer available. Please refresh and try again.";
        if (status == 409) return "These details conflict with an existing record. Please refresh and check them.";
        if (status == 400 || status == 422) return "Please check the information you entered and try again.";
        // Any status not handled above lands here, including 402 and 3xx codes, since redirects
        // are not followed.
        return "We couldn’t complete this request. Please try again later.";
    }
}
