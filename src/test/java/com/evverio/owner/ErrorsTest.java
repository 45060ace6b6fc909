/*
 * Checks how rejected requests and an expired session reach the user. A 404 from a wrong server
 * path must show plain wording followed by a report of the request, and an expired session must
 * send the user back to the sign-in choice.
 */
package com.evverio.owner;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J27: rejections in the user's words, the diagnostics report, and an expired session. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    private Ui ui;

    @Before public void setUp() throws Exception { ui = new Ui(); }
    @After public void tearDown() { ui.close(); }

    @Test public void rejectionWithoutDetailAddsDiagnosticsReport() throws Exception {
        ui.owner();
        // Replacing the API path makes sign-in get a 404 HTML answer, as the expected report below
        // shows.
        ui.start().tap("Server settings").form("Save address", Map.of("Server address", ui.backend.base().replace("/api/index.php", "/missing")));
        ui.type("Phone number", "0700000001").type("Password", "password1").tap("Sign in as house owner");
        ui.await("This information is no longer available. Please refresh and try again.\n\nF-Manage 1.17.2-test · Owner sign-in\n"
            + "HTTP: 404 · POST · text/html\nServer reference: not supplied\nClient reference: ");
        String screen = ui.screen();
        // The client reference must be 36 hex digits and dashes, and the connection lines must
        // show a direct link to the loopback address.
        assertTrue(screen, screen.matches("(?s).*Client reference: [0-9a-f-]{36}\nUTC: .*\nClient: OkHttp · http/1.1 · unknown\n"
            + "DNS: .*\nConnected address: 127.0.0.1\nProxy: DIRECT\nNetwork: .*"));
    }

    @Test public void expiredSessionReturnsToSignIn() throws Exception {
        ui.startSignedIn(ui.owner().session);
        ui.backend.expireSessions();
        ui.tap("Refresh").await("Your session has expired. Please sign in again.");
        assertTrue(ui.screen().contains("Choose how to sign in"));
    }
}
