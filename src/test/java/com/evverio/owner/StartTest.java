/*
 * Launches the app's main activity fresh under Robolectric and checks that its first screen offers
 * the choice between signing in as house owner or as tenant.
 */
package com.evverio.owner;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensSignInWithOwnerAndTenantChoice() {
        AndroidKeyStoreStandIn.install();
        FManageActivity activity = Robolectric.buildActivity(FManageActivity.class).setup().get();
        String screen = Screen.text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Choose how to sign in"));
        assertTrue(screen, screen.contains("House owner"));
        assertTrue(screen, screen.contains("Tenant"));
        assertTrue(screen, screen.contains("Sign in as house owner"));
    }
}
