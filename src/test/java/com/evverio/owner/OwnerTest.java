/*
 * Exercises the owner workspace end to end: overview figures, month choice, hostels, houses,
 * tenants, tenancies and payments. Data is set up either through ui.call with API paths or through
 * the screens, and then the visible text is checked. NOW and LAST are the current and previous
 * month in Nairobi time. Amounts sent in minor units show on screen divided by 100; for example,
 * 200_000 shows as KES 2,000.00.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8–J20 and J24: the owner workspace through FManageActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OwnerTest {
    private static final String NOW = YearMonth.now(ZoneId.of("Africa/Nairobi")).toString();
    /**
     * minusMonths rolls over the year, so in January LAST is December of the year before.
     */
    private static final String LAST = YearMonth.parse(NOW).minusMonths(1).toString();
    private Ui ui;
    private Ui.Fixture f;

    @Before public void setUp() throws Exception { ui = new Ui(); f = ui.owner(); }
    @After public void tearDown() { ui.close(); }

    /** Adds hostel Cedar with houses A (Brian, KES 5,000 from this month, KES 2,000 paid) and B (vacant). */
    private String cedar() throws Exception {
        // Cedar gets two houses and only A gets a lease, so B stays vacant for the vacancy and
        // add-tenant tests.
        String cedar = ui.call("POST", "/properties", f.token, "name", "Cedar", "address", "Ngong Road").getString("id");
        String a = ui.call("POST", "/units", f.token, "property_id", cedar, "label", "A").getString("id");
        ui.call("POST", "/units", f.token, "property_id", cedar, "label", "B");
        // 500_000 minor units is KES 5,000; the 200_000 paid below leaves KES 3,000 owing this
        // month.
        String brian = ui.call("POST", "/leases", f.token, "unit_id", a, "tenant_name", "Brian Otieno", "phone", "0722000111",
            "rent_minor", 500_000, "due_day", 28, "start_date", NOW + "-01").getString("id");
        pay(brian, 200_000, NOW);
        return brian;
    }

    private String pay(String lease, long amount, String month) throws Exception {
        // The reference is built from the amount, so two payments of the same amount share a
        // reference.
        return ui.call("POST", "/payments", f.token, "lease_id", lease, "amount_minor", amount, "rent_month", month,
            "received_date", NOW + "-01", "method", "Cash", "reference", "R" + amount).getString("id");
    }

    private String endedLease() throws Exception {
        // Ends the f.lease tenancy on the 20th of last month and returns the id from the answer.
        return ui.call("POST", "/leases/" + f.lease + "/end", f.token, "end_date", YearMonth.parse(LAST).atDay(20).toString()).getString("id");
    }

    @Test public void overviewFiguresCardsAndFollowUp() throws Exception {
        cedar();
        // Awaiting the follow-up count first makes sure the overview has loaded before the figures
        // are read.
        ui.startSignedIn(f.session).await("Rent to follow up · 2");
        String screen = ui.screen();
        assertTrue(screen, screen.contains("Rent collected  ›\nKES 2,000.00"));
        // 23,000 is the Maple tenant's 20,000 outstanding plus Cedar A's 3,000; the 25,000 total
        // due below equals that plus the 2,000 collected.
        assertTrue(screen, screen.contains("Outstanding balance  ›\nKES 23,000.00"));
        assertTrue(screen, screen.contains("Total due · rent + arrears  ›\nKES 25,000.00"));
        assertTrue(screen, screen.contains("Previous unpaid rent  ›\nKES 10,000.00"));
        // House B is the one vacant house, and HOUSE 1 and A are occupied.
        assertTrue(screen, screen.contains("Vacant houses  ›\n1\nOccupied houses  ›\n2"));
        ui.tap("Amina Wanjiru, Maple · HOUSE 1, KES 20,000.00 outstanding. Tap to record payment.");
        ui.await("Record payment").await("Amina Wanjiru · Maple · HOUSE 1");
        // The vacancy card opens the house list with the Vacant filter chosen, so only HOUSE B may
        // show.
        ui.tap("Close").tap("Vacant houses: 1, tap to open").await("Show houses");
        assertEquals("Vacant", ui.spinner("Show houses").getSelectedItem());
        screen = ui.screen();
        assertTrue(screen, screen.contains("HOUSE B") && !screen.contains("HOUSE A") && !screen.contains("HOUSE 1"));
    }

    @Test public void monthChoiceReloadsAndViewStateSurvivesRecreate() throws Exception {
        // Typing LAST into the rent month and applying must reload the figures for that month.
        ui.startSignedIn(f.session).tap("Month · " + NOW).type("Rent month", LAST).tap("Apply");
        ui.await("Month · " + LAST).await("Total due · rent + arrears  ›\nKES 10,000.00");
        ui.tap("HOSTELS").pick(ui.spinner("Show houses"), "Occupied").tap("Refresh").await("1 houses");
        // Recreating the activity must keep the chosen month, tab, filter and search box, as the
        // checks below confirm.
        ui.controller.recreate();
        ui.await("Month · " + LAST).await("1 houses");
        assertEquals("Occupied", ui.spinner("Show houses").getSelectedItem());
        assertTrue(ui.screen().contains("Find hostel or house"));
    }

    @Test public void hostelAddEditDeleteRestore() throws Exception {
        ui.startSignedIn(f.session).tap("HOSTELS").pick(ui.spinner("Show houses"), "Occupied").tap("Add hostel");
        // The filter was on Occupied before adding, and the new hostel has no houses yet; the
        // assertion below expects the list back on All.
        ui.form("Save HOSTEL", Map.of("HOSTEL name", "Baobab", "Location / address", "Kisumu")).await("Baobab");
        assertEquals("All", ui.spinner("Show houses").getSelectedItem());
        ui.more("Baobab").menu("Edit hostel").form("Save HOSTEL", Map.of("HOSTEL name", "Baobab Court")).await("Baobab Court");
        // A deleted hostel leaves the default list and shows again only under the Removed filter
        // until restored.
        ui.more("Baobab Court").menu("Delete hostel").tap("Remove").await("Maple");
        assertFalse(ui.screen().contains("Baobab Court"));
        ui.pick(ui.spinner("Show houses"), "Removed").await("Baobab Court");
        ui.more("Baobab Court").menu("Restore hostel").tap("Restore").await("Show houses").pick(ui.spinner("Show houses"), "All").await("Baobab Court");
    }

    @Test public void houseAddEditMoveRemoveRestore() throws Exception {
        cedar();
        ui.startSignedIn(f.session).tap("HOSTELS").await("HOUSE B");
        ui.more("Maple").menu("Add house").form("Save HOUSE", Map.of("HOUSE number / name", "2")).await("HOUSE 2");
        // A house with a current tenancy cannot be removed, and the app must say so instead.
        ui.more("HOUSE 1").menu("Remove house").tap("Remove").await("End the tenancy in this house before removing it.");
        ui.tap("Close");
        ui.more("HOUSE 2").menu("Edit house");
        // Choosing Cedar in the HOSTEL spinner moves the house; the index check below expects it
        // listed after the Cedar heading.
        ui.pick(ui.spinner("HOSTEL"), "Cedar").form("Save HOUSE", Map.of("HOUSE name / number", "C")).await("HOUSE C");
        assertTrue(ui.screen().indexOf("HOUSE C") > ui.screen().indexOf("Cedar"));
        ui.more("HOUSE C").menu("Remove house").tap("Remove").await("HOUSE B");
        assertFalse(ui.screen().contains("HOUSE C"));
        ui.pick(ui.spinner("Show houses"), "Removed").await("HOUSE C");
        ui.more("HOUSE C").menu("Restore house").tap("Restore").await("Show houses").pick(ui.spinner("Show houses"), "All").await("HOUSE C");
    }

    @Test public void hostelSearchAndFilters() throws Exception {
        cedar();
        ui.startSignedIn(f.session).tap("HOSTELS").await("3 houses");
        // The search matches words across hostel and house names, so "cedar house b" narrows the
        // list to one house.
        ui.type("Find hostel or house", "cedar house b");
        String screen = ui.screen();
        assertTrue(screen, screen.contains("1 houses") && screen.contains("HOUSE B") && !screen.contains("Maple"));
        // Clearing the search and choosing Occupied leaves HOUSE 1 and A, and the Removed filter
        // must then show none.
        ui.type("Find hostel or house", "").pick(ui.spinner("Show houses"), "Occupied").await("2 houses");
        assertFalse(ui.screen().contains("HOUSE B"));
        ui.pick(ui.spinner("Show houses"), "Removed").await("0 houses");
    }

    @Test public void addTenantOnVacantHouse() throws Exception {
        cedar();
        ui.startSignedIn(f.session).tap("Tenants").tap("Add tenant");
        android.widget.Spinner houses = ui.spinner("HOUSE");
        // Only the vacant house B is offered, because the other houses have tenants.
        assertEquals(1, houses.getCount());
        assertEquals("Cedar · B", houses.getSelectedItem());
        // The form is sent without a name first and must be refused.
        ui.form("Save tenant", Map.of("Phone number", "0733000222", "Monthly rent (KES)", "7500"))
            .await("Enter the tenant's name and phone number.");
        ui.form("Save tenant", Map.of("Tenant name", "Chebet")).await("Chebet");
        assertTrue(ui.screen().contains("KES 7,500.00 / month"));
    }

    @Test public void tenantListsFiltersAndSearch() throws Exception {
        cedar();
        ui.startSignedIn(f.session).tap("Tenants").await("2 tenants");
        // The Cedar lease starts this month, so it has no earlier arrears and drops out of this
        // filter.
        ui.pick(ui.spinner("Tenants"), "Previous arrears").await("1 tenant");
        assertFalse(ui.screen().contains("Brian Otieno"));
        // The spaced "0712 345" must still match the Maple tenant's phone number.
        ui.pick(ui.spinner("Tenants"), "All balances").type("Search by name or phone number", "0712 345").await("1 tenant");
        assertTrue(ui.screen().contains("Amina Wanjiru"));
        ui.type("Search by name or phone number", "brian").await("Brian Otieno");
        ui.tap("Unpaid").await("2 tenants");
        // The tenancy is ended and archived through the API, so the screen sees it only after
        // Refresh.
        endedLease();
        ui.call("POST", "/leases/" + f.lease + "/archive", f.token);
        // An archived tenancy leaves the History list and shows only when removed tenancies are
        // included.
        ui.tap("Refresh").await("2 tenants").tap("History").await("0 tenants");
        ui.tap("Show removed tenancies").await("1 tenant");
        assertTrue(ui.screen().contains("Archived tenancy · balance retained"));
    }

    @Test public void editTenantAndSetLogin() throws Exception {
        ui.startSignedIn(f.session).tap("Tenants").await("Amina Wanjiru");
        ui.more("Amina Wanjiru").menu("Edit tenant information");
        ui.form("Save tenant information", Map.of("Tenant name", "Amina W.", "Phone number", "0799000000")).await("Phone: 0799000000");
        ui.more("Amina W.").menu("Set tenant login").form("Save tenant login", Map.of("New password (minimum 8 characters)", "tenant123"));
        ui.await("Phone: 0799000000");
        // Signing in through the API with the edited phone and new password proves that the login
        // was saved with the new number.
        assertEquals("tenant", ui.call("POST", "/auth/tenant/login", null, "phone", "0799000000", "password", "tenant123").getString("role"));
    }

    @Test public void endRemoveAndRestoreTenancy() throws Exception {
        ui.startSignedIn(f.session).tap("Tenants").await("Amina Wanjiru");
        ui.more("Amina Wanjiru").menu("End tenancy").type("End date", YearMonth.parse(LAST).atDay(20).toString()).tap("Confirm end date");
        // Ending on the 20th makes the house vacant from the 21st, and the tenancy moves from the
        // current list to History.
        ui.await("0 tenants").tap("History").await("End date: " + LAST + "-20 · Vacant from " + LAST + "-21");
        ui.more("Amina Wanjiru").menu("Remove from dashboard").tap("Remove").await("0 tenants");
        ui.tap("Show removed tenancies").more("Amina Wanjiru").menu("Restore tenancy").tap("Restore").await("Amina Wanjiru");
        // Restoring must clear archived_at on the lease in the records answer.
        assertTrue(ui.call("GET", "/records", f.token).getJSONArray("leases").getJSONObject(0).isNull("archived_at"));
    }

    @Test public void recordPaymentKeepsKeyUntilConfirmed() throws Exception {
        // A zero amount must be refused before anything is sent.
        ui.startSignedIn(f.session).tap("Record payment").form("Save payment", Map.of("Amount received (KES)", "0"));
        ui.await("Enter the amount received.");
        // While answers are dropped, the app cannot learn whether the payment was saved, so it
        // must keep the payment as pending.
        ui.backend.dropAnswers = true;
        ui.form("Save payment", Map.of("Amount received (KES)", "2500")).await("Couldn’t connect.");
        ui.tap("OK").await("A payment needs confirmation");
        // Signing out is blocked while a payment awaits confirmation.
        ui.tap("Account settings").menu("Sign out").await("Confirm the pending payment before signing out.");
        ui.tap("OK");
        ui.backend.dropAnswers = false;
        ui.tap("Retry pending payment").await("KES 2,500.00");
        assertFalse(ui.screen().contains("A payment needs confirmation"));
        // Exactly one payment on record after the retry shows that the retry did not save it
        // twice.
        assertEquals(1, ui.call("GET", "/records", f.token).getJSONArray("payments").length());
        ui.tap("Overview").await("Rent collected  ›\nKES 2,500.00");
        ui.tap("Account settings").menu("Sign out").await("Choose how to sign in");
    }

    @Test public void paymentsNewestFirstAndCorrection() throws Exception {
        pay(f.lease, 100_000, NOW);
        pay(f.lease, 300_000, NOW);
        ui.startSignedIn(f.session).tap("Payments").await("KES 3,000.00");
        String screen = ui.screen();
        // The newer 3,000 payment must be listed above the older 1,000 payment.
        assertTrue(screen, screen.indexOf("KES 3,000.00") < screen.indexOf("KES 1,000.00"));
        ui.view("Payment actions").performClick();
        // A reason shorter than five characters must be refused.
        ui.menu("Correct payment").form("Void payment", Map.of("Correction reason (5+ characters)", "dup")).await("Give a reason of at least 5 characters.");
        ui.form("Void payment", Map.of("Correction reason (5+ characters)", "Entered twice")).await("Voided: Entered twice");
        // Rent collected must leave out the voided payment.
        ui.tap("Overview").await("Rent collected  ›\nKES 3,000.00");
    }
}
