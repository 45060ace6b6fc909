package com.evverio.owner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import stubs.AndroidKeyStoreStandIn;
import stubs.Backend;

/** Test helper: drives FManageActivity's screens against the backend stand-in. */
final class Ui {
    final Backend backend;
    ActivityController<FManageActivity> controller;
    private final OkHttpClient http = new OkHttpClient();

    Ui() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Port 0 lets the system pick a free port, and base() reports the port that was chosen.
        backend = new Backend(0);
    }

    /** Starts the app as the launcher would, with the server address already saved. */
    Ui start() throws Exception {
        // The address is stored before the activity is built, so the app already has the server
        // when its first screen appears.
        new SecureStore(RuntimeEnvironment.getApplication()).put("server", backend.base());
        controller = Robolectric.buildActivity(FManageActivity.class).setup();
        return this;
    }

    /** Starts the app with a saved owner or tenant session, as after an earlier sign-in. */
    Ui startSignedIn(JSONObject session) throws Exception {
        SecureStore vault = new SecureStore(RuntimeEnvironment.getApplication());
        vault.put("token", session.getString("access_token"));
        vault.put("role", session.getString("role"));
        vault.put("owner", session.getJSONObject("owner").getString("name"));
        vault.put("owner_id", session.getJSONObject("owner").getString("id"));
        start();
        // The first signed-in screen of both roles is expected to show "Month · ", so reaching
        // that text means the saved session was accepted.
        return await("Month · ");
    }

    FManageActivity activity() { return controller.get(); }

    /** A call to the stand-in outside the app, for set-up. */
    JSONObject call(String method, String path, String token, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        // Arguments alternate between key and value; an odd count throws before any request is
        // sent.
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        Request.Builder request = new Request.Builder().url(backend.base() + path)
            .method(method, method.equals("GET") ? null : RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = http.newCall(request.build()).execute()) {
            String raw = response.body().string();
            // An answer outside 2xx becomes an AssertionError carrying the code and body, which
            // fails the test at the set-up step.
            if (!response.isSuccessful()) throw new AssertionError(response.code() + " " + raw);
            return new JSONObject(raw);
        }
    }

    JSONObject register(String name, String phone) throws Exception {
        return call("POST", "/auth/register", null, "name", name, "phone", phone, "password", "password1");
    }

    /** An owner with hostel "Maple", house "1" and a tenancy for Amina at KES 10,000 from January. */
    Fixture owner() throws Exception {
        Fixture f = new Fixture();
        f.session = register("Olive", "0700000001");
        f.token = f.session.getString("access_token");
        f.hostel = call("POST", "/properties", f.token, "name", "Maple", "address", "Thika Road").getString("id");
        f.house = call("POST", "/units", f.token, "property_id", f.hostel, "label", "1").getString("id");
        f.lease = call("POST", "/leases", f.token, "unit_id", f.house, "tenant_name", "Amina Wanjiru", "phone", "0712-345-678",
            "rent_minor", 1_000_000, "due_day", 5, "start_date", java.time.YearMonth.now(java.time.ZoneId.of("Africa/Nairobi")).minusMonths(1).atDay(1).toString()).getString("id");
        return f;
    }

    static final class Fixture { JSONObject session; String token, hostel, house, lease; }

    /** Gives the fixture's tenancy the login 0712345678 / tenant123 and signs the tenant in. */
    JSONObject tenant(Fixture f) throws Exception {
        call("POST", "/leases/" + f.lease + "/access", f.token, "phone", "0712345678", "password", "tenant123");
        return call("POST", "/auth/tenant/login", null, "phone", "0712345678", "password", "tenant123");
    }

    List<View> windows() {
        List<View> roots = new ArrayList<>();
        // Collects every window root, including dialogs and popup menus, so screen() and view()
        // see more than the activity's own window.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames())
            roots.add(WindowManagerGlobal.getInstance().getRootView(name));
        return roots;
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : windows()) out.append(Screen.text(root)).append("----\n");
        return out.toString();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the network answer and the main looper run until the app is not busy and shows text. */
    Ui await(String text) throws Exception {
        // Runs up to 500 rounds of 20 ms, about 10 seconds in all.
        for (int i = 0; i < 500; i++) {
            idle();
            String screen = screen();
            // Both conditions must hold. While the private busy flag is true a request is still in
            // flight, so matching text alone does not end the wait.
            if (screen.contains(text) && !(boolean) ReflectionHelpers.getField(activity(), "busy")) return this;
            Thread.sleep(20);
        }
        fail("Not shown: " + text + "\n" + screen());
        return this;
    }

    /** The top-most visible view whose text or content description is exactly this. */
    <T extends View> T view(String text) {
        List<View> found = new ArrayList<>();
        // Matches are gathered window by window and depth-first, and the last match found is taken
        // as the top-most view.
        for (View root : windows()) collect(root, text, found);
        if (found.isEmpty()) fail("No view " + text + "\n" + screen());
        @SuppressWarnings("unchecked") T last = (T) found.get(found.size() - 1);
        return last;
    }

    private static void collect(View view, String text, List<View> found) {
        // An invisible or gone view hides its whole subtree from matching.
        if (view.getVisibility() != View.VISIBLE) return;
        // An EditText matches only by its hint, never by typed text. Other TextViews match by
        // their text, and any view can match by its content description.
        boolean hint = view instanceof EditText && text.contentEquals(String.valueOf(((EditText) view).getHint()));
        if (hint || view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())
            || text.contentEquals(String.valueOf(view.getContentDescription()))) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
    }

    Ui tap(String text) {
        view(text).performClick();
        idle();
        return this;
    }

    Ui type(String hint, String value) {
        EditText field = view(hint);
        field.setText(value);
        idle();
        return this;
    }

    Ui pick(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(value)) spinner.setSelection(i);
        idle();
        return this;
    }

    /** Opens the "More actions" menu that stands nearest to the view showing text. */
    Ui more(String text) {
        View at = view(text);
        List<View> found = new ArrayList<>();
        // Climbs one parent at a time until a "More actions" view appears in the subtree, so the
        // menu of the nearest enclosing row is the one used.
        while (found.isEmpty()) {
            at = (View) at.getParent();
            collect(at, "More actions", found);
        }
        found.get(0).performClick();
        idle();
        return this;
    }

    /** The spinner that follows its label. */
    Spinner spinner(String label) {
        View title = view(label);
        ViewGroup parent = (ViewGroup) title.getParent();
        // Relies on the spinner being the label's very next sibling.
        return (Spinner) parent.getChildAt(parent.indexOfChild(title) + 1);
    }

    /** Chooses an item of the popup menu that was opened last. */
    Ui menu(String item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(item)) {
                ((com.android.internal.view.menu.MenuBuilder) menu.getMenu()).performItemAction(menu.getMenu().getItem(i), 0);
                idle();
                return this;
            }
        fail("No menu item " + item);
        return this;
    }

    /** Fills a form by its hints and taps its button. */
    Ui form(String button, Map<String, String> fields) {
        // Fields are typed in the map's order, which Map.of leaves unspecified, so no field may
        // depend on another being filled first.
        fields.forEach(this::type);
        return tap(button);
    }

    void close() {
        // controller is null if the app was never started. Otherwise the lifecycle runs pause,
        // stop and destroy before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        backend.stop();
    }
}
