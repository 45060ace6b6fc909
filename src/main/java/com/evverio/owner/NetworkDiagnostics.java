/*
 * Formats a plain-text report of a rejected request for the user to copy. Server-supplied values
 * are checked against strict patterns before they are included, and a hint is added when a 400 or
 * 403 came back without JSON.
 */
package com.evverio.owner;

import java.time.Instant;
import java.util.Locale;

/** Builds the safe, copyable facts users need when an environment rejects a request. */
final class NetworkDiagnostics {
  static String describe(int status, String method, String path, String contentType,
                         String serverRequestId, String clientRequestId) {
    // Keeps only the media type before ';', lowercased, e.g. "text/HTML; charset=UTF-8" becomes
    // "text/html". Anything not shaped like type/subtype, or longer than 64 chars, becomes
    // "unknown".
    String type = contentType == null ? "unknown" : contentType.split(";", 2)[0]
      .trim().toLowerCase(Locale.ROOT);
    if (!type.matches("[a-z-]+/[a-z0-9.+-]+") || type.length() > 64) type = "unknown";
    String route = path.startsWith("/auth/tenant/login") ? "Tenant sign-in"
      : path.equals("/auth/login") ? "Owner sign-in" : "API request";
    // A server ID is shown only if it is 1–80 letters, digits, underscores or hyphens. The client
    // ID is inserted as given.
    String server = serverRequestId != null && serverRequestId.matches("[a-zA-Z0-9_-]{1,80}")
      ? serverRequestId : "not supplied";
    // "unknown" also counts as non-JSON, so a 403 with no Content-Type gets the hint.
    String protectionHint = (status == 400 || status == 403) && !type.equals("application/json") ?
      "A non-JSON response rejected this request. Share these details for diagnosis.\n" : "";
    return protectionHint + "F-Manage 1.17.2-test · " + route + "\nHTTP: " + status +
      " · " + method + " · " + type + "\nServer reference: " + server +
      "\nClient reference: " + clientRequestId + "\nUTC: " + Instant.now().toString();
  }
}
