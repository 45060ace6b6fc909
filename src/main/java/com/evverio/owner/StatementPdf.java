/*
 * Turns a statement JSON object into text lines and renders them into a paginated A4 PDF in the
 * app cache. lines() builds the per-month ledger, and write() adds a lease and totals header,
 * wraps every line to the page width, places 45 lines per page and returns the new file. Amounts
 * arrive as integer minor units and are formatted by cash(). Missing numeric keys read as 0.
 */
package com.evverio.owner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StatementPdf {
    /**
     * Uses scale 2 with no grouping separators: 123456 gives "KES 1234.56" and -5 gives "KES
     * -0.05".
     */
    private static String cash(long cents) {
        return "KES " + BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * For each month, payments are matched by exact equality of rent_month and the month label.
     * The full payments array is rescanned per month. Without a months array, only the heading and
     * the closing notes are returned.
     */
    static List<String> lines(JSONObject statement) {
        List<String> lines = new ArrayList<>();
        lines.add("Monthly ledger (accounting month, not receipt date)");
        JSONArray months = statement.optJSONArray("months");
        JSONArray payments = statement.optJSONArray("payments");
        if (months != null) {
            for (int index = 0; index < months.length(); index++) {
                JSONObject month = months.optJSONObject(index);
                lines.add(month.optString("month"));
                lines.add("Opening debt: " + cash(month.optLong("opening_balance_minor")) +
                    " | Opening credit: " + cash(month.optLong("opening_credit_minor")));
                lines.add("Rent charged: " + cash(month.optLong("charge_minor")) +
                    " | Paid: " + cash(month.optLong("received_minor")));
                if (payments != null) {
                    for (int paymentIndex = 0; paymentIndex < payments.length(); paymentIndex++) {
                        JSONObject payment = payments.optJSONObject(paymentIndex);
                        if (payment.optString("rent_month").equals(month.optString("month"))) {
                            // A payment counts as voided when void_reason is present and not null;
                            // voided payments are still listed, with their own label and a
                            // correction line.
                            lines.add((payment.isNull("void_reason") ? "Payment: " : "VOIDED payment: ") +
                                cash(payment.optLong("amount_minor")) + " | " +
                                payment.optString("received_date") + " | " +
                                payment.optString("method"));
                            if (!payment.isNull("reference") && !payment.optString("reference").isEmpty())
                                lines.add("Receipt: " + payment.optString("reference"));
                            if (!payment.isNull("void_reason"))
                                lines.add("Correction: " + payment.optString("void_reason"));
                        }
                    }
                }
                lines.add("Closing debt: " + cash(month.optLong("balance_minor")) +
                    " | Closing credit: " + cash(month.optLong("credit_minor")));
                lines.add("");
            }
        }
        lines.add("Unpaid rent carries forward. Voided receipts are excluded from totals.");
        lines.add("Full monthly rent applies; no daily proration. Figures are through the selected accounting month.");
        return lines;
    }

    static File write(Context context, JSONObject statement) throws Exception {
        File directory = new File(context.getCacheDir(), "statements");
        // Returns when the directory already exists; otherwise it must be created.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create directory");
        File[] previous = directory.listFiles();
        // Files older than 604,800,000 ms (seven days) are removed; a failed delete is ignored.
        if (previous != null) for (File file : previous)
            if (file.lastModified() < System.currentTimeMillis() - 604_800_000L) file.delete();

        // Unlike the opt reads, this throws when "lease" is missing, before any PDF work starts.
        JSONObject lease = statement.getJSONObject("lease");
        List<String> lines = new ArrayList<>();
        lines.add("Tenant: " + lease.optString("tenant_name"));
        lines.add("Phone: " + lease.optString("phone"));
        lines.add("Hostel: " + statement.optString("hostel") + " | HOUSE " + statement.optString("house"));
        lines.add("Through: " + statement.optString("through_month") + " | Generated: " +
            statement.optString("generated_at"));
        lines.add("Total charges: " + cash(statement.optLong("total_charges_minor")) +
            " | Total paid: " + cash(statement.optLong("total_paid_minor")));
        lines.add("Balance: " + cash(statement.optLong("balance_minor")) + " | Credit: " +
            cash(statement.optLong("credit_minor")));
        lines.add("");
        lines.addAll(lines(statement));

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(11f);
        textPaint.setColor(Color.rgb(42, 39, 54));
        List<String> wrapped = new ArrayList<>();
        for (String item : lines) {
            // drawText does not break lines, so embedded line breaks are flattened to spaces.
            String text = item.replace('\n', ' ').replace('\r', ' ');
            if (text.isEmpty()) { wrapped.add(""); continue; }
            while (!text.isEmpty()) {
                // 515 points is the text width between the 40-point margins, matching the rule
                // drawn from x=40 to x=555.
                int count = textPaint.breakText(text, true, 515f, null);
                // Forcing at least one char guarantees progress even when a single glyph is wider
                // than the line.
                if (count <= 0) count = 1;
                if (count < text.length()) {
                    // If the cut falls mid-word, it moves back to the last space within the limit.
                    // A word with no earlier space is hard-broken. The remainder is trimmed so the
                    // next line does not start with a space.
                    int space = text.lastIndexOf(' ', count);
                    if (space > 0) count = space;
                }
                wrapped.add(text.substring(0, count));
                text = text.substring(count).trim();
            }
        }

        // A random name means repeated exports never overwrite each other.
        File output = new File(directory, UUID.randomUUID() + ".pdf");
        PdfDocument document = new PdfDocument();
        try {
            int linesPerPage = 45;
            // Ceiling division with a minimum of one page: 91 lines give (91+44)/45 = 3 pages.
            int pageCount = Math.max(1, (wrapped.size() + linesPerPage - 1) / linesPerPage);
            for (int pageNumber = 0; pageNumber < pageCount; pageNumber++) {
                // 595×842 points is A4; page numbers are 1-based.
                PdfDocument.Page page = document.startPage(
                    new PdfDocument.PageInfo.Builder(595, 842, pageNumber + 1).create());
                Canvas canvas = page.getCanvas();
                Paint heading = new Paint(Paint.ANTI_ALIAS_FLAG);
                heading.setColor(Color.rgb(73, 65, 121));
                heading.setTextSize(22f);
                heading.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                canvas.drawText("F-Manage | Tenant statement", 40f, 48f, heading);
                heading.setTextSize(10f);
                // The same paint is reused at 10pt for the footer and, after that, for the rule
                // under the title.
                canvas.drawText("Page " + (pageNumber + 1) + " of " + pageCount, 40f, 815f, heading);
                canvas.drawLine(40f, 62f, 555f, 62f, heading);
                int start = pageNumber * linesPerPage;
                // Rows begin at y=86 and step 16 points, so row 45 sits at 790, above the footer
                // at 815.
                for (int row = 0; row < linesPerPage && start + row < wrapped.size(); row++)
                    canvas.drawText(wrapped.get(start + row), 40f, 86f + row * 16f, textPaint);
                document.finishPage(page);
            }
            try (FileOutputStream stream = new FileOutputStream(output)) { document.writeTo(stream); }
        } catch (Exception exception) {
            output.delete();
            throw exception;
        } finally {
            document.close();
        }
        return output;
    }
}
