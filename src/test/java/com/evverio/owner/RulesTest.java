/*
 * Unit tests, run without Robolectric, of the rules the screens rely on. FriendlyErrors turns a
 * status, path and server detail into user wording, and NaturalOrder sorts labels.
 * NetworkDiagnostics builds the request report, and StatementPdf turns a statement JSON into text
 * lines. Each test fixes expected outputs for chosen edge inputs.
 */
package com.evverio.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: error wording, label order, the diagnostics report, statement lines. */
public class RulesTest {
    private static final String CHECK = "Please check the information you entered and try again.";

    @Test public void friendlyErrorsDecideByStatusPathAndDetail() {
        // The SMS reset path gets its own wording on a 502, and the database text in the detail is
        // never shown.
        assertEquals("We couldn’t send your code. Wait 60 seconds, check your messages, then try again.",
            FriendlyErrors.http(502, "/auth/tenant/sms-reset/request", "SQLSTATE"));
        assertEquals("The service is temporarily unavailable. Please try again later.", FriendlyErrors.http(500, "/records", "Plain words"));
        String hint = "Check your phone number, password and whether you selected House owner or Tenant.";
        // A 401 on either sign-in path gives the sign-in hint, while a 401 elsewhere means the
        // session expired, whatever the detail says.
        assertEquals(hint, FriendlyErrors.http(401, "/auth/login", ""));
        assertEquals(hint, FriendlyErrors.http(401, "/auth/tenant/login", ""));
        assertEquals("Your session has expired. Please sign in again.", FriendlyErrors.http(401, "/auth/password", "Wrong"));
        // A 429 whose detail speaks of the 60-second wait gets that wording, and any other 429
        // gets the general one.
        assertEquals("Wait 60 seconds before requesting another code.", FriendlyErrors.http(429, "/x", "Wait 60 seconds now"));
        assertEquals("Too many attempts. Please wait a few minutes and try again.", FriendlyErrors.http(429, "/x", "Slow down"));
        assertEquals("This house already has a tenant.", FriendlyErrors.http(409, "/leases", "This house already has a tenant."));
        assertEquals(CHECK, FriendlyErrors.http(422, "/leases", "Invalid PHP input"));
        assertEquals(CHECK, FriendlyErrors.http(400, "/leases", "Line one\nline two"));
        assertEquals(CHECK, FriendlyErrors.http(422, "/leases", "x".repeat(241)));
        // Without a usable detail each status gets its own sentence, and an unlisted status such
        // as 302 gets the generic one.
        assertEquals("We couldn’t complete this request. Please contact support if it continues.", FriendlyErrors.http(403, "/x", "<html>"));
        assertEquals("This information is no longer available. Please refresh and try again.", FriendlyErrors.http(404, "/x", "Gone"));
        assertEquals("These details conflict with an existing record. Please refresh and check them.", FriendlyErrors.http(409, "/x", ""));
        assertEquals("We couldn’t complete this request. Please try again later.", FriendlyErrors.http(302, "/x", "Moved"));
    }

    @Test public void naturalOrderReadsNumbersCaseAndPrefixes() {
        assertTrue(NaturalOrder.compare("Apple 9", "Apple 10") < 0);
        // Numbers compare by value, so 9 sorts before 10, and with equal values the form with
        // leading zeros comes first.
        assertTrue(NaturalOrder.compare("House 007", "House 8") < 0);
        assertTrue(NaturalOrder.compare("07", "7") < 0);
        // Letters compare without case, a prefix sorts before the longer label, and outer spaces
        // are ignored.
        assertTrue(NaturalOrder.compare("apple 2", "Banana 1") < 0);
        assertTrue(NaturalOrder.compare("Unit", "Unit A") < 0);
        assertEquals(0, NaturalOrder.compare(" Unit 1 ", "Unit 1"));
        // Twenty-one digits are beyond the range of long, so the digits must be compared without
        // overflowing.
        assertTrue(NaturalOrder.compare("99999999999999999999", "100000000000000000000") < 0);
    }

    @Test public void diagnosticsFilterServerValuesAndHintNonJsonRejections() {
        // The media type is lowercased and its charset dropped, and a reference made of letters,
        // digits, dash and underscore is kept.
        String report = NetworkDiagnostics.describe(403, "GET", "/records", "text/HTML; charset=UTF-8", "edge-42_a", "client-1");
        assertTrue(report, report.startsWith("A non-JSON response rejected this request."));
        assertTrue(report, report.contains("API request\nHTTP: 403 · GET · text/html\nServer reference: edge-42_a\nClient reference: client-1\n"));
        // A reference containing a space and "!" shows as not supplied, and a null content type
        // shows as unknown.
        report = NetworkDiagnostics.describe(400, "POST", "/auth/tenant/login", null, "bad id!", "c");
        assertTrue(report, report.startsWith("A non-JSON") && report.contains("Tenant sign-in\nHTTP: 400 · POST · unknown\nServer reference: not supplied"));
        // A JSON rejection and a 404 get no non-JSON hint, so the report opens directly with the
        // app line.
        assertTrue(NetworkDiagnostics.describe(403, "GET", "/x", "application/json", null, "c").startsWith("F-Manage"));
        assertTrue(NetworkDiagnostics.describe(404, "GET", "/x", "text/html", null, "c").startsWith("F-Manage"));
    }

    @Test public void statementLinesMatchPaymentsToMonths() throws Exception {
        JSONObject statement = new JSONObject("{months:[{month:'2026-01',opening_balance_minor:0,charge_minor:100000,received_minor:40000,"
            + "balance_minor:60000},{month:'2026-02'}],payments:[{rent_month:'2026-01',amount_minor:40000,received_date:'2026-01-03',"
            + "method:'Cash',reference:'R1',void_reason:null},{rent_month:'2026-01',amount_minor:5000,received_date:'2026-01-04',"
            + "method:'M-Pesa',reference:'',void_reason:'Entered twice'},{rent_month:'2026-03',amount_minor:1}]}");
        // The first month shows 100000 minor as KES 1000.00 charged and 40000 as 400.00 paid,
        // leaving 600.00 closing debt, and the voided 5000 payment is still listed with its
        // reason.
        List<String> lines = StatementPdf.lines(statement);
        assertEquals(Arrays.asList("Monthly ledger (accounting month, not receipt date)", "2026-01",
            "Opening debt: KES 0.00 | Opening credit: KES 0.00", "Rent charged: KES 1000.00 | Paid: KES 400.00",
            "Payment: KES 400.00 | 2026-01-03 | Cash", "Receipt: R1", "VOIDED payment: KES 50.00 | 2026-01-04 | M-Pesa",
            "Correction: Entered twice", "Closing debt: KES 600.00 | Closing credit: KES 0.00", "", "2026-02",
            "Opening debt: KES 0.00 | Opening credit: KES 0.00", "Rent charged: KES 0.00 | Paid: KES 0.00",
            "Closing debt: KES 0.00 | Closing credit: KES 0.00", ""), lines.subList(0, 15));
        // An empty statement still yields three lines.
        assertEquals(3, StatementPdf.lines(new JSONObject()).size());
    }
}
