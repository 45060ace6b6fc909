/*
 * Drives the account flows through the sign-in and settings screens: SMS password reset for both
 * roles, linking a phone to an email-only owner, and changing the password. Each test gets fresh
 * ui, f and tenant values from setUp and reads SMS codes from the backend's sent messages. Each
 * flow ends by signing in with the new credentials, so it passes only if the changed account
 * really works.
 */
package com.evverio.owner;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6, J7 and J23: password reset by SMS, linking an email account's phone, changing the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Ui ui;
    private Ui.Fixture f;
    private JSONObject tenant;

    @Before public void setUp() throws Exception {
        ui = new Ui();
        f = ui.owner();
        tenant = ui.tenant(f);
    }
    @After public void tearDown() { ui.close(); }

    /**
     * Takes the last six characters of the newest SMS as the code, so it relies on the message
     * ending in the code; with no SMS sent, get(-1) throws.
     */
    private String code() { String last = ui.backend.sms.get(ui.backend.sms.size() - 1); return last.substring(last.length() - 6); }

    private void signIn(String phone, String password, String button, String workspace) throws Exception {
        ui.type("Phone number", phone).type("Password", password).tap(button).await(workspace);
    }

    @Test public void ownerResetsPasswordBySms() throws Exception {
        ui.start().type("Phone number", "0700000001").tap("Forgot password?").tap("Send SMS code").await("Enter your SMS code");
        // Dropping the first digit leaves five digits, which the form must refuse before any reset
        // happens.
        ui.form("Reset password", Map.of("6-digit SMS code", code().substring(1), "New password (minimum 8 characters)", "newpass12",
            "Type new password again", "newpass12")).await("Enter the six numbers from your SMS.");
        // Only the code field is given here, so the passwords typed in the refused attempt must
        // still be in the form.
        ui.form("Reset password", Map.of("6-digit SMS code", code())).await("Password reset. Sign in with your phone number and new password.");
        // A second code request straight after a successful reset must hit the 60-second wait.
        ui.tap("OK").type("Phone number", "0700000001").tap("Forgot password?").tap("Send SMS code").await("Wait 60 seconds before requesting another code.");
        ui.tap("Close");
        signIn("0700000001", "newpass12", "Sign in as house owner", "Owner · Olive");
    }

    @Test public void tenantResetsPasswordBySms() throws Exception {
        ui.start().tap("Tenant").type("Phone number", "0712345678").tap("Forgot password?").await("Tenant: send reset code");
        ui.tap("Send SMS code").await("Enter your SMS code");
        ui.form("Reset password", Map.of("6-digit SMS code", code(), "New password (minimum 8 characters)", "newpass12",
            "Type new password again", "newpass12")).await("Password reset.");
        ui.tap("OK").await("Sign in as tenant");
        signIn("0712345678", "newpass12", "Sign in as tenant", "Tenant · Amina Wanjiru");
    }

    @Test public void linkExistingOwnerAccountFromServerSettings() throws Exception {
        ui.backend.addEmailOwner("Oldie", "old@example.com", "oldpass12");
        ui.start().tap("Server settings").tap("Link existing owner account");
        // The wrong password is tried first; the retry below changes only the password, relying on
        // the email and phone fields keeping their text.
        ui.form("Link phone number", Map.of("Previous owner email", "old@example.com", "Existing password", "wrongpass",
            "Your phone number", "0700000099")).await("The email or password is not right.");
        ui.form("Link phone number", Map.of("Existing password", "oldpass12")).await("Phone linked.");
        ui.tap("OK");
        signIn("0700000099", "oldpass12", "Sign in as house owner", "Owner · Oldie");
    }

    private void changePassword(JSONObject session, String button, String workspace) throws Exception {
        ui.startSignedIn(session).tap("Account settings").menu("Change password");
        // Comparing references picks the current password and phone that belong to the session
        // passed in.
        ui.form("Save new password", Map.of("Current password", session == tenant ? "tenant123" : "password1",
            "New password (minimum 8 characters)", "changed12", "Type the new password again", "changed13"));
        // The confirmation differs by one character, so the save must be refused before the
        // matching retry.
        ui.await("The new passwords do not match.");
        ui.form("Save new password", Map.of("Type the new password again", "changed12")).await("Password changed. Sign in with your new password.");
        ui.tap("OK").await("Choose how to sign in");
        // After the change the app must be back at the sign-in choice, showing the button for the
        // same role.
        assertTrue(ui.screen().contains(button));
        signIn(session == tenant ? "0712345678" : "0700000001", "changed12", button, workspace);
    }

    @Test public void ownerChangesPassword() throws Exception {
        changePassword(f.session, "Sign in as house owner", "Owner · Olive");
    }

    @Test public void tenantChangesPassword() throws Exception {
        changePassword(tenant, "Sign in as tenant", "Tenant · Amina Wanjiru");
    }
}
