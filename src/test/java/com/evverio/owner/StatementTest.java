package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: the owner's tenant statement and its shared PDF. */
@RunWith(RobolectricTestRunner.class)
public class StatementTest {
    private Ui ui;

    @Before public void setUp() throws Exception { ui = new Ui(); }
    @After public void tearDown() { ui.close(); }

    @Test public void statementShowsLedgerAndSharesPdfThroughContentUri() throws Exception {
        Ui.Fixture f = ui.owner();
        String month = YearMonth.now(ZoneId.of("Africa/Nairobi")).toString();
        for (long amount : new long[]{400_000, 100_000})
            ui.call("POST", "/payments", f.token, "lease_id", f.lease, "amount_minor", amount, "rent_month", month,
                "received_date", month + "-01", "method", "Cash", "reference", "R" + amount);
        String voided = ui.call("GET", "/records", f.token).getJSONArray("payments").getJSONObject(1).getString("id");
        ui.call("POST", "/payments/" + voided + "/void", f.token, "reason", "Entered twice");
        ui.startSignedIn(f.session).tap("Tenants").more("Amina Wanjiru").menu("View statement / share PDF");
        ui.await("Tenant statement").await("Payment: KES 4000.00 | " + month + "-01 | Cash");
        String screen = ui.screen();
        assertTrue(screen, screen.contains("VOIDED payment: KES 1000.00") && screen.contains("Correction: Entered twice"));
        // The tenancy began last month at KES 10,000, so last month closes owing 10,000. This
        // month then owes 10,000 + 10,000 − 4,000 = 16,000, because the voided 1,000 is not
        // counted.
        assertTrue(screen, screen.contains("Balance: KES 16,000.00"));
        ui.tap("Share PDF");
        Intent chooser = null;
        // Makes up to 500 tries, 20 ms apart, and idles the main looper on each try until the
        // activity has started the chooser.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(20);
            ui.idle();
            chooser = shadowOf(ui.activity()).getNextStartedActivity();
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evverio.owner.hostedtest.statements", uri.getAuthority());
        assertEquals("application/pdf", ui.activity().getContentResolver().getType(uri));
        String pdf;
        try (InputStream in = ui.activity().getContentResolver().openInputStream(uri)) {
            // ISO-8859-1 maps each byte to exactly one character, so the binary PDF survives
            // decoding and its text can be searched.
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf, pdf.contains("Tenant: Amina Wanjiru") && pdf.contains("VOIDED payment") && pdf.contains("Page 1 of 1"));
    }
}
