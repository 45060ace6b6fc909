/*
 * Runs the whole rental-management app in one activity and builds every view in code. On start it
 * reads the saved session from vault, then shows either the sign-in form or the workspace, which
 * loads /records into data and the selected month's /dashboard into dash. Every tab redraws from
 * those two JSON snapshots, so a refresh followed by render is how any change becomes visible. The
 * shared busy flag lets only one network action run at a time and makes most taps do nothing while
 * one runs. The pending string is kept in vault and holds an unconfirmed payment across restarts
 * until the server accepts it, and several flows refuse to go on while it is set.
 */
package com.evverio.owner;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FManageActivity extends Activity {
    /**
     * When non-empty, this overrides any stored server address and hides the Server settings link;
     * when empty, the address typed in serverSettings is used instead.
     */
    private static final String API_BASE = "";
    private static final int BG = Color.WHITE;
    private static final int MUTED = Color.rgb(90, 90, 90);
    /**
     * Read from resources in onCreate, so it is an instance field; every view helper uses it and
     * must not run before it is set.
     */
    private int INK;
    private Api api; private SecureStore vault;
    /**
     * data holds the /records response with arrays keyed properties, units, leases and payments;
     * dash holds the /dashboard response for month. Both are replaced with empty objects on
     * sign-in, sign-out and 401, so screens never show another session's records.
     */
    private JSONObject data = new JSONObject(), dash = new JSONObject();
    /**
     * month is always a YearMonth string such as 2024-03 in the Nairobi zone, and the dashboard
     * query and payment filters compare against that exact text. tab must equal one of the labels
     * built in workspace, because render switches on it.
     */
    private String month = YearMonth.now(ZoneId.of("Africa/Nairobi")).toString(), tab = "Overview";
    /**
     * pending is a JSON string {key, body} for a payment that has not been confirmed. It mirrors
     * the vault entry of the same name and blocks new payments and sign-out while non-empty.
     */
    private String owner = "Owner", ownerId = "", pending = "";
    private boolean busy = false, tenantMode = false;
    /**
     * Bound to the main looper so scheduled M-Pesa status checks run on the UI thread; every
     * scheduled check is removed in onDestroy, when the status dialog is dismissed, and when a
     * final status arrives.
     */
    private final Handler paymentPoll = new Handler(Looper.getMainLooper());
    /**
     * root is rebuilt by shell on every screen change; content is the scroll body of the workspace
     * and stays null on the sign-in screen, which makes render a no-op there.
     */
    private LinearLayout root, content;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        INK = getColor(R.color.brand_primary);
        api = new Api(this); vault = new SecureStore(this);
        // Only the view state is restored from the bundle; the session itself always comes from
        // vault below.
        if (state != null) {
            month = state.getString("month", month);
            tab = state.getString("tab", tab);
            houseFilter = state.getString("house_filter", houseFilter);
            houseQuery = state.getString("house_query", houseQuery);
            tenantFilter = state.getString("tenant_filter", tenantFilter);
        }
        // A tab value saved under the older Properties label is mapped to HOSTELS so render still
        // finds a case for it.
        if (tab.equals("Properties")) tab = "HOSTELS";
        try {
            // When the built-in server differs from the one stored, every session key is removed
            // first, so a token issued by one server is never sent to another.
            if (!API_BASE.isEmpty() && !vault.get("server").equals(API_BASE)) {
                for (String key : new String[]{"token", "owner", "owner_id", "pending", "role"}) vault.remove(key);
                vault.put("server", API_BASE);
            }
            api.base = API_BASE.isEmpty() ? vault.get("server") : API_BASE;
            api.token = vault.get("token"); owner = vault.get("owner");
            ownerId = vault.get("owner_id"); pending = vault.get("pending");
            tenantMode = vault.get("role").equals("tenant");
        } catch (Exception e) { api.token = ""; vault.remove("token"); }
        // The workspace is drawn before the data arrives; refresh sets busy, so the first render
        // shows Loading until both requests finish.
        if (api.token.isEmpty()) login(false); else { workspace(); refresh(); }
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("month", month);
        state.putString("tab", tab);
        state.putString("house_filter", houseFilter);
        state.putString("house_query", houseQuery);
        state.putString("tenant_filter", tenantFilter);
    }

    /**
     * Scheduled status checks are removed before the api is closed, so no delayed check can fire
     * against a closed client.
     */
    @Override public void onDestroy() { paymentPoll.removeCallbacksAndMessages(null); api.close(); super.onDestroy(); }
    /**
     * Converts density-independent pixels to pixels; with density 2.75, dp(12) is 33.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private GradientDrawable bg(int color) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(12)); return g; }
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setPadding(0, dp(5), 0, dp(5));
        if (bold) t.setTypeface(null, android.graphics.Typeface.BOLD); return t;
    }
    /**
     * Every button runs its action only when busy is false, so a second tap during a request is
     * ignored.
     */
    private Button button(String s, Runnable action) {
        Button b = new Button(this); b.setText(s); b.setTextSize(15); b.setAllCaps(false);
        b.setTextColor(Color.WHITE); b.setBackgroundTintList(null); b.setBackground(bg(INK)); b.setMinHeight(dp(48));
        // Buttons fill the row width and wrap their height.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(0, dp(8), 0, dp(8)); b.setLayoutParams(p);
        b.setOnClickListener(v -> { if (!busy) action.run(); }); return b;
    }
    /**
     * A compact outlined button; danger switches the text, stroke and ripple to red for
     * destructive actions. It reuses button, so the busy check still applies.
     */
    private Button smallAction(String s, boolean danger, Runnable action) {
        Button b = button(s, action); int color = danger ? Color.rgb(183, 28, 33) : INK;
        b.setTextColor(color); b.setTextSize(13); b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(12), dp(4), dp(12), dp(4));
        GradientDrawable outline = bg(danger ? Color.rgb(255, 242, 242) : Color.WHITE);
        outline.setCornerRadius(dp(8)); outline.setStroke(dp(1), color);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(
                danger ? Color.rgb(255, 215, 215) : Color.rgb(232, 228, 245)), outline, null);
        b.setBackground(ripple); b.setElevation(0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48));
        p.setMargins(0, dp(2), dp(10), dp(2)); b.setLayoutParams(p); return b;
    }
    /**
     * A card adds itself to content as it is created, so content must be non-null. List renderers
     * point content at a sub-list for a moment so their cards land inside it.
     */
    private LinearLayout card() { LinearLayout c = column(); c.setPadding(dp(18), dp(16), dp(18), dp(16)); GradientDrawable cardDrawable = bg(Color.WHITE); cardDrawable.setStroke(dp(1), Color.rgb(215, 215, 215)); c.setBackground(cardDrawable);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(0, dp(7), 0, dp(7));
        content.addView(c, p); return c; }
    /**
     * An empty label adds no heading; the hint is still set to the label, so searchField sets its
     * own prompt afterwards.
     */
    private EditText field(LinearLayout parent, String label, String value, int inputType) {
        if (!label.isEmpty()) parent.addView(text(label, 14, MUTED, true));
        EditText e = new EditText(this); e.setSingleLine(true); e.setTextSize(16); e.setInputType(inputType); e.setText(value);
        e.setTextColor(INK); e.setPadding(dp(12), dp(12), dp(12), dp(12)); GradientDrawable fieldBg = bg(Color.WHITE); fieldBg.setStroke(dp(2), MUTED); e.setBackground(fieldBg); e.setHint(label); e.setHintTextColor(MUTED);
        e.setMinHeight(dp(52));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.setMargins(0,0,0,dp(12)); parent.addView(e,p); return e;
    }
    /**
     * The spinner lists values in the given order, so callers rely on positions matching their own
     * lists.
     */
    private Spinner pick(LinearLayout parent, String label, List<String> values) {
        parent.addView(text(label, 14, MUTED, true)); Spinner s = new Spinner(this);
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(a);
        parent.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52))); return s; }
    /**
     * Trims surrounding spaces; every form reads its text through this except passwords, which are
     * sent untrimmed.
     */
    private String val(EditText e) { return e.getText().toString().trim(); }
    /**
     * Parses KES text into cents: 1500.5 gives 150050. Text such as 12.345 becomes 1234.5, and
     * longValueExact throws ArithmeticException; empty or comma text throws NumberFormatException.
     * Form.finish catches both and shows its decimal-places message.
     */
    private long cents(EditText e) { return new BigDecimal(val(e)).movePointRight(2).longValueExact(); }
    /**
     * Formats cents as shillings with grouping and two decimals: 150050 gives KES 1,500.50.
     */
    private String cash(long cents) { return "KES " + String.format(Locale.US, "%,.2f", BigDecimal.valueOf(cents, 2)); }
    /**
     * Takes alternating key and value arguments. An odd count or a non-String key throws inside
     * the loop and surfaces as IllegalArgumentException.
     */
    private JSONObject obj(Object... p) { JSONObject o = new JSONObject(); try {
        for (int i = 0; i < p.length; i += 2) o.put((String) p[i], p[i + 1]); return o;
    } catch (Exception e) { throw new IllegalArgumentException(e); } }
    /**
     * Builds a fresh list on every call, so callers may sort or filter it freely. Units and leases
     * are always returned in display order. Sorting leases calls find on units, which calls rows
     * on units and sorts them again, for each comparison.
     */
    private List<JSONObject> rows(String key) {
        List<JSONObject> list = new ArrayList<>(); JSONArray a = data.optJSONArray(key);
        if (a != null) for (int i = 0; i < a.length(); i++) list.add(a.optJSONObject(i));
        if (key.equals("units")) list.sort((left, right) -> compareHouses(left, right));
        if (key.equals("leases")) list.sort((left, right) -> compareTenancies(left, right));
        return list;
    }

    /**
     * Orders houses by hostel name, then house label, both with NaturalOrder, and then by id. The
     * id step gives a total order, so houses with equal names and labels keep a fixed order
     * between redraws. A missing hostel yields an empty name and sorts by that.
     */
    private int compareHouses(JSONObject left, JSONObject right) {
        int hostel = NaturalOrder.compare(
                find("properties", left.optString("property_id")).optString("name"),
                find("properties", right.optString("property_id")).optString("name"));
        if (hostel != 0) return hostel;
        int house = NaturalOrder.compare(left.optString("label"), right.optString("label"));
        if (house != 0) return house;
        return left.optString("id").compareTo(right.optString("id"));
    }

    /**
     * Orders tenancies by their house's position, then tenant name, then id; a lease whose unit is
     * missing compares as a house with empty fields.
     */
    private int compareTenancies(JSONObject left, JSONObject right) {
        int houses = compareHouses(
                find("units", left.optString("unit_id")),
                find("units", right.optString("unit_id")));
        if (houses != 0) return houses;
        int tenant = NaturalOrder.compare(
                left.optString("tenant_name"), right.optString("tenant_name"));
        if (tenant != 0) return tenant;
        return left.optString("id").compareTo(right.optString("id"));
    }

    /**
     * The dashboard's per-tenant money rows, sorted the same way as leases so every list shows
     * tenants in one order.
     */
    private List<JSONObject> dashboardTenants() {
        List<JSONObject> tenants = new ArrayList<>();
        JSONArray a = dash.optJSONArray("tenants");
        if (a != null)
            for (int i = 0; i < a.length(); i++) tenants.add(a.optJSONObject(i));
        tenants.sort((left, right) -> compareTenancies(left, right));
        return tenants;
    }
    /**
     * Returns an empty object rather than null when nothing matches, so callers can chain
     * optString and get empty strings.
     */
    private JSONObject find(String key, String id) { for (JSONObject o : rows(key)) if (o.optString("id").equals(id)) return o; return new JSONObject(); }
    /**
     * Joins the hostel name with the house label, for example a hostel Maple with house 4 gives
     * Maple · HOUSE 4; a missing unit or hostel leaves that part empty.
     */
    private String unitLabel(JSONObject lease) { JSONObject unit = find("units", lease.optString("unit_id")); return find("properties", unit.optString("property_id")).optString("name") + " · HOUSE " + unit.optString("label"); }
    /**
     * isNull is true both for an absent key and for a JSON null, so only a non-empty timestamp
     * counts as archived.
     */
    private boolean archived(JSONObject o) { return !o.isNull("archived_at") && !o.optString("archived_at").isEmpty(); }
    // Today for the current month, otherwise the last day of the selected month.
    private String asOf() { LocalDate today = LocalDate.now(ZoneId.of("Africa/Nairobi")); return month.equals(YearMonth.from(today).toString()) ? today.toString() : YearMonth.parse(month).atEndOfMonth().toString(); }
    /**
     * end_date wins when present. Otherwise the last day of end_month is used, so an end month of
     * February ends on its 28th or 29th. The result is empty for an open tenancy.
     */
    private String lastDate(JSONObject lease) { if (!lease.isNull("end_date") && !lease.optString("end_date").isEmpty()) return lease.optString("end_date"); return lease.isNull("end_month") ? "" : YearMonth.parse(lease.optString("end_month")).atEndOfMonth().toString(); }
    /**
     * ISO dates sort correctly as strings, so a plain compareTo tells whether the last date is
     * before asOf. An open tenancy never counts as ended.
     */
    private boolean ended(JSONObject lease) { return !lastDate(lease).isEmpty() && lastDate(lease).compareTo(asOf()) < 0; }
    /**
     * The start falls back to the first day of start_month. A lease is active when it started on
     * or before asOf and has no last date or one on or after asOf, so choosing an earlier month
     * shows occupancy as it was then.
     */
    private boolean active(JSONObject lease) {
        String first = !lease.isNull("start_date") && !lease.optString("start_date").isEmpty() ? lease.optString("start_date") : lease.optString("start_month") + "-01";
        return first.compareTo(asOf()) <= 0 && (lastDate(lease).isEmpty() || lastDate(lease).compareTo(asOf()) >= 0);
    }

    /**
     * These filter values are field initializers, so they are set before onCreate restores saved
     * values into them.
     */
    private String houseFilter = "All", houseQuery = "", tenantFilter = "current";
    private EditText searchField(LinearLayout parent, String prompt, String value) {
        EditText e = field(parent, "", value, InputType.TYPE_CLASS_TEXT); e.setHint(prompt);
        e.setContentDescription(prompt); return e;
    }
    /**
     * The field is not focusable, so the keyboard never opens and the only way to change the value
     * is the picker. The picker's month is zero-based, hence the +1 and -1, and the chosen day is
     * dropped. Text that does not parse opens the picker at the current month.
     */
    private EditText monthField(LinearLayout parent, String label, String value) {
        EditText e = field(parent, label, value, InputType.TYPE_CLASS_TEXT); e.setFocusable(false);
        e.setOnClickListener(v -> { YearMonth current; try { current = YearMonth.parse(val(e)); } catch (Exception ignored) { current = YearMonth.now(ZoneId.of("Africa/Nairobi")); }
            new DatePickerDialog(this, (dialog, year, monthValue, day) -> e.setText(YearMonth.of(year, monthValue + 1).toString()), current.getYear(), current.getMonthValue() - 1, 1).show(); });
        return e;
    }
    /**
     * Same pattern as monthField but keeps the day; the text is always ISO yyyy-MM-dd, which the
     * forms parse before sending.
     */
    private EditText dateField(LinearLayout parent, String label, String value) {
        EditText e = field(parent, label, value, InputType.TYPE_CLASS_TEXT); e.setFocusable(false);
        e.setOnClickListener(v -> { LocalDate current; try { current = LocalDate.parse(val(e)); } catch (Exception ignored) { current = LocalDate.now(ZoneId.of("Africa/Nairobi")); }
new DatePickerDialog(this, (dialog, year, monthValue, day) -> e.setText(LocalDate.of(year, monthValue + 1, day).toString()), current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show(); });
        return e;
    }
    private void notice(String message) { new AlertDialog.Builder(this).setTitle("F-Manage").setMessage(message).setPositiveButton("OK", null).show(); }
    /**
     * A 401 wipes the session and rebuilds the sign-in screen before the alert is shown, so the
     * message appears over the sign-in form rather than a stale workspace.
     */
    private void failed(Api.Failure e) {
        if (e.status == 401) {
            data = new JSONObject(); dash = new JSONObject(); api.token = ""; vault.remove("token"); login(false);
        }
        notice(e.getMessage());
    }

    /**
     * Every screen starts here with a new root, replacing the whole content view. The insets
     * listener pads root by the system bars, so headers are not drawn under the status bar.
     */
    private void shell() { root = column(); root.setBackgroundColor(BG); root.setFitsSystemWindows(true); setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets(); }); }
    /**
     * content is set to null because the sign-in screen has no workspace body, and render returns
     * at once while it is null. The register flag picks between the owner sign-up form and the
     * sign-in form with its owner and tenant choice.
     */
    private void login(boolean register) {
        shell(); content = null; ScrollView scroll = new ScrollView(this); root.addView(scroll);
        LinearLayout form = column(); form.setPadding(dp(24), dp(16), dp(24), dp(24)); scroll.addView(form);
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.ic_logo);
        mark.setContentDescription("F-Manage: house, key and book");
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        markParams.gravity = Gravity.CENTER_HORIZONTAL; form.addView(mark, markParams);
        TextView title = text("F-Manage Test", 32, INK, true); title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(10)); form.addView(title);
        TextView heading = text(register ? "Create owner account" : "Sign in", 20, INK, true);
        heading.setGravity(Gravity.CENTER);
        if (register) form.addView(heading);
        Button ownerAccount = new Button(this), tenantAccount = new Button(this);
        TextView accountHint = text("", 14, MUTED, false);
        if (!register) {
            form.addView(text("Choose how to sign in", 17, INK, true));
            LinearLayout accountChoice = new LinearLayout(this);
            LinearLayout.LayoutParams ownerParams = new LinearLayout.LayoutParams(
                    0, dp(60), 1); ownerParams.setMarginEnd(dp(8));
            accountChoice.addView(ownerAccount, ownerParams);
            accountChoice.addView(tenantAccount, new LinearLayout.LayoutParams(0, dp(60), 1));
            form.addView(accountChoice); form.addView(accountHint);
        }
        EditText name = register ? field(form, "Name", "", InputType.TYPE_CLASS_TEXT) : null;
        EditText phone = field(form, "Phone number", "", InputType.TYPE_CLASS_PHONE);
        EditText password = field(form, register ? "Password (minimum 8 characters)" : "Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView feedback = text("", 14, Color.RED, false); form.addView(feedback);
        // The action passed here is empty; the next line replaces the click listener set by
        // button, which is why that listener repeats the busy check itself.
        Button action = button(register ? "Create account" : "Sign in", () -> {});
        action.setOnClickListener(v -> {
            if (busy) return;
            String base = API_BASE.isEmpty() ? api.base : API_BASE;
            while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            // Checks only that a server exists, the phone is not empty and the password is 8 to
            // 128 characters. The name on the register form is not checked here.
            if (base.isEmpty() || val(phone).isEmpty() || password.length() < 8 || password.length() > 128) {
                feedback.setText(base.isEmpty()
                        ? "Tap Server settings to set your server address."
                        : register ? "Enter your name, phone number and a password of at least 8 characters."
                                : "Enter your phone number and password (minimum 8 characters)."); return; }
            api.base = base; JSONObject b = obj("phone", val(phone), "password", password.getText().toString());
            if (register) try { b.put("name", val(name)); } catch (Exception ignored) {}
            // Tenant sign-in is only possible from the sign-in form; registration always creates
            // an owner.
            boolean selectedTenant = !register && tenantMode;
            busy = true; action.setEnabled(false);
            api.send("POST", register ? "/auth/register" : selectedTenant ? "/auth/tenant/login" : "/auth/login", b, null, (r, e) -> {
                if (isDestroyed()) return; busy = false; action.setEnabled(true);
                if (e != null) { feedback.setText(e.getMessage()); return; }
                try {
                    String id = r.getJSONObject("owner").getString("id");
                    // While a payment is pending, only the account that saved it may sign in, so a
                    // retry can never be sent under another account's token.
                    if (!pending.isEmpty() && !id.equals(ownerId)) {
                        feedback.setText("A pending payment belongs to the previous account. Sign in to that account to confirm it first.");
                        return;
                    }
                    data = new JSONObject(); dash = new JSONObject();
                    api.token = r.getString("access_token"); ownerId = id;
                    // The role in the response decides tenant mode, whichever button was selected,
                    // and the workspace always reopens on Overview.
                    tenantMode = r.optString("role").equals("tenant"); tab = "Overview";
                    vault.put("role", tenantMode ? "tenant" : "owner");
                    owner = r.getJSONObject("owner").getString("name");
                    vault.put("token", api.token); vault.put("server", api.base); vault.put("owner", owner); vault.put("owner_id", ownerId);
                } catch (Exception caught) {
                    // A failed write to the vault leaves the in-memory token empty, so the
                    // workspace is not opened with a session that could not be kept.
                    api.token = "";
                    feedback.setText("Could not save your session securely. Please retry."); return;
                }
                workspace(); refresh(); }); });
        form.addView(action);
        if (!register) {
            // Restyles both choice buttons and rewrites the action label and hint whenever the
            // role toggles; it also clears any earlier feedback, and runs once at build time to
            // set the first state.
            Runnable updateRole = () -> { styleAccountChoice(ownerAccount, "House owner", !tenantMode); styleAccountChoice(tenantAccount, "Tenant", tenantMode); action.setText(tenantMode ? "Sign in as tenant" : "Sign in as house owner"); accountHint.setText(tenantMode ? "Tenant selected · Use the login your house owner gave you." : "House owner selected · Manage houses, tenants and rent."); feedback.setText(""); };
            ownerAccount.setOnClickListener(v -> { if (!busy) { tenantMode = false; updateRole.run(); } });
            tenantAccount.setOnClickListener(v -> { if (!busy) { tenantMode = true; updateRole.run(); } });
            updateRole.run();
            TextView forgot = text("Forgot password?", 15, INK, true); forgot.setGravity(Gravity.CENTER); forgot.setMinHeight(dp(48));
            forgot.setOnClickListener(v -> { if (busy) return; recoverPassword(val(phone)); }); form.addView(forgot);
        }
        TextView toggle = text(register ? "Back to sign in" : "New house owner? Create an account", 15, INK, true); toggle.setGravity(Gravity.CENTER); toggle.setMinHeight(dp(48));
        toggle.setOnClickListener(v -> { if (!busy) login(!register); }); form.addView(toggle);
        if (API_BASE.isEmpty()) {
            TextView server = text("Server settings", 14, MUTED, false); server.setGravity(Gravity.CENTER); server.setMinHeight(dp(48));
            server.setOnClickListener(v -> { if (!busy) serverSettings(register); });
            form.addView(server);
        }
    }
    /**
     * Selection is shown by fill colour and a check mark, and also by the content description and
     * setSelected, so screen readers announce it.
     */
    private void styleAccountChoice(Button button, String label, boolean selected) {
        button.setText(selected ? "✓ " + label : label); button.setAllCaps(false);
        button.setTextSize(16); button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setTextColor(selected ? Color.WHITE : INK); button.setBackgroundTintList(null);
        GradientDrawable drawable = bg(selected ? INK : Color.WHITE);
        drawable.setStroke(dp(2), INK); button.setBackground(drawable);
        button.setContentDescription(label + (selected ? ", selected" : ", tap to select"));
        button.setSelected(selected);
    }
    /**
     * Strips trailing slashes, then requires a URL that HttpUrl can parse. Plain http is accepted
     * only in debug builds, and the address is stored before the sign-in form is rebuilt.
     */
    private void serverSettings(boolean registerScreen) {
        form("Server settings", f -> {
            EditText server = field(f.box, "Server address", api.base, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            f.box.addView(text("Use your Mac Wi-Fi IP, for example http://192.168.88.240/evverio/server/public/index.php. Your phone must be on the same Wi-Fi.", 14, MUTED, false));
            f.box.addView(button("Link existing owner account", () -> { f.dialog.dismiss(); linkOwnerPhone(); }));
            f.finish("Save address", () -> {
                String base = val(server); while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                if (base.isEmpty()) { f.feedback.setText("Enter the server address."); return; }
                HttpUrl parsed = HttpUrl.parse(base);
                if (parsed == null || (!parsed.isHttps() && !BuildConfig.DEBUG)) { f.feedback.setText("Enter a valid server URL."); return; }
                api.base = base; try { vault.put("server", base); } catch (Exception e) { f.feedback.setText("Could not save the address. Try again."); return; }
                f.dialog.dismiss(); login(registerScreen);
            });
        });
    }
    /**
     * The success path lives in Form.send, which clears the session and returns to the owner
     * sign-in form.
     */
    private void linkOwnerPhone() {
        form("Link existing owner account", f -> {
            EditText email = field(f.box, "Previous owner email", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS), password = field(f.box, "Existing password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD), phone = field(f.box, "Your phone number", "", InputType.TYPE_CLASS_PHONE);
            f.box.addView(text("Use this once for an owner account created with an email. Your houses and payments stay in the same account.", 14, MUTED, false));
            f.finish("Link phone number", () -> f.send("POST", "/auth/owner/link-phone", obj("email", val(email), "password", password.getText().toString(), "phone", val(phone))));
        });
    }

    /**
     * Rebuilds the entire screen: header, tab grid and an empty scroll body, then draws the
     * current tab. It runs on every tab change, so any view state outside the saved filter fields
     * is lost.
     */
    private void workspace() { shell(); LinearLayout header = column(); header.setBackgroundColor(INK);
        header.setPadding(dp(20), dp(12), dp(20), dp(12));
        LinearLayout identity = new LinearLayout(this); identity.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.ic_logo_white);
        mark.setContentDescription("F-Manage logo");
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        markParams.setMarginEnd(dp(8)); identity.addView(mark, markParams);
        TextView brand = text("F-Manage", 26, Color.WHITE, true);
        brand.setSingleLine(true); brand.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton settings = new ImageButton(this); settings.setImageResource(R.drawable.ic_settings);
        settings.setContentDescription("Account settings"); settings.setBackgroundTintList(null);
        settings.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(55, 255, 255, 255)), null, bg(Color.WHITE)));
        settings.setPadding(dp(12), dp(12), dp(12), dp(12));
        settings.setOnClickListener(v -> { if (!busy) accountSettings(settings); });
        identity.addView(settings, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(identity);
        header.addView(text((tenantMode ? "Tenant · " : "Owner · ") + owner, 14, Color.WHITE, false));
        root.addView(header); LinearLayout nav = column();
        // Tenants get a single row of two tabs and owners get two rows of three; these labels are
        // the values render switches on.
        List<List<String>> menu = tenantMode ? Arrays.asList(Arrays.asList("Overview", "Payments"))
                : Arrays.asList(Arrays.asList("Overview", "Tenants", "Unpaid"), Arrays.asList("HOSTELS", "Payments", "History"));
        for (List<String> row : menu) { LinearLayout rowLayout = new LinearLayout(this);
            for (String name : row) { boolean selected = name.equals(tab); TextView t = text(name, 15, selected ? Color.WHITE : INK, true);
                t.setGravity(Gravity.CENTER); t.setMinHeight(dp(48)); GradientDrawable r = bg(selected ? INK : Color.WHITE); r.setStroke(dp(1), MUTED); t.setBackground(r);
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); p.setMargins(dp(3),dp(3),dp(3),dp(3));
                // A tab tap only changes tab and rebuilds, with no new request, so it shows the
                // data already loaded.
                t.setOnClickListener(v->{if(!busy){tab=name;workspace();}}); rowLayout.addView(t,p); }
            nav.addView(rowLayout); }
        root.addView(nav); ScrollView scroll = new ScrollView(this); root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        content = column(); content.setPadding(dp(18), dp(10), dp(18), dp(24)); scroll.addView(content); render(); }
    /**
     * Clears and redraws the body from data and dash. While busy it shows Loading after the month
     * and refresh actions and draws nothing else.
     */
    private void render() { if(content==null) return; content.removeAllViews(); content.addView(text(tab.equals("Overview")?(tenantMode?"My rent":"Your rental portfolio"):tab,27,INK,true));
        LinearLayout actions=new LinearLayout(this); actions.addView(smallAction("Month · "+month,false,this::chooseMonth)); actions.addView(smallAction("Refresh",false,this::refresh)); content.addView(actions);
        if(busy){ content.addView(text("Loading…",16,MUTED,false)); return; }
        if(tenantMode){ if(tab.equals("Payments")) payments(); else tenantOverview(); return; }
        // Payments and any unknown tab fall through to the payments list.
        switch(tab){case"Overview":overview();break;case"Tenants":tenants();break;case"Unpaid":tenantList("unpaid");break;case"History":tenantList("history");break;case"HOSTELS":properties();break;default:payments();} }
    /**
     * Loads records first and the dashboard second, keeping busy true across both. If the
     * dashboard call fails, data already holds the new records while dash keeps the earlier
     * month's figures. Each callback returns early once the activity is destroyed.
     */
    private void refresh() { if(busy||api.token.isEmpty()) return; busy=true; render(); api.send("GET","/records",null,null,(r,e)->{ if(isDestroyed()) return; if(e!=null){busy=false;render();failed(e);return;} data=r; api.send("GET","/dashboard?month="+month,null,null,(d,error)->{ if(isDestroyed()) return; busy=false; if(error!=null){render();failed(error);return;} dash=d; render(); }); }); }
    /**
     * YearMonth.parse throws on bad text before month is changed, and Form.finish turns that into
     * a feedback message.
     */
    private void chooseMonth(){form("Rent month",f->{EditText m=monthField(f.box,"Rent month",month);f.finish("Apply",()->{YearMonth.parse(val(m));month=val(m);f.dialog.dismiss();refresh();});});}
    /**
     * A plain figure card used only by the tenant overview.
     */
    private void metric(String label,String value){LinearLayout c=card();c.addView(text(label,14,MUTED,false));c.addView(text(value,27,INK,true));}
    private void go(String destination){tab=destination;workspace();}
    /**
     * A tappable figure card; the label's arrow and the content description tell that it opens the
     * destination.
     */
    private void metricLink(String label,String value,Runnable destination){LinearLayout c=card();c.addView(text(label+"  ›",14,MUTED,false));c.addView(text(value,27,INK,true));c.setMinimumHeight(dp(72));c.setContentDescription(label+": "+value+", tap to open");c.setOnClickListener(v->{if(!busy)destination.run();});}
    /**
     * Each card sets the filter the destination reads before switching tabs, so it opens already
     * filtered. Vacant houses are clamped at zero: 10 houses with 12 counted as occupied shows 0.
     * The main button offers the next step: record payment once leases exist, otherwise add a
     * hostel, then a tenant.
     */
    private void overview(){metricLink("Rent collected",cash(dash.optLong("received_minor")),()->go("Payments"));metricLink("Outstanding balance",cash(dash.optLong("outstanding_minor")),()->go("Unpaid"));metricLink("Total due · rent + arrears",cash(dash.optLong("expected_minor")),()->{tenantFilter="all";go("Tenants");});metricLink("Previous unpaid rent",cash(dash.optLong("arrears_minor")),()->{tenantFilter="arrears";go("Tenants");});metricLink("Vacant houses",Integer.toString(Math.max(0,dash.optInt("total_units")-dash.optInt("occupied_units"))),()->{houseFilter="Vacant";houseQuery="";go("HOSTELS");});metricLink("Occupied houses",Integer.toString(dash.optInt("occupied_units")),()->{houseFilter="Occupied";houseQuery="";go("HOSTELS");});content.addView(text("House occupancy as of "+asOf(),14,MUTED,false));content.addView(text("Credit: "+cash(dash.optLong("credit_minor")),14,MUTED,false));if(!rows("leases").isEmpty())content.addView(button("Record payment",()->paymentForm("")));else content.addView(button(rows("properties").isEmpty()?"Add your first hostel":"Add tenant",()->{if(rows("properties").isEmpty())propertyForm(null);else tenantForm();}));rentFollowUp();}
    /**
     * Lists tenancies with a positive balance, overdue ones first and then in tenancy order. A
     * tenant who has paid something is shown as partially paid in a darker red than an unpaid one.
     * Tapping a card opens the payment form for that lease.
     */
    private void rentFollowUp(){List<JSONObject> due=new ArrayList<>();for(JSONObject lease:financialTenants())if(lease.optLong("balance_minor")>0)due.add(lease);due.sort((left,right)->{int overdue=Boolean.compare(right.optBoolean("overdue"),left.optBoolean("overdue"));return overdue!=0?overdue:compareTenancies(left,right);});content.addView(text("Rent to follow up · "+due.size(),21,INK,true));if(due.isEmpty()){content.addView(text("No outstanding rent",14,MUTED,false));return;}for(JSONObject l:due){boolean partial=l.optLong("received_minor")>0;int color=partial?Color.rgb(128,0,48):Color.rgb(183,28,33);LinearLayout c=card();LinearLayout top=new LinearLayout(this);top.addView(text(l.optString("tenant_name"),18,INK,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));more(top,anchor->tenantMenu(anchor,l));c.addView(top);c.addView(text(unitLabel(l),14,MUTED,false));String status=partial?"Partially paid":"Unpaid";if(l.optBoolean("overdue"))status+=" · Overdue";if(archived(l))status+=" · Archived";c.addView(text(cash(l.optLong("balance_minor"))+" outstanding",19,color,true));c.addView(text(status,13,color,false));c.setContentDescription(l.optString("tenant_name")+", "+unitLabel(l)+", "+cash(l.optLong("balance_minor"))+" outstanding. Tap to record payment.");c.setOnClickListener(v->{if(!busy)paymentForm(l.optString("id"));});}}
    /**
     * A 48 dp three-dot target that passes itself to the action, so popup menus can anchor to it.
     */
    private TextView more(LinearLayout parent,RunnableWithView action){TextView b=text("⋮",25,INK,true);b.setGravity(Gravity.CENTER);b.setContentDescription("More actions");parent.addView(b,new LinearLayout.LayoutParams(dp(48),dp(48)));b.setOnClickListener(v->{if(!busy)action.run(v);});return b;}
    private interface RunnableWithView{void run(View v);}
    /**
     * Danger items get a red title through a span; taps are ignored while busy and the click is
     * always reported as handled.
     */
    private void menuItem(PopupMenu menu,String name,boolean danger,Runnable action){MenuItem item=menu.getMenu().add(name);if(danger){SpannableString red=new SpannableString(name);red.setSpan(new ForegroundColorSpan(Color.rgb(183,28,33)),0,red.length(),0);item.setTitle(red);}item.setOnMenuItemClickListener(clicked->{if(!busy)action.run();return true;});}
    /**
     * Runs the callback on every text change, so list filtering updates as the user types.
     */
    private void watch(EditText field,Runnable changed){field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int b,int c){changed.run();}public void afterTextChanged(Editable s){}});}
    /**
     * The first active lease on the unit, measured against asOf, or null when the house is vacant
     * for the chosen month.
     */
    private JSONObject occupant(JSONObject unit){for(JSONObject l:rows("leases"))if(l.optString("unit_id").equals(unit.optString("id"))&&active(l))return l;return null;}
    /**
     * The redraw closure points content at the inner list so card() fills it, and finally restores
     * content even if drawing throws. It also saves the query and filter, so they survive tab
     * switches and state saving. Archived hostels appear only under Removed. Under Removed only
     * archived houses show; otherwise archived houses are hidden. An empty hostel card still shows
     * under All with no query, under Removed when archived, or when its name matches the query. A
     * child count of 1 means only the count line was added, so nothing matched.
     */
    private void properties(){content.addView(button("Add hostel",()->propertyForm(null)));EditText search=searchField(content,"Find hostel or house",houseQuery);List<String> filters=Arrays.asList("All","Vacant","Occupied","Removed");Spinner status=pick(content,"Show houses",filters);status.setSelection(Math.max(0,filters.indexOf(houseFilter)));content.addView(text("Occupancy as of "+asOf(),14,MUTED,false));LinearLayout list=column();content.addView(list);Runnable render=()->{list.removeAllViews();LinearLayout parent=content;content=list;try{houseQuery=val(search);houseFilter=status.getSelectedItem().toString();int shown=0;for(JSONObject p:rows("properties")){boolean hostelArchived=archived(p);if(hostelArchived&&!houseFilter.equals("Removed"))continue;List<JSONObject> matches=new ArrayList<>();for(JSONObject u:rows("units")){if(!u.optString("property_id").equals(p.optString("id")))continue;boolean archivedUnit=archived(u)||hostelArchived;boolean occupied=occupant(u)!=null;if(houseFilter.equals("Removed")?!archivedUnit:archivedUnit)continue;if(houseFilter.equals("Vacant")&&occupied||houseFilter.equals("Occupied")&&!occupied)continue;String needle=(p.optString("name")+" house "+u.optString("label")).toLowerCase(Locale.ROOT);if(needle.contains(houseQuery.toLowerCase(Locale.ROOT)))matches.add(u);}if(matches.isEmpty()&&(!houseFilter.equals("Removed")||!hostelArchived)&&!houseFilter.equals("All"))continue;if(matches.isEmpty()&&!houseQuery.isEmpty()&&!p.optString("name").toLowerCase(Locale.ROOT).contains(houseQuery.toLowerCase(Locale.ROOT)))continue;LinearLayout c=card();LinearLayout top=new LinearLayout(this);top.addView(text(p.optString("name"),21,INK,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));more(top,v->{PopupMenu menu=new PopupMenu(this,v);if(hostelArchived)menuItem(menu,"Restore hostel",false,()->archiveRecord("properties",p,true));else{menuItem(menu,"Add house",false,()->unitForm(p));menuItem(menu,"Edit hostel",false,()->propertyForm(p));menuItem(menu,"Delete hostel",true,()->archiveRecord("properties",p,false));}menu.show();});c.addView(top);c.addView(text(p.optString("address"),14,MUTED,false));for(JSONObject u:matches){shown++;JSONObject lease=occupant(u);LinearLayout row=new LinearLayout(this);LinearLayout details=column();details.addView(text("HOUSE "+u.optString("label"),17,INK,true));String state=archived(u)||hostelArchived?"Removed":lease==null?"Vacant":lease.optString("tenant_name");int color=lease==null?Color.rgb(27,112,63):MUTED;details.addView(text(state,14,color,false));row.addView(details,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));more(row,v->{PopupMenu menu=new PopupMenu(this,v);if(hostelArchived)menuItem(menu,"Restore hostel",false,()->archiveRecord("properties",p,true));else if(archived(u))menuItem(menu,"Restore house",false,()->archiveRecord("units",u,true));else{menuItem(menu,"Edit house",false,()->editHouse(u));menuItem(menu,"Remove house",true,()->archiveRecord("units",u,false));if(lease!=null){menuItem(menu,"Record payment",false,()->paymentForm(lease.optString("id")));menuItem(menu,"Tenant statement",false,()->showStatement(lease));}}menu.show();});c.addView(row);}}content.addView(text(shown+" houses",14,MUTED,false));if(shown==0&&list.getChildCount()==1)content.addView(text("No matches",16,MUTED,false));}finally{content=parent;}};watch(search,render);status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){render.run();}public void onNothingSelected(AdapterView<?>p){}});render.run();}
    /**
     * Dashboard rows carry balance_minor and get the full money breakdown: zero balance is Paid,
     * some payment is Partially paid, otherwise Unpaid, with the card colour to match. Plain lease
     * records from data lack that key and get only phone and month range. Owners get a payment
     * button in both layouts; tenants never do.
     */
    private void tenantCard(JSONObject l){LinearLayout c=card();LinearLayout top=new LinearLayout(this);top.addView(text(l.optString("tenant_name"),21,INK,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));more(top,v->tenantMenu(v,l));c.addView(top);if(archived(l))c.addView(text("Archived tenancy · balance retained",13,MUTED,false));TextView phone=text("Phone: "+(l.optString("phone").isEmpty()?"Not added":l.optString("phone")),16,INK,true);phone.setTextIsSelectable(true);c.addView(phone);c.addView(text(unitLabel(l),14,MUTED,false));c.addView(text("Start date: "+(l.isNull("start_date")?l.optString("start_month")+"-01":l.optString("start_date")),14,MUTED,false));if(!lastDate(l).isEmpty()){c.addView(text("End date: "+lastDate(l)+" · Vacant from "+LocalDate.parse(lastDate(l)).plusDays(1),14,MUTED,false));}c.addView(text(cash(l.optLong("rent_minor"))+" / month · due day "+l.optInt("due_day"),16,INK,false));if(l.has("balance_minor")){long balance=l.optLong("balance_minor");boolean paid=balance==0,partial=!paid&&l.optLong("received_minor")>0,credit=l.optLong("credit_minor")>0;int cardInk=paid?Color.rgb(27,112,63):partial?Color.rgb(128,0,48):Color.rgb(183,28,33),paint=paid?Color.rgb(231,246,235):partial?Color.rgb(250,233,239):Color.rgb(255,237,237);String status=paid?"Paid":partial?"Partially paid":"Unpaid";if(!paid&&l.optBoolean("overdue"))status+=" · Overdue";TextView badge=text(status,16,cardInk,true);badge.setPadding(dp(12),dp(8),dp(12),dp(8));badge.setBackground(bg(paint));c.addView(badge);c.addView(text("Previous balance: "+cash(l.optLong("arrears_minor")),16,INK,false));c.addView(text("This month’s rent: "+cash(l.optLong("current_rent_minor")),16,INK,false));if(l.optLong("opening_credit_minor")>0)c.addView(text("Previous credit: "+cash(l.optLong("opening_credit_minor")),14,cardInk,false));c.addView(text("Total due: "+cash(l.optLong("expected_minor")),18,INK,true));c.addView(text("Paid: "+cash(l.optLong("received_minor")),16,cardInk,true));c.addView(text("Balance: "+cash(balance),16,INK,true));if(credit)c.addView(text("Credit: "+cash(l.optLong("credit_minor")),14,cardInk,false));if(!tenantMode)c.addView(smallAction("Record payment",false,()->paymentForm(l.optString("id"))));}else{c.addView(text(l.optString("phone")+"\n"+l.optString("start_month")+" to "+(l.isNull("end_month")?"ongoing":l.optString("end_month")),14,MUTED,false));if(!tenantMode)c.addView(smallAction("Record payment",false,()->paymentForm(l.optString("id"))));}}
    /**
     * End tenancy is offered only while the tenancy has no last date. Remove or restore is offered
     * only once that date is before today, measured from the real date rather than the selected
     * month, and removing is styled as dangerous.
     */
    private void tenantMenu(View anchor,JSONObject l){PopupMenu menu=new PopupMenu(this,anchor);menuItem(menu,"View statement / share PDF",false,()->showStatement(l));if(!tenantMode){menuItem(menu,"Record payment",false,()->paymentForm(l.optString("id")));menuItem(menu,"Edit tenant information",false,()->editPhone(l));menuItem(menu,"Set tenant login",false,()->tenantAccess(l));if(lastDate(l).isEmpty())menuItem(menu,"End tenancy",false,()->endForm(l));if(!lastDate(l).isEmpty()&&lastDate(l).compareTo(LocalDate.now(ZoneId.of("Africa/Nairobi")).toString())<0)menuItem(menu,archived(l)?"Restore tenancy":"Remove from dashboard",!archived(l),()->archiveRecord("leases",l,archived(l)));}menu.show();}

    /**
     * Spinner positions map to the mode strings current, all and arrears, the same values the
     * overview links store in tenantFilter before opening this tab.
     */
    private void tenants(){content.addView(button("Add tenant",this::tenantForm));Spinner filter=pick(content,"Tenants",Arrays.asList("Current","All balances","Previous arrears"));filter.setSelection(tenantFilter.equals("all")?1:tenantFilter.equals("arrears")?2:0);LinearLayout list=column();content.addView(list);Runnable render=()->{tenantFilter=filter.getSelectedItemPosition()==1?"all":filter.getSelectedItemPosition()==2?"arrears":"current";list.removeAllViews();LinearLayout parent=content;content=list;try{tenantList(tenantFilter);}finally{content=parent;}};filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){render.run();}public void onNothingSelected(AdapterView<?>p){}});render.run();}
    /**
     * History lists ended leases from data; every other mode filters the dashboard rows: unpaid
     * needs a positive balance, arrears positive arrears, all takes everything and current only
     * tenancies that have not ended. The removed-tenancies box is only shown in history, but
     * starts checked for unpaid, arrears and all, so archived balances still appear there. A query
     * made of phone characters also matches on digits alone, so 0712 345 finds a phone stored as
     * 0712-345-678.
     */
    private void tenantList(String mode){EditText search=searchField(content,"Search by name or phone number","");CheckBox archived=new CheckBox(this);archived.setText("Show removed tenancies");if(mode.equals("history"))content.addView(archived);List<JSONObject> matches=new ArrayList<>();if(mode.equals("history")){for(JSONObject l:rows("leases"))if(ended(l))matches.add(l);}else for(JSONObject l:financialTenants()){boolean current=!ended(l);if(!(mode.equals("unpaid")?l.optLong("balance_minor")>0:mode.equals("arrears")?l.optLong("arrears_minor")>0:mode.equals("all")||current))continue;matches.add(l);}if(!mode.equals("history")&&!mode.equals("current"))archived.setChecked(true);matches.sort((left,right)->compareTenancies(left,right));LinearLayout list=column();content.addView(list);Runnable render=()->{list.removeAllViews();LinearLayout parent=content;content=list;try{String query=val(search).toLowerCase(Locale.ROOT);int shown=0;for(JSONObject l:matches){if(archived(l)&&!archived.isChecked())continue;if(!l.optString("tenant_name").toLowerCase(Locale.ROOT).contains(query)&&!l.optString("phone").toLowerCase(Locale.ROOT).contains(query)&&(!query.matches("[+0-9 ()-]+")||query.replaceAll("[^0-9]","").length()<=0||!l.optString("phone").replaceAll("[^0-9]","").contains(query.replaceAll("[^0-9]",""))))continue;tenantCard(l);shown++;}list.addView(text(shown+(shown==1?" tenant":" tenants"),14,MUTED,false));if(shown==0)list.addView(text(query.isEmpty()?(mode.equals("unpaid")?"All rent is paid for this month.":mode.equals("history")?"No past tenancies yet.":"No tenants for this month."):"No match. Check the name or phone number.",17,INK,true));}finally{content=parent;}};search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int b,int c){render.run();}public void afterTextChanged(Editable s){}});archived.setOnCheckedChangeListener((button,checked)->render.run());render.run();}
    /**
     * Shows only payments whose rent month equals the selected month, newest created_at first by
     * ISO string order. A voided payment shows its reason; others give owners a correction menu
     * that opens the void form. The retry card appears only for owners with a pending payment.
     */
    private void payments(){content.addView(tenantMode?button("Pay rent · M-Pesa",this::mpesaPayment):button("Record payment",()->paymentForm("")));content.addView(smallAction("M-Pesa requests",false,this::mpesaHistory));if(!tenantMode&&!pending.isEmpty()){LinearLayout c=card();c.addView(text("A payment needs confirmation",18,INK,true));c.addView(text("Retry the saved payment. The same payment will not be recorded twice.",15,MUTED,false));c.addView(button("Retry pending payment",this::retryPending));}int shown=0;List<JSONObject> records=rows("payments");records.sort((left,right)->right.optString("created_at").compareTo(left.optString("created_at")));for(JSONObject p:records){if(!p.optString("rent_month").equals(month))continue;shown++;LinearLayout c=card();c.addView(text(find("leases",p.optString("lease_id")).optString("tenant_name"),20,INK,true));c.addView(text(cash(p.optLong("amount_minor")),26,INK,true));c.addView(text(p.optString("method")+" · "+p.optString("received_date"),16,MUTED,false));c.addView(text("Rent month: "+p.optString("rent_month")+"\nReference: "+(p.isNull("reference")?"":p.optString("reference")),14,MUTED,false));if(!p.isNull("void_reason"))c.addView(text("Voided: "+p.optString("void_reason"),14,Color.rgb(171,73,47),true));else if(!tenantMode){TextView more=text("⋮",25,INK,true);more.setGravity(Gravity.END);more.setMinimumHeight(dp(48));more.setContentDescription("Payment actions");c.addView(more);more.setOnClickListener(v->{PopupMenu menu=new PopupMenu(this,v);menuItem(menu,"Correct payment",true,()->voidForm(p));menu.show();});}}
        if(shown==0)content.addView(text("No payments for this rent month.",16,MUTED,false));}
    /**
     * Opening any form is skipped while busy; the builder fills the dialog body before it is
     * shown.
     */
    private void form(String title,Consumer<Form> build){if(busy)return;Form f=new Form(title);build.accept(f);f.dialog.show();}
    /**
     * Wraps an AlertDialog whose scrollable box receives the fields. finish must run before send,
     * because send uses the submit button that finish creates.
     */
    private final class Form { final AlertDialog dialog; final LinearLayout box=column(); final TextView feedback; Button submit;
        Form(String title){box.setPadding(dp(20),dp(12),dp(20),dp(12));ScrollView scroll=new ScrollView(FManageActivity.this);scroll.addView(box);
            dialog=new AlertDialog.Builder(FManageActivity.this).setTitle(title).setView(scroll).setNegativeButton("Close",null).create();
            feedback=text("",14,Color.rgb(166,64,39),false);}
        /**
         * Any exception from the submit action, such as a parse failure or ArithmeticException
         * from cents, shows the same generic hint instead of crashing.
         */
        void finish(String action,Runnable run){box.addView(feedback);submit=button(action,()->{try{run.run();}catch(Exception e){feedback.setText("Check the details. Amounts can have up to two decimal places.");}});box.addView(submit);}
        /**
         * Locks the dialog during the request by disabling submit and Close and making it
         * non-cancelable, and unlocks it in the callback whatever the result. Errors stay in the
         * dialog except 401, which closes it and signs out.
         */
        void send(String method,String path,JSONObject body){busy=true;submit.setEnabled(false);dialog.setCancelable(false);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);api.send(method,path,body,null,(r,e)->{ if(isDestroyed())return; busy=false;submit.setEnabled(true);dialog.setCancelable(true);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                // After an SMS reset the session is cleared, but owner_id is kept while a payment
                // is pending so the sign-in check can still match its account. tenantMode follows
                // the reset path, so the sign-in form opens on the same account type.
                if(e!=null){feedback.setText(e.getMessage());if(e.status==401){dialog.dismiss();failed(e);}return;} dialog.dismiss();if(path.endsWith("/sms-reset/confirm")){
                vault.remove("token");vault.remove("owner");api.token="";if(pending.isEmpty()){vault.remove("owner_id");ownerId="";}
                tenantMode=path.contains("/tenant/");vault.remove("role");data=new JSONObject();dash=new JSONObject();login(false);
                notice("Password reset. Sign in with your phone number and new password.");return;}
                // A password change or phone link also ends the session and returns to sign-in
                // with the same owner_id rule. Linking a phone clears the saved role and leaves
                // tenant mode off, so sign-in opens on House owner.
                if(path.equals("/auth/tenant/password")||path.equals("/auth/password")||path.equals("/auth/owner/link-phone")){vault.remove("token");vault.remove("owner");api.token="";if(pending.isEmpty()){vault.remove("owner_id");ownerId="";}
                if(path.equals("/auth/owner/link-phone")||path.endsWith("/recover")){tenantMode=path.equals("/auth/tenant/recover");vault.remove("role");}
                data=new JSONObject();dash=new JSONObject();
                login(false);notice(path.endsWith("/recover")?"Password reset. Sign in with your phone number and new password, use your new password.":path.equals("/auth/owner/link-phone")?"Phone linked. Sign in as House owner with your phone number and existing password.":"Password changed. Sign in with your new password.");return;}
                // Only creating a hostel posts to exactly /properties, so after a new hostel the
                // HOSTELS tab opens with filters cleared to show it.
                if(path.equals("/properties")){houseFilter="All";houseQuery="";tab="HOSTELS";}
                refresh();});} }
    /**
     * A null hostel means create with POST; otherwise the existing record is changed with PATCH on
     * its id.
     */
    private void propertyForm(JSONObject p){form(p==null?"Add HOSTEL":"Edit HOSTEL",f->{EditText name=field(f.box,"HOSTEL name",p==null?"":p.optString("name"),InputType.TYPE_CLASS_TEXT),address=field(f.box,"Location / address",p!=null?p.optString("address"):"",InputType.TYPE_CLASS_TEXT);f.finish("Save HOSTEL",()->f.send(p==null?"POST":"PATCH",p==null?"/properties":"/properties/"+p.optString("id"),obj("name",val(name),"address",val(address))));});}
    private void unitForm(JSONObject p){form("Add HOUSE",f->{EditText label=field(f.box,"HOUSE number / name","",InputType.TYPE_CLASS_TEXT);f.finish("Save HOUSE",()->f.send("POST","/units",obj("property_id",p.optString("id"),"label",val(label))));});}

    /**
     * The lifetime total adds every payment in data that has no void reason. Only the first
     * dashboard tenant row and the first lease are shown, since a tenant session sees its own
     * tenancy.
     */
    private void tenantOverview(){content.addView(text("Your rent for "+month,22,INK,true));metric("Amount you still owe",cash(dash.optLong("outstanding_minor")));metric("Paid this month",cash(dash.optLong("received_minor")));long lifetime=0;for(JSONObject p:rows("payments"))if(p.isNull("void_reason"))lifetime+=p.optLong("amount_minor");metric("All recorded payments",cash(lifetime));metric("Your credit",cash(dash.optLong("credit_minor")));metric("Total due this month",cash(dash.optLong("expected_minor")));JSONArray tenants=dash.optJSONArray("tenants");if(tenants!=null&&tenants.length()>0)tenantCard(tenants.optJSONObject(0));else content.addView(text("No rent is due for this month.",18,INK,true));content.addView(button("Pay rent · M-Pesa",this::mpesaPayment));content.addView(smallAction("View payments",false,()->go("Payments")));if(!rows("leases").isEmpty())content.addView(smallAction("Statement / share PDF",false,()->showStatement(rows("leases").get(0))));}
         /**
          * The saved M-Pesa request is kept per account id. Clearing removes it only when the
          * stored request_id matches, so a result for an older request never discards a newer one.
          */
         private String mpesaKey(){return "mpesa_request_"+ownerId;} private void clearMpesaRequest(String id){try{String s=vault.get(mpesaKey());if(!s.isEmpty()&&new JSONObject(s).optString("request_id").equals(id))vault.remove(mpesaKey());}catch(Exception ignored){}}
         /**
          * Only tenants can start a payment. A saved request blocks a new one and offers a status
          * check or a retry of that same request. The request_id is a new UUID written to vault
          * before sending, so a retry after a crash reuses it. Amounts must be whole KES from 1 to
          * 150,000. The local month field shadows the activity field, hence the qualified
          * reference.
          */
         private void mpesaPayment(){if(!tenantMode)return;try{String saved=vault.get(mpesaKey());if(!saved.isEmpty()){JSONObject s=new JSONObject(saved);String id=s.optString("request_id");new AlertDialog.Builder(this).setTitle("Previous payment request").setMessage("Check its status before starting another payment.").setPositiveButton("Check status",(d,w)->checkMpesa(id)).setNeutralButton("Retry same request",(d,w)->submitMpesa(s,null)).setNegativeButton("Close",null).show();return;}}catch(Exception e){notice("Could not read the saved request. Check M-Pesa requests before paying again.");return;}form("Pay rent",f->{f.box.addView(text("Paybill 123456. This sends a real payment request. Confirm the number and amount before continuing.",14,MUTED,false));EditText phone=field(f.box,"M-Pesa phone",rows("leases").isEmpty()?"":rows("leases").get(0).optString("phone"),InputType.TYPE_CLASS_PHONE),amount=field(f.box,"Amount (whole KES)","",InputType.TYPE_CLASS_NUMBER),month=monthField(f.box,"Rent month",FManageActivity.this.month);f.finish("Pay with M-Pesa",()->{int kes;try{kes=Integer.parseInt(val(amount));if(kes<1||kes>150000)throw new NumberFormatException();}catch(Exception e){f.feedback.setText("Enter KES 1–150,000.");return;}JSONObject p=obj("request_id",UUID.randomUUID().toString(),"phone",val(phone),"amount_kes",kes,"rent_month",val(month));try{vault.put(mpesaKey(),p.toString());}catch(Exception e){f.feedback.setText("Could not save the request for retry.");return;}submitMpesa(p,f);});});}
         /**
          * A 400 or 422 reply drops the saved request so the tenant can start again; any other
          * failure keeps it for retry. Without a form, errors go to failed and success opens the
          * status dialog.
          */
         private void submitMpesa(JSONObject body,Form form){if(busy)return;busy=true;if(form!=null){form.submit.setEnabled(false);form.dialog.setCancelable(false);form.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);form.feedback.setText("Requesting payment…");}api.send("POST","/gateway/pay",body,null,(r,e)->{if(isDestroyed())return;busy=false;if(form!=null){form.submit.setEnabled(true);form.dialog.setCancelable(true);form.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);}if(e!=null){if(e.status==400||e.status==422)vault.remove(mpesaKey());if(form!=null)form.feedback.setText(e.getMessage());else failed(e);return;}if(form!=null)form.dialog.dismiss();showMpesaStatus(r);});}
         /**
          * Maps a gateway status to tenant-facing text; unknown and submitting share the fallback
          * that shows the reference id.
          */
         private String mpesaMessage(JSONObject payment){String status=payment.optString("status");if(status.equals("paid"))return"Test payment confirmed. Receipt: "+payment.optString("receipt")+". The owner and tenant balances have been updated.";if(status.equals("failed"))return"Payment was not completed. No rent was credited.";if(status.equals("review"))return"Your owner needs to check this payment. Do not pay again yet.";if(!status.equals("unknown")&&!status.equals("submitting"))return"Payment pending. Complete the prompt if one appears. Rent updates only after confirmation.";return"The request is not confirmed yet. Keep this reference and check again before paying: "+payment.optString("id");}
         /**
          * Shows a status dialog and, for pending, unknown or submitting, checks again every 15
          * seconds, stopping after 8 non-final results, about two minutes. One-element arrays let
          * the lambdas change their flags. checkingNow stops overlapping checks. Paid, failed and
          * the owner-check status end polling. The saved request is cleared on paid or failed, and
          * paid also refreshes the figures.
          */
         private void showMpesaStatus(JSONObject payment){paymentPoll.removeCallbacksAndMessages(null);String status=payment.optString("status");if(tenantMode&&(status.equals("paid")||status.equals("failed")))clearMpesaRequest(payment.optString("id"));AlertDialog dialog=new AlertDialog.Builder(this).setTitle("M-Pesa payment").setMessage(mpesaMessage(payment)).setPositiveButton("Check status",null).setNegativeButton("Close",null).create();dialog.show();boolean[] checkingNow={false};int[] attempts={0};Runnable[] check=new Runnable[1];check[0]=()->{if(!dialog.isShowing()||isDestroyed()||checkingNow[0]||busy)return;checkingNow[0]=true;dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);api.send("GET","/gateway/status/"+payment.optString("id"),null,null,(r,e)->{checkingNow[0]=false;if(isDestroyed()||!dialog.isShowing())return;dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);if(e!=null){dialog.setMessage(e.getMessage()+" Check status before paying again.");return;}dialog.setMessage(mpesaMessage(r));String next=r.optString("status");if(next.equals("paid")||next.equals("failed")||next.equals("review")){paymentPoll.removeCallbacksAndMessages(null);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);if(tenantMode&&!next.equals("review"))clearMpesaRequest(payment.optString("id"));if(next.equals("paid"))refresh();}else if(++attempts[0]<8)paymentPoll.postDelayed(check[0],15000);});};dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->check[0].run());dialog.setOnDismissListener(d->paymentPoll.removeCallbacksAndMessages(null));if(status.equals("pending")||status.equals("unknown")||status.equals("submitting"))paymentPoll.postDelayed(check[0],15000);if(status.equals("paid"))refresh();}
         /**
          * Fetches one request's current status and shows it in the same dialog, which may start
          * polling.
          */
         private void checkMpesa(String id){if(busy)return;busy=true;api.send("GET","/gateway/status/"+id,null,null,(r,e)->{if(isDestroyed())return;busy=false;if(e!=null){failed(e);return;}showMpesaStatus(r);});}
         /**
          * Lists the account's M-Pesa requests; owners also see the tenant name looked up from
          * leases. Choosing one checks its status.
          */
         private void mpesaHistory(){if(busy)return;busy=true;api.send("GET","/gateway/requests",null,null,(r,e)->{if(isDestroyed())return;busy=false;if(e!=null){failed(e);return;}JSONArray a=r.optJSONArray("requests");if(a==null||a.length()==0){notice("No M-Pesa requests yet.");return;}String[] labels=new String[a.length()];for(int i=0;i<a.length();i++){JSONObject p=a.optJSONObject(i);labels[i]=(tenantMode?"":find("leases",p.optString("lease_id")).optString("tenant_name")+" · ")+cash(p.optLong("amount_minor"))+" · "+p.optString("status");}new AlertDialog.Builder(this).setTitle("M-Pesa payments").setItems(labels,(d,i)->checkMpesa(a.optJSONObject(i).optString("id"))).setNegativeButton("Close",null).show();});}
     /**
      * Item ids, not positions, pick the action; taps while busy are swallowed.
      */
     private void accountSettings(View anchor){PopupMenu menu=new PopupMenu(this,anchor,Gravity.END);menu.getMenu().add(0,4,0,"M-Pesa requests");menu.getMenu().add(0,2,1,"Change password");menu.getMenu().add(0,3,2,"Sign out");menu.setOnMenuItemClickListener(item->{if(busy)return true;switch(item.getItemId()){case 2:changePassword();return true;case 3:logout();return true;case 4:mpesaHistory();return true;default:return false;}});menu.show();}
     /**
      * The reset targets whichever account type is selected on the sign-in form at that moment.
      */
     private void recoverPassword(String initialPhone){requestSmsReset(initialPhone,tenantMode);}
     /**
      * Locks its own dialog instead of using Form.send, because success must open the code form
      * with the returned challenge_id rather than refresh. Requests for owners and tenants go to
      * different paths.
      */
     private void requestSmsReset(String initialPhone,boolean tenant){form(tenant?"Tenant: send reset code":"House owner: send reset code",f->{EditText phone=field(f.box,"Registered phone number",initialPhone,InputType.TYPE_CLASS_PHONE);f.box.addView(text("We will send a six-digit code to the phone number on your account. It expires in 5 minutes.",15,MUTED,false));f.finish("Send SMS code",()->{if(val(phone).isEmpty()){f.feedback.setText("Enter your registered phone number.");return;}String number=val(phone);phone.setEnabled(false);busy=true;f.submit.setEnabled(false);f.dialog.setCancelable(false);f.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);api.send("POST",tenant?"/auth/tenant/sms-reset/request":"/auth/owner/sms-reset/request",obj("phone",number),null,(r,e)->{if(isDestroyed())return;busy=false;phone.setEnabled(true);f.submit.setEnabled(true);f.dialog.setCancelable(true);f.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);if(e!=null){f.feedback.setText(e.getMessage());return;}f.dialog.dismiss();confirmSmsReset(number,tenant,r.optString("challenge_id"));});});});}
     /**
      * The resend button stays off for 60 seconds; the countdown rounds up, so 59,001 ms left
      * shows 60s. The timer starts when the dialog shows and is cancelled on dismiss or when the
      * dialog is gone. The code must be exactly six digits and both passwords must match and be 8
      * to 128 characters. FLAG_SECURE keeps the dialog out of screenshots and the recent-apps
      * preview.
      */
     private void confirmSmsReset(String phoneNumber,boolean tenant,String challengeId){form("Enter your SMS code",f->{f.box.addView(text("If "+phoneNumber+" matches your selected account type, a code has been sent. Enter it below within 5 minutes.",15,MUTED,false));EditText code=field(f.box,"6-digit SMS code","",InputType.TYPE_CLASS_NUMBER);code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});EditText next=field(f.box,"New password (minimum 8 characters)","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);EditText confirm=field(f.box,"Type new password again","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);Button resend=button("Send another code in 60s",()->{if(busy)return;f.dialog.dismiss();requestSmsReset(phoneNumber,tenant);});resend.setEnabled(false);f.box.addView(resend);CountDownTimer countdown=new CountDownTimer(60000,1000){public void onTick(long millis){if(isDestroyed()||!f.dialog.isShowing()){cancel();return;}long seconds=(millis+999)/1000;resend.setText("Send another code in "+seconds+"s");}public void onFinish(){if(!isDestroyed()&&f.dialog.isShowing()){resend.setText("Send another code");resend.setEnabled(true);}}};f.dialog.setOnShowListener(d->countdown.start());f.dialog.setOnDismissListener(d->countdown.cancel());f.finish("Reset password",()->{String password=next.getText().toString();if(!val(code).matches("[0-9]{6}")){f.feedback.setText("Enter the six numbers from your SMS.");return;}if(password.length()<8||password.length()>128){f.feedback.setText("Use 8–128 characters for the new password.");return;}if(!password.equals(confirm.getText().toString())){f.feedback.setText("The new passwords do not match.");return;}f.send("POST",tenant?"/auth/tenant/sms-reset/confirm":"/auth/owner/sms-reset/confirm",obj("phone",phoneNumber,"challenge_id",challengeId,"code",val(code),"new_password",password));});f.dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);});}
     /**
      * The new password is checked for a match and length here; the current one is sent unchecked
      * and judged by the server. Success signs out through Form.send.
      */
     private void changePassword(){form("Change my password",f->{EditText current=field(f.box,"Current password","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD),next=field(f.box,"New password (minimum 8 characters)","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD),confirm=field(f.box,"Type the new password again","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);f.box.addView(text("After saving, you will sign in again with your new password. Other sessions will also be signed out.",15,MUTED,false));f.finish("Save new password",()->{String nextPassword=next.getText().toString();if(!nextPassword.equals(confirm.getText().toString())){f.feedback.setText("The new passwords do not match.");return;}if(nextPassword.length()<8||nextPassword.length()>128){f.feedback.setText("Use 8–128 characters for the new password.");return;}f.send("POST",tenantMode?"/auth/tenant/password":"/auth/password",obj("current_password",current.getText().toString(),"new_password",nextPassword));});});}
    /**
     * Offers only hostels that are not archived, preselecting the house's own hostel. If that
     * hostel is archived, the first entry is selected instead.
     */
    private void editHouse(JSONObject unit){form("Edit HOUSE",f->{List<JSONObject> hostels=new ArrayList<>();for(JSONObject hostel:rows("properties"))if(!archived(hostel))hostels.add(hostel);List<String> names=new ArrayList<>();int selected=0;for(int i=0;i<hostels.size();i++){names.add(hostels.get(i).optString("name"));if(hostels.get(i).optString("id").equals(unit.optString("property_id")))selected=i;}Spinner hostel=pick(f.box,"HOSTEL",names);hostel.setSelection(selected);EditText label=field(f.box,"HOUSE name / number",unit.optString("label"),InputType.TYPE_CLASS_TEXT);f.finish("Save HOUSE",()->f.send("PATCH","/units/"+unit.optString("id"),obj("property_id",hostels.get(hostel.getSelectedItemPosition()).optString("id"),"label",val(label))));});}
    /**
     * Sends an empty body to the archive or restore path for the record type; removal turns the
     * submit button red.
     */
    private void archiveRecord(String type,JSONObject item,boolean restore){form(restore?"Restore record":"Remove from dashboard",f->{f.box.addView(text(restore?"Show this record again?":"This hides the record. Receipts and balances are kept. Use Show removed houses or Show removed tenancies to restore it.",15,MUTED,false));f.finish(restore?"Restore":"Remove",()->f.send("POST","/"+type+"/"+item.optString("id")+(restore?"/restore":"/archive"),obj()));if(!restore){f.submit.setBackground(bg(Color.rgb(183,28,33)));f.submit.setTextColor(Color.WHITE);}});}
    /**
     * Changes the name and phone of one lease through its contact path.
     */
    private void editPhone(JSONObject l){form("Edit tenant information",f->{EditText name=field(f.box,"Tenant name",l.optString("tenant_name"),InputType.TYPE_CLASS_TEXT),phone=field(f.box,"Phone number",l.optString("phone"),InputType.TYPE_CLASS_PHONE);f.box.addView(text("Changing the phone number also changes their sign-in number and signs out their previous sessions.",14,MUTED,false));f.finish("Save tenant information",()->f.send("PATCH","/leases/"+l.optString("id")+"/contact",obj("phone",val(phone),"tenant_name",val(name))));});}
    /**
     * Sets the tenant's sign-in phone and password for this lease; the password is sent as typed,
     * without trimming.
     */
    private void tenantAccess(JSONObject l){form("Tenant sign-in · "+l.optString("tenant_name"),f->{EditText phone=field(f.box,"Tenant phone number",l.optString("phone"),InputType.TYPE_CLASS_PHONE),password=field(f.box,"New password (minimum 8 characters)","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);f.box.addView(text("This creates or resets access to this tenancy only. Previous tenant sessions will be signed out. Share the phone number and password privately with this tenant.",15,MUTED,false));f.finish("Save tenant login",()->f.send("POST","/leases/"+l.optString("id")+"/access",obj("phone",val(phone),"password",password.getText().toString())));});}
    /**
     * A house counts as free when no lease on it has an empty end_month and neither the house nor
     * its hostel is archived. vacant and labels are filled together, so the spinner position
     * indexes vacant. The start date is parsed before sending so bad text fails in the form.
     */
    private void tenantForm(){List<JSONObject> vacant=new ArrayList<>();List<String> labels=new ArrayList<>();for(JSONObject u:rows("units")){boolean occupied=false;for(JSONObject l:rows("leases"))if(l.optString("unit_id").equals(u.optString("id"))&&l.isNull("end_month"))occupied=true;if(!occupied&&!archived(u)&&!archived(find("properties",u.optString("property_id")))){vacant.add(u);labels.add(find("properties",u.optString("property_id")).optString("name")+" · "+u.optString("label"));}}if(vacant.isEmpty()){notice("Add a hostel and an available house first.");return;}form("Add tenant",f->{Spinner unit=pick(f.box,"HOUSE",labels);EditText name=field(f.box,"Tenant name","",InputType.TYPE_CLASS_TEXT),phone=field(f.box,"Phone number","",InputType.TYPE_CLASS_PHONE),rent=field(f.box,"Monthly rent (KES)","",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL),due=field(f.box,"Due day (1–28)","5",InputType.TYPE_CLASS_NUMBER),start=dateField(f.box,"Start date",LocalDate.now(ZoneId.of("Africa/Nairobi")).toString());f.box.addView(text("Full monthly rent applies from the first rent month. Rent is fixed for this tenancy.",14,MUTED,false));f.finish("Save tenant",()->{LocalDate.parse(val(start));f.send("POST","/leases",obj("unit_id",vacant.get(unit.getSelectedItemPosition()).optString("id"),"tenant_name",val(name),"phone",val(phone),"rent_minor",cents(rent),"due_day",Integer.parseInt(val(due)),"start_date",val(start)));});});}
     /**
      * Parses the end date locally so bad text shows form feedback before anything is sent.
      */
     private void endForm(JSONObject l){form("End tenancy",f->{EditText end=dateField(f.box,"End date",LocalDate.now(ZoneId.of("Africa/Nairobi")).toString());f.box.addView(text("The house stays occupied through this date and becomes vacant the next day. Full rent applies for the final month. Receipts and balances are kept.",14,MUTED,false));f.finish("Confirm end date",()->{LocalDate.parse(val(end));f.send("POST","/leases/"+l.optString("id")+"/end",obj("end_date",val(end)));});});}
 /**
  * Adds archived tenancies that still carry money to the dashboard rows, skipping any id already
  * present.
  */
 private List<JSONObject> financialTenants(){List<JSONObject> tenants=dashboardTenants();JSONArray removed=dash.optJSONArray("archived_financial_tenants");if(removed!=null)for(int i=0;i<removed.length();i++){JSONObject lease=removed.optJSONObject(i);boolean present=false;for(JSONObject existing:tenants)if(existing.optString("id").equals(lease.optString("id")))present=true;if(!present)tenants.add(lease);}return tenants;}
   /**
    * Blocked while a payment is pending, so only one queued payment exists at a time. names
    * follows the order of rows for leases, so a spinner position or the preselected index points
    * at the same lease. With no lease given, the index stays 0 but a spinner is shown instead.
    */
   private void paymentForm(String selectedLeaseId){if(!pending.isEmpty()){go("Payments");notice("Confirm the pending payment before recording another.");return;}List<JSONObject> ls=rows("leases");if(ls.isEmpty()){notice("Add a tenant first.");return;}List<String> names=new ArrayList<>();int preselect=0;for(int i=0;i<ls.size();i++){JSONObject l=ls.get(i);names.add(l.optString("tenant_name")+" · "+unitLabel(l));if(l.optString("id").equals(selectedLeaseId))preselect=i;}int selectedIndex=preselect;form("Record payment",f->{
        Spinner tenant=null;
        // With a lease given the tenant is fixed and shown as text; only the open form lets the
        // user choose.
        if(selectedLeaseId.isEmpty()) tenant=pick(f.box,"Tenant",names);else f.box.addView(text(names.get(selectedIndex),18,INK,true));
        // The last method used is preselected from vault. Date, month and receipt start hidden
        // behind a toggle and default to the selected month and today. Month and date are parsed
        // before anything is queued, and zero or negative amounts are refused.
        Spinner chosenTenant=tenant;EditText amount=field(f.box,"Amount received (KES)","",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);Spinner method=pick(f.box,"Payment method",Arrays.asList("M-Pesa","Bank transfer","Cash"));try{String lastMethod=vault.get("last_method");if(lastMethod.equals("Cash"))method.setSelection(2);else if(lastMethod.equals("Bank transfer"))method.setSelection(1);}catch(Exception ignored){}LinearLayout details=column();details.setVisibility(View.GONE);f.box.addView(smallAction("Date, month & receipt (optional)",false,()->details.setVisibility(details.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE)));f.box.addView(details);EditText month=monthField(details,"Rent month",FManageActivity.this.month),date=dateField(details,"Date received",LocalDate.now(ZoneId.of("Africa/Nairobi")).toString()),ref=field(details,"Receipt reference (optional)","",InputType.TYPE_CLASS_TEXT);f.box.addView(text("Defaults: rent month "+FManageActivity.this.month+", received today. Record money already received. Unpaid rent carries forward.",14,MUTED,false));f.finish("Save payment",()->{YearMonth.parse(val(month));LocalDate.parse(val(date));long cents=cents(amount);if(cents<=0){f.feedback.setText("Enter the amount received.");return;}int leaseIndex=chosenTenant==null?selectedIndex:chosenTenant.getSelectedItemPosition();JSONObject p=obj("lease_id",ls.get(leaseIndex).optString("id"),"amount_minor",cents,"rent_month",val(month),"received_date",val(date),"method",method.getSelectedItem().toString(),"reference",val(ref));
            // A fixed key is saved with the payment so every retry sends the same request.
            String queued=obj("key",UUID.randomUUID().toString(),"body",p).toString();try{vault.put("pending",queued);}catch(Exception e){f.feedback.setText("Could not securely save the payment for retry.");return;}try{vault.put("last_method",method.getSelectedItem().toString());}catch(Exception ignored){}pending=queued;f.dialog.dismiss();go("Payments");retryPending();});});}
    /**
     * Tenants ask for their own statement, owners for a chosen lease, both for the selected month.
     * The PDF is written on a background thread and the result is posted back to the UI thread.
     * The share URI is built from the package name plus .statements, with a read grant; ClipData
     * carries the URI so the grant also reaches the app picked in the chooser.
     */
    private void showStatement(JSONObject lease){if(busy)return;busy=true;api.send("GET",(tenantMode?"/statement":"/leases/"+lease.optString("id")+"/statement")+"?month="+month,null,null,(r,e)->{if(isDestroyed())return;busy=false;if(e!=null){failed(e);return;}ScrollView scroll=new ScrollView(this);LinearLayout c=column();c.setPadding(dp(20),dp(12),dp(20),dp(12));scroll.addView(c);c.addView(text(r.optJSONObject("lease").optString("tenant_name"),23,INK,true));c.addView(text(r.optString("hostel")+" · HOUSE "+r.optString("house")+" · through "+r.optString("through_month"),14,MUTED,false));c.addView(text("Rent charged: "+cash(r.optLong("total_charges_minor"))+"\nPayments: "+cash(r.optLong("total_paid_minor"))+"\nBalance: "+cash(r.optLong("balance_minor"))+"\nCredit: "+cash(r.optLong("credit_minor")),18,INK,true));for(String line:StatementPdf.lines(r))c.addView(text(line,14,MUTED,false));AlertDialog d=new AlertDialog.Builder(this).setTitle("Tenant statement").setView(scroll).setNegativeButton("Close",null).setPositiveButton("Share PDF",null).create();d.show();d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);new Thread(()->{try{File file=StatementPdf.write(this,r);runOnUiThread(()->{if(isDestroyed())return;d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);Uri uri=Uri.parse("content://"+getPackageName()+".statements/"+file.getName());Intent share=new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);share.setClipData(ClipData.newRawUri("Tenant statement",uri));try{startActivity(Intent.createChooser(share,"Share tenant statement"));}catch(Exception ex){notice("No app is available to share PDFs.");}});}catch(Exception error){runOnUiThread(()->{if(!isDestroyed()){d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);notice("Could not create the statement PDF. Try again.");}});}},"statement-pdf").start();});});}
    /**
     * Resends the saved body with its saved key each time. Client errors other than 401 and 429
     * discard the pending payment, since resending the same body cannot succeed. 401, 429 and any
     * other failure keep it for another retry. Success clears it and refreshes.
     */
    private void retryPending(){if(pending.isEmpty()||busy)return;try{JSONObject p=new JSONObject(pending);busy=true;render();api.send("POST","/payments",p.getJSONObject("body"),p.getString("key"),(r,e)->{if(isDestroyed())return;busy=false;if(e!=null){if(e.status>=400&&e.status<500&&e.status!=401&&e.status!=429){pending="";vault.remove("pending");}render();failed(e);return;}pending="";vault.remove("pending");refresh();});}catch(Exception e){notice("Could not read the saved payment. Keep the app data and contact support.");}}
    /**
     * Voiding keeps the payment in the records and needs a reason; the five-character minimum is
     * stated but not checked here.
     */
    private void voidForm(JSONObject p){form("Correct payment",f->{f.box.addView(text("Voiding retains the original payment and removes it from rent totals. Record a replacement afterward if needed.",16,MUTED,false));EditText reason=field(f.box,"Correction reason (5+ characters)","",InputType.TYPE_CLASS_TEXT);f.finish("Void payment",()->f.send("POST","/payments/"+p.optString("id")+"/void",obj("reason",val(reason))));});}

    /**
     * Refused while a payment is pending, so its key and body are not left without a session. The
     * logout request is sent without waiting for its result, and the local session is cleared at
     * once.
     */
    private void logout(){if(!pending.isEmpty()){notice("Confirm the pending payment before signing out.");return;}api.send("POST","/auth/logout",null,null,(r,e)->{});vault.remove("token");vault.remove("owner");vault.remove("owner_id");vault.remove("role");owner="";ownerId="";api.token="";data=new JSONObject();dash=new JSONObject();busy=false;login(false);}
}
