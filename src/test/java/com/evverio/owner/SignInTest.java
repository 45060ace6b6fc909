/*
 * Covers the sign-in screen: setting the server address, registering an owner, owner sign-in with
 * a wrong then a right password, and tenant sign-in. Each test starts from a fresh ui made in
 * setUp and passes only when the expected workspace heading appears.
 */
package com.evverio.owner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J2–J5: server settings, register, owner and tenant sign-in through the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Ui ui;

    @Before public void setUp() throws Exception { ui = new Ui(); }
    @After public void tearDown() { ui.close(); }

    @Test public void serverSettingsRefusesBadAddressAndSavesGoodOne() throws Exception {
        // Built directly rather than through ui.start(), and the first sign-in below must ask for
        // a server address, so none is set yet.
        ui.controller = Robolectric.buildActivity(FManageActivity.class).setup();
        ui.register("Olive", "0700000001");
        ui.type("Phone number", "0700000001").type("Password", "password1").tap("Sign in as house owner");
        ui.await("Tap Server settings to set your server address.");
        // Text that is not a URL is refused, while the backend address with a trailing slash is
        // accepted.
        ui.tap("Server settings").type("Server address", "not a url").tap("Save address").await("Enter a valid server URL.");
        ui.type("Server address", ui.backend.base() + "/").tap("Save address");
        ui.type("Phone number", "0700000001").type("Password", "password1").tap("Sign in as house owner");
        ui.await("Owner · Olive");
    }

    @Test public void registerOpensOwnerWorkspaceAndEmptyPhoneIsRefused() throws Exception {
        ui.start().tap("New house owner? Create an account");
        // Create account is tapped with no phone number first and must be refused.
        ui.type("Name", "Olive").type("Password (minimum 8 characters)", "password1").tap("Create account");
        ui.await("Enter your name, phone number and a password of at least 8 characters.");
        ui.type("Phone number", "0700000001").tap("Create account").await("Owner · Olive");
        ui.await("Your rental portfolio");
    }

    @Test public void ownerSignInLoadsWorkspaceAndWrongPasswordGivesHint() throws Exception {
        ui.owner();
        ui.start().type("Phone number", "0700000001").type("Password", "wrongpass1").tap("Sign in as house owner");
        // A wrong password gives a hint that also asks which role was selected.
        ui.await("Check your phone number, password and whether you selected House owner or Tenant.");
        ui.type("Password", "password1").tap("Sign in as house owner").await("Owner · Olive");
        ui.await("Rent to follow up · 1");
        assertTrue(ui.screen().contains("Amina Wanjiru"));
    }

    @Test public void tenantSignInOpensMyRent() throws Exception {
        ui.tenant(ui.owner());
        ui.start().tap("Tenant").type("Phone number", "0712345678").type("Password", "tenant123").tap("Sign in as tenant");
        ui.await("Tenant · Amina Wanjiru").await("My rent");
        String screen = ui.screen();
        // A tenant gets Overview and Payments but no HOSTELS tab.
        assertTrue(screen.contains("Overview") && screen.contains("Payments"));
        assertFalse(screen.contains("HOSTELS"));
    }
}
