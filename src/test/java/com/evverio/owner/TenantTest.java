package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J25, J26, J22 and the tenant's J21: the tenant workspace and M-Pesa requests. */
@RunWith(RobolectricTestRunner.class)
public class TenantTest {
    private static final String NOW = YearMonth.now(ZoneId.of("Africa/Nairobi")).toString();
    private Ui ui;
    private Ui.Fixture f;
    private JSONObject tenant;

    @Before public void setUp() throws Exception {
        ui = new Ui();
        f = ui.owner();
        tenant = ui.tenant(f);
    }
    @After public void tearDown() { ui.close(); }

    private String pay(long amount, String month) throws Exception {
        return ui.call("POST", "/payments", f.token, "lease_id", f.lease, "amount_minor", amount, "rent_month", month,
            "received_date", NOW + "-01", "method", "Cash", "reference", "R" + amount).getString("id");
    }

    @Test public void myRentOverviewAndPayments() throws Exception {
        pay(300_000, YearMonth.parse(NOW).minusMonths(1).toString());
        pay(400_000, NOW);
        ui.call("POST", "/payments/" + pay(100_000, NOW) + "/void", f.token, "reason", "Entered twice");
        ui.startSignedIn(tenant).await("My rent");
        String screen = ui.screen();
        // Last month charged KES 10,000 and got 3,000, which leaves 7,000 in arrears. This month's
        // total due is 7,000 + 10,000 = 17,000, and after 4,000 paid the tenant still owes 13,000.
        // The 7,000 of recorded payments is 3,000 + 4,000, with the voided 1,000 left out.
        assertTrue(screen, screen.contains("Amount you still owe\nKES 13,000.00\nPaid this month\nKES 4,000.00\n"
            + "All recorded payments\nKES 7,000.00\nYour credit\nKES 0.00\nTotal due this month\nKES 17,000.00\nAmina Wanjiru"));
        assertTrue(screen, screen.contains("Partially paid"));
        ui.tap("Payments").await("Voided: Entered twice");
        screen = ui.screen();
        assertTrue(screen, screen.contains("KES 4,000.00") && !screen.contains("KES 3,000.00"));
        assertFalse(screen.contains("Payment actions"));
    }

    @Test public void payWithMpesaSavesRequestChecksAgainAndRetriesSameId() throws Exception {
        // An amount of 0 is below the 1–150,000 range, so the form answers with the range message
        // instead of a pending request.
        ui.startSignedIn(tenant).tap("Pay rent · M-Pesa").form("Pay with M-Pesa", Map.of("Amount (whole KES)", "0"));
        ui.await("Enter KES 1–150,000.");
        ui.form("Pay with M-Pesa", Map.of("Amount (whole KES)", "2500")).await("Payment pending.");
        JSONObject request = ui.call("GET", "/gateway/requests", tenant.getString("access_token")).getJSONArray("requests").getJSONObject(0);
        assertEquals(250_000, request.getLong("amount_minor"));
        // The call log is cleared so that the next check sees only calls made after the 15 seconds
        // pass.
        ui.backend.calls.clear();
        // Moves the main looper's clock 15 seconds forward and runs anything the app scheduled in
        // that time; the test expects a status check among those tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        ui.await("Payment pending.");
        for (int i = 0; i < 100 && ui.backend.calls.isEmpty(); i++) Thread.sleep(20);
        assertEquals("GET /gateway/status/" + request.getString("id"), ui.backend.calls.get(0));
        ui.tap("Close").tap("Pay rent · M-Pesa").await("Previous payment request").tap("Retry same request").await("Payment pending.");
        assertEquals(1, ui.call("GET", "/gateway/requests", tenant.getString("access_token")).getJSONArray("requests").length());
        assertTrue(ui.backend.calls.contains("POST /gateway/pay"));
    }

    @Test public void ownerSeesMpesaRequestsWithTenantNameAndChecksOne() throws Exception {
        ui.call("POST", "/gateway/pay", tenant.getString("access_token"), "request_id", "req-1", "phone", "0712345678",
            "amount_kes", 1500, "rent_month", NOW);
        ui.startSignedIn(f.session).tap("Payments").tap("M-Pesa requests").await("Amina Wanjiru · KES 1,500.00 · pending");
        // Taps the first row of the requests list shown in the latest alert dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ui.await("Payment pending. Complete the prompt if one appears.");
        assertTrue(ui.backend.calls.contains("GET /gateway/status/req-1"));
    }

    @Test public void tenantOpensOwnStatement() throws Exception {
        pay(400_000, NOW);
        ui.startSignedIn(tenant).tap("Statement / share PDF").await("Tenant statement");
        assertTrue(ui.backend.calls.contains("GET /statement?month=" + NOW));
        assertTrue(ui.screen().contains("Payment: KES 4000.00 | " + NOW + "-01 | Cash"));
    }
}
