/*
 * Stand-in for the app's backend, which can't be had here. It is not that server: a small
 * in-memory replacement written from the app's own calls (Api.send paths and bodies, and the
 * fields FManageActivity and StatementPdf read), serving JSON over the JDK's HttpServer on
 * 127.0.0.1. Every answer is computed from what was stored. The SMS service is not rebuilt: a
 * reset code is printed and kept in sms. The M-Pesa service is not rebuilt either: a payment
 * request stays pending and is never confirmed.
 * Alone: java stubs.Backend <port> [<owner email> <password> <name>]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    private static final ZoneId ZONE = ZoneId.of("Africa/Nairobi");
    private static final Pattern ROUTES = Pattern.compile(
        "POST /auth/(register|login|tenant/login|logout|password|tenant/password|owner/link-phone|(owner|tenant)/sms-reset/(request|confirm))"
        + "|GET /(records|dashboard|statement|gateway/requests|gateway/status/[^/]+|leases/[^/]+/statement)"
        + "|POST /(properties|units|leases|payments|gateway/pay)|PATCH /(properties|units)/[^/]+|PATCH /leases/[^/]+/contact"
        + "|POST /leases/[^/]+/(access|end)|POST /(properties|units|leases)/[^/]+/(archive|restore)|POST /payments/[^/]+/void");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private Instant lastStamp = Instant.EPOCH;
    /** Owners (with phone, email, password) and tenant logins (lease id to phone, password). */
    private final Map<String, JSONObject> owners = new LinkedHashMap<>(), tenantLogins = new LinkedHashMap<>();
    /** token to {role, id}: id is the owner's, or the lease's for a tenant. */
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, JSONObject> properties = new LinkedHashMap<>(), units = new LinkedHashMap<>(),
        leases = new LinkedHashMap<>(), payments = new LinkedHashMap<>(), requests = new LinkedHashMap<>(),
        challenges = new HashMap<>();
    /** property id to owner id; "owner id|idempotency key" to payment id; "role|phone" to last code time. */
    private final Map<String, String> propertyOwner = new HashMap<>(), paymentKeys = new HashMap<>();
    private final Map<String, Instant> smsSent = new HashMap<>();
    /** While set, each request is carried out but its answer is lost, as on a broken connection. */
    public volatile boolean dropAnswers;
    /** Each request received, as "METHOD route?query", for an in-process caller to read. */
    public final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<>());
    /** The SMS messages "sent", newest last, for an in-process caller to read. */
    public final List<String> sms = new ArrayList<>();

    private static final class Reject extends RuntimeException {
        final int status;
        Reject(int status, String detail) { super(detail); this.status = status; }
    }

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 3) backend.addEmailOwner(args[3], args[1], args[2]);
        System.out.println("Backend stand-in at " + backend.base());
    }

    /** The address the app takes in Server settings. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/index.php"; }

    public void stop() { server.stop(0); }

    /** An older owner account made with an email and no phone. */
    public synchronized String addEmailOwner(String name, String email, String password) {
        String id = id("o");
        owners.put(id, new JSONObject(Map.of("id", id, "name", name, "email", email, "phone", "", "password", password)));
        return id;
    }

    /** Ends every session, as when they expire on the server. */
    public synchronized void expireSessions() { sessions.clear(); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int index = path.indexOf("/index.php");
        String route = index >= 0 ? path.substring(index + "/index.php".length()) : path;
        String method = exchange.getRequestMethod();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        calls.add(method + " " + route + (rawQuery == null ? "" : "?" + rawQuery));
        byte[] answer;
        int status = 200;
        String type = "application/json";
        if (!ROUTES.matcher(method + " " + route).matches()) {
            status = 404; type = "text/html";
            answer = "<html><body><h1>Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8);
        } else {
            JSONObject result;
            try {
                String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> query = new HashMap<>();
                if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                synchronized (this) {
                    result = route(method, route, query, raw.isBlank() ? new JSONObject() : new JSONObject(raw),
                        auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "",
                        exchange.getRequestHeaders().getFirst("Idempotency-Key"));
                }
            } catch (Reject reject) {
                status = reject.status;
                result = new JSONObject(Map.of("detail", reject.getMessage()));
            } catch (Exception broken) {
                status = 400;
                result = new JSONObject(Map.of("detail", "The request could not be read."));
            }
            answer = result.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (dropAnswers) { exchange.close(); return; }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body,
                             String token, String key) throws Exception {
        String[] part = path.substring(1).split("/");
        if (path.equals("/auth/register")) return register(body);
        if (path.equals("/auth/login")) {
            for (JSONObject owner : owners.values())
                if (!owner.optString("phone").isEmpty() && owner.optString("phone").equals(body.optString("phone"))
                    && owner.optString("password").equals(body.optString("password"))) return session("owner", owner.getString("id"), owner.getString("name"));
            throw new Reject(401, "Wrong phone number or password.");
        }
        if (path.equals("/auth/tenant/login")) {
            for (Map.Entry<String, JSONObject> login : tenantLogins.entrySet())
                if (login.getValue().optString("phone").equals(body.optString("phone"))
                    && login.getValue().optString("password").equals(body.optString("password")))
                    return session("tenant", login.getKey(), leases.get(login.getKey()).optString("tenant_name"));
            throw new Reject(401, "Wrong phone number or password.");
        }
        if (path.equals("/auth/owner/link-phone")) {
            JSONObject owner = only(owners, o -> !o.optString("email").isEmpty() && o.optString("email").equals(body.optString("email"))
                && o.optString("password").equals(body.optString("password")));
            if (owner == null) throw new Reject(422, "The email or password is not right.");
            if (only(owners, o -> o != owner && o.optString("phone").equals(body.optString("phone"))) != null)
                throw new Reject(409, "Another owner account uses this phone number.");
            owner.put("phone", body.optString("phone"));
            endSessions("owner", owner.getString("id"));
            return new JSONObject();
        }
        if (part.length == 4 && part[2].equals("sms-reset")) return smsReset(part[1].equals("tenant") ? "tenant" : "owner", part[3], body);
        String[] session = sessions.get(token);
        if (session == null) throw new Reject(401, "Sign in again.");
        boolean tenant = session[0].equals("tenant");
        String me = session[1];
        if (path.equals("/auth/logout")) { sessions.remove(token); return new JSONObject(); }
        if (path.equals("/auth/password") || path.equals("/auth/tenant/password")) {
            if (tenant != path.contains("/tenant/")) throw new Reject(403, "This account can't do that.");
            JSONObject account = tenant ? tenantLogins.get(me) : owners.get(me);
            if (!account.optString("password").equals(body.optString("current_password")))
                throw new Reject(422, "The current password is not right.");
            account.put("password", password(body.optString("new_password")));
            endSessions(session[0], me);
            return new JSONObject();
        }
        if (path.equals("/records")) {
            JSONObject out = new JSONObject();
            out.put("properties", list(properties, p -> tenant ? p.optString("id").equals(unitOf(leases.get(me)).optString("property_id")) : me.equals(propertyOwner.get(p.optString("id")))));
            out.put("units", list(units, u -> tenant ? u.optString("id").equals(leases.get(me).optString("unit_id")) : mine(me, u)));
            out.put("leases", list(leases, l -> tenant ? l.optString("id").equals(me) : mine(me, unitOf(l))));
            out.put("payments", list(payments, p -> tenant ? p.optString("lease_id").equals(me) : mine(me, unitOf(leases.get(p.optString("lease_id"))))));
            return out;
        }
        if (path.equals("/dashboard")) return dashboard(me, tenant, month(query.get("month")));
        if (path.equals("/statement")) {
            if (!tenant) throw new Reject(403, "This account can't do that.");
            return statement(leases.get(me), month(query.get("month")));
        }
        if (part[0].equals("gateway")) return gateway(part, body, me, tenant);
        if (tenant) throw new Reject(403, "This account can't do that.");

        if (part[0].equals("properties") && part.length == 1) {
            String id = id("p");
            JSONObject property = new JSONObject().put("id", id).put("archived_at", JSONObject.NULL);
            propertyOwner.put(id, me);
            properties.put(id, hostel(property, body));
            return property;
        }
        if (part[0].equals("units") && part.length == 1) {
            JSONObject unit = new JSONObject().put("id", id("u")).put("archived_at", JSONObject.NULL);
            house(me, unit, body);
            units.put(unit.getString("id"), unit);
            return unit;
        }
        if (part[0].equals("leases") && part.length == 1) return addLease(me, body);
        if (part[0].equals("payments") && part.length == 1) return addPayment(me, body, key);
        if (part[0].equals("properties") && method.equals("PATCH")) return hostel(owned(me, properties, part[1]), body);
        if (part[0].equals("units") && method.equals("PATCH")) return house(me, owned(me, units, part[1]), body);
        String action = part[part.length - 1];
        if (action.equals("archive") || action.equals("restore")) {
            Map<String, JSONObject> table = part[0].equals("properties") ? properties : part[0].equals("units") ? units : leases;
            JSONObject record = owned(me, table, part[1]);
            if (action.equals("restore")) return record.put("archived_at", JSONObject.NULL);
            if (table == units && only(leases, l -> l.optString("unit_id").equals(part[1]) && l.isNull("end_date")) != null)
                throw new Reject(409, "End the tenancy in this house before removing it.");
            if (table == leases && (record.isNull("end_date") || !LocalDate.parse(record.getString("end_date")).isBefore(today())))
                throw new Reject(409, "Only a tenancy whose end date has passed can be removed.");
            return record.put("archived_at", stamp());
        }
        if (part[0].equals("payments")) {
            JSONObject payment = owned(me, payments, part[1]);
            if (body.optString("reason").trim().length() < 5) throw new Reject(422, "Give a reason of at least 5 characters.");
            if (!payment.isNull("void_reason")) throw new Reject(409, "This payment is already voided.");
            return payment.put("void_reason", body.optString("reason").trim());
        }
        JSONObject lease = owned(me, leases, part[1]);
        if (action.equals("statement")) return statement(lease, month(query.get("month")));
        if (action.equals("contact")) {
            if (body.optString("phone").isEmpty() || body.optString("tenant_name").isEmpty())
                throw new Reject(422, "Enter the tenant's name and phone number.");
            JSONObject login = tenantLogins.get(lease.getString("id"));
            if (login != null && !login.optString("phone").equals(body.optString("phone"))) {
                login.put("phone", body.optString("phone"));
                endSessions("tenant", lease.getString("id"));
            }
            return lease.put("phone", body.optString("phone")).put("tenant_name", body.optString("tenant_name"));
        }
        if (action.equals("access")) {
            if (body.optString("phone").isEmpty()) throw new Reject(422, "Enter the tenant's phone number.");
            String password = password(body.optString("password"));
            for (Map.Entry<String, JSONObject> login : tenantLogins.entrySet())
                if (!login.getKey().equals(lease.getString("id")) && login.getValue().optString("phone").equals(body.optString("phone")))
                    throw new Reject(409, "Another tenancy's login uses this phone number.");
            tenantLogins.put(lease.getString("id"), new JSONObject().put("phone", body.optString("phone")).put("password", password));
            endSessions("tenant", lease.getString("id"));
            return lease;
        }
        LocalDate end = date(body.optString("end_date"));
        if (end.isBefore(LocalDate.parse(lease.getString("start_date")))) throw new Reject(422, "The end date is before the start of the tenancy.");
        if (!lease.isNull("end_date")) throw new Reject(409, "This tenancy has already ended.");
        return lease.put("end_date", end.toString()).put("end_month", YearMonth.from(end).toString());
    }

    private JSONObject register(JSONObject body) throws Exception {
        if (body.optString("name").trim().isEmpty() || body.optString("phone").trim().isEmpty())
            throw new Reject(422, "Enter your name and phone number.");
        String password = password(body.optString("password"));
        if (only(owners, o -> o.optString("phone").equals(body.optString("phone"))) != null)
            throw new Reject(409, "An owner account already uses this phone number.");
        String id = id("o");
        owners.put(id, new JSONObject().put("id", id).put("name", body.optString("name")).put("phone", body.optString("phone"))
            .put("email", "").put("password", password));
        return session("owner", id, body.optString("name"));
    }

    private JSONObject smsReset(String role, String step, JSONObject body) throws Exception {
        String phone = body.optString("phone");
        if (step.equals("request")) {
            Instant last = smsSent.get(role + "|" + phone);
            if (last != null && last.isAfter(Instant.now().minusSeconds(60)))
                throw new Reject(429, "Wait 60 seconds before requesting another code.");
            smsSent.put(role + "|" + phone, Instant.now());
            String challenge = UUID.randomUUID().toString();
            String account = accountByPhone(role, phone);
            if (account != null) {
                String code = String.format("%06d", random.nextInt(1_000_000));
                challenges.put(challenge, new JSONObject().put("role", role).put("phone", phone).put("code", code)
                    .put("account", account).put("expires", Instant.now().plusSeconds(300).toString()));
                System.out.println("SMS to " + phone + ": " + code);
                sms.add("SMS to " + phone + ": " + code);
            }
            return new JSONObject().put("challenge_id", challenge);
        }
        JSONObject challenge = challenges.get(body.optString("challenge_id"));
        if (challenge == null || !challenge.optString("role").equals(role) || !challenge.optString("phone").equals(phone)
            || !challenge.optString("code").equals(body.optString("code")) || Instant.parse(challenge.getString("expires")).isBefore(Instant.now()))
            throw new Reject(422, "The code is not right or has expired.");
        String password = password(body.optString("new_password"));
        challenges.remove(body.optString("challenge_id"));
        (role.equals("tenant") ? tenantLogins : owners).get(challenge.getString("account")).put("password", password);
        endSessions(role, challenge.getString("account"));
        return new JSONObject();
    }

    private String accountByPhone(String role, String phone) {
        for (Map.Entry<String, JSONObject> account : (role.equals("tenant") ? tenantLogins : owners).entrySet())
            if (!phone.isEmpty() && account.getValue().optString("phone").equals(phone)) return account.getKey();
        return null;
    }

    private JSONObject hostel(JSONObject property, JSONObject body) throws Exception {
        if (body.optString("name").trim().isEmpty()) throw new Reject(422, "Enter the hostel name.");
        return property.put("name", body.optString("name")).put("address", body.optString("address"));
    }

    private JSONObject house(String me, JSONObject unit, JSONObject body) throws Exception {
        if (body.optString("label").trim().isEmpty()) throw new Reject(422, "Enter the house name or number.");
        JSONObject property = properties.get(body.optString("property_id"));
        if (property == null || !me.equals(propertyOwner.get(property.getString("id"))) || archived(property))
            throw new Reject(422, "Choose one of your hostels.");
        return unit.put("property_id", property.getString("id")).put("label", body.optString("label"));
    }

    private JSONObject addLease(String me, JSONObject body) throws Exception {
        JSONObject unit = owned(me, units, body.optString("unit_id"));
        if (body.optString("tenant_name").trim().isEmpty() || body.optString("phone").trim().isEmpty())
            throw new Reject(422, "Enter the tenant's name and phone number.");
        if (body.optLong("rent_minor") <= 0) throw new Reject(422, "Enter the monthly rent.");
        if (body.optInt("due_day") < 1 || body.optInt("due_day") > 28) throw new Reject(422, "The due day must be from 1 to 28.");
        LocalDate start = date(body.optString("start_date"));
        if (archived(unit) || archived(properties.get(unit.getString("property_id"))))
            throw new Reject(409, "This house has been removed.");
        if (only(leases, l -> l.optString("unit_id").equals(unit.optString("id")) && l.isNull("end_date")) != null)
            throw new Reject(409, "This house already has a tenant.");
        JSONObject lease = new JSONObject().put("id", id("l")).put("unit_id", unit.getString("id"))
            .put("tenant_name", body.optString("tenant_name")).put("phone", body.optString("phone"))
            .put("rent_minor", body.optLong("rent_minor")).put("due_day", body.optInt("due_day"))
            .put("start_date", start.toString()).put("start_month", YearMonth.from(start).toString())
            .put("end_date", JSONObject.NULL).put("end_month", JSONObject.NULL).put("archived_at", JSONObject.NULL);
        leases.put(lease.getString("id"), lease);
        return lease;
    }

    private JSONObject addPayment(String me, JSONObject body, String key) throws Exception {
        if (key != null && paymentKeys.containsKey(me + "|" + key)) return payments.get(paymentKeys.get(me + "|" + key));
        JSONObject lease = owned(me, leases, body.optString("lease_id"));
        if (body.optLong("amount_minor") <= 0) throw new Reject(422, "Enter the amount received.");
        YearMonth month = month(body.optString("rent_month"));
        date(body.optString("received_date"));
        if (month.isBefore(YearMonth.parse(lease.getString("start_month")))
            || !lease.isNull("end_month") && month.isAfter(YearMonth.parse(lease.getString("end_month"))))
            throw new Reject(422, "The rent month is outside this tenancy.");
        if (!List.of("M-Pesa", "Bank transfer", "Cash").contains(body.optString("method")))
            throw new Reject(422, "Choose M-Pesa, Bank transfer or Cash.");
        JSONObject payment = new JSONObject().put("id", id("pay")).put("lease_id", lease.getString("id"))
            .put("amount_minor", body.optLong("amount_minor")).put("rent_month", month.toString())
            .put("received_date", body.optString("received_date")).put("method", body.optString("method"))
            .put("reference", body.optString("reference")).put("void_reason", JSONObject.NULL).put("created_at", stamp());
        payments.put(payment.getString("id"), payment);
        if (key != null) paymentKeys.put(me + "|" + key, payment.getString("id"));
        return payment;
    }

    private JSONObject gateway(String[] part, JSONObject body, String me, boolean tenant) throws Exception {
        if (part[1].equals("pay")) {
            if (!tenant) throw new Reject(403, "Only a tenant can pay rent with M-Pesa.");
            JSONObject made = requests.get(body.optString("request_id"));
            if (made != null && made.optString("lease_id").equals(me)) return made;
            int kes = body.optInt("amount_kes");
            if (kes < 1 || kes > 150_000) throw new Reject(422, "Enter KES 1–150,000.");
            if (body.optString("phone").trim().isEmpty()) throw new Reject(422, "Enter the M-Pesa phone number.");
            YearMonth month = month(body.optString("rent_month"));
            if (made != null || body.optString("request_id").isEmpty()) throw new Reject(409, "This payment request can't be used.");
            JSONObject request = new JSONObject().put("id", body.optString("request_id")).put("lease_id", me)
                .put("phone", body.optString("phone")).put("amount_minor", kes * 100L).put("rent_month", month.toString())
                .put("status", "pending").put("receipt", JSONObject.NULL).put("created_at", stamp());
            requests.put(request.getString("id"), request);
            return request;
        }
        Predicate<JSONObject> callers = r -> tenant ? r.optString("lease_id").equals(me)
            : leases.containsKey(r.optString("lease_id")) && mine(me, unitOf(leases.get(r.optString("lease_id"))));
        if (part[1].equals("requests")) {
            JSONArray list = list(requests, callers);
            JSONArray newest = new JSONArray();
            for (int i = list.length() - 1; i >= 0; i--) newest.put(list.get(i));
            return new JSONObject().put("requests", newest);
        }
        JSONObject request = requests.get(part[2]);
        if (request == null || !callers.test(request)) throw new Reject(404, "This payment request was not found.");
        return request;
    }

    /** The rent walk of backend.md: one row a month from the start month through last. */
    private List<JSONObject> walk(JSONObject lease, YearMonth last, boolean stopAtEnd) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        YearMonth end = lease.isNull("end_month") ? null : YearMonth.parse(lease.getString("end_month"));
        long debt = 0, credit = 0;
        for (YearMonth m = YearMonth.parse(lease.getString("start_month")); !m.isAfter(last); m = m.plusMonths(1)) {
            boolean charged = end == null || !m.isAfter(end);
            if (!charged && stopAtEnd) break;
            long charge = charged ? lease.optLong("rent_minor") : 0, received = 0;
            for (JSONObject p : payments.values())
                if (p.optString("lease_id").equals(lease.getString("id")) && p.isNull("void_reason") && p.optString("rent_month").equals(m.toString()))
                    received += p.optLong("amount_minor");
            long net = debt - credit + charge - received;
            rows.add(new JSONObject().put("month", m.toString()).put("opening_balance_minor", debt).put("opening_credit_minor", credit)
                .put("charge_minor", charge).put("received_minor", received)
                .put("balance_minor", Math.max(net, 0)).put("credit_minor", Math.max(-net, 0)));
            debt = Math.max(net, 0);
            credit = Math.max(-net, 0);
        }
        return rows;
    }

    private JSONObject dashboard(String me, boolean tenant, YearMonth month) throws Exception {
        JSONArray tenants = new JSONArray(), archivedTenants = new JSONArray();
        String[] totals = {"received_minor", "outstanding_minor", "expected_minor", "arrears_minor", "credit_minor"};
        long[] sums = new long[totals.length];
        YearMonth now = YearMonth.now(ZONE);
        for (JSONObject lease : leases.values()) {
            if (tenant ? !lease.getString("id").equals(me) : !mine(me, unitOf(lease))) continue;
            if (YearMonth.parse(lease.getString("start_month")).isAfter(month)) continue;
            List<JSONObject> rows = walk(lease, month, false);
            JSONObject m = rows.get(rows.size() - 1);
            JSONObject row = copy(lease);
            long arrears = m.getLong("opening_balance_minor"), openingCredit = m.getLong("opening_credit_minor");
            long balance = m.getLong("balance_minor");
            row.put("arrears_minor", arrears).put("opening_credit_minor", openingCredit)
                .put("current_rent_minor", m.getLong("charge_minor"))
                .put("expected_minor", Math.max(0, arrears + m.getLong("charge_minor") - openingCredit))
                .put("received_minor", m.getLong("received_minor")).put("balance_minor", balance)
                .put("credit_minor", m.getLong("credit_minor"))
                .put("overdue", balance > 0 && (month.isBefore(now) || month.equals(now) && today().getDayOfMonth() > lease.optInt("due_day")));
            if (archived(lease)) {
                if (balance != 0 || m.getLong("credit_minor") != 0) archivedTenants.put(row);
                continue;
            }
            tenants.put(row);
            row.put("outstanding_minor", balance);
            for (int i = 0; i < totals.length; i++) sums[i] += row.getLong(totals[i]);
            row.remove("outstanding_minor");
        }
        String asOf = month.equals(now) ? today().toString() : month.atEndOfMonth().toString();
        int total = 0, occupied = 0;
        for (JSONObject unit : units.values()) {
            if (tenant ? !unit.getString("id").equals(leases.get(me).getString("unit_id")) : !mine(me, unit)) continue;
            if (archived(unit) || archived(properties.get(unit.getString("property_id")))) continue;
            total++;
            if (only(leases, l -> l.optString("unit_id").equals(unit.optString("id")) && l.optString("start_date").compareTo(asOf) <= 0
                && (l.isNull("end_date") || l.optString("end_date").compareTo(asOf) >= 0)) != null) occupied++;
        }
        JSONObject out = new JSONObject().put("month", month.toString()).put("tenants", tenants)
            .put("archived_financial_tenants", archivedTenants).put("total_units", total).put("occupied_units", occupied);
        for (int i = 0; i < totals.length; i++) out.put(totals[i], sums[i]);
        return out;
    }

    private JSONObject statement(JSONObject lease, YearMonth month) throws Exception {
        List<JSONObject> rows = YearMonth.parse(lease.getString("start_month")).isAfter(month) ? new ArrayList<>() : walk(lease, month, true);
        long charges = 0;
        for (JSONObject row : rows) charges += row.getLong("charge_minor");
        List<JSONObject> paid = new ArrayList<>();
        long total = 0;
        for (JSONObject p : payments.values())
            if (p.optString("lease_id").equals(lease.getString("id")) && !YearMonth.parse(p.getString("rent_month")).isAfter(month)) {
                paid.add(copy(p));
                if (p.isNull("void_reason")) total += p.optLong("amount_minor");
            }
        paid.sort((a, b) -> (a.optString("rent_month") + a.optString("received_date")).compareTo(b.optString("rent_month") + b.optString("received_date")));
        JSONObject unit = unitOf(lease), last = rows.isEmpty() ? new JSONObject() : rows.get(rows.size() - 1);
        return new JSONObject().put("lease", copy(lease)).put("hostel", properties.get(unit.getString("property_id")).optString("name"))
            .put("house", unit.optString("label")).put("through_month", month.toString()).put("generated_at", stamp())
            .put("months", new JSONArray(rows)).put("payments", new JSONArray(paid)).put("total_charges_minor", charges)
            .put("total_paid_minor", total).put("balance_minor", last.optLong("balance_minor"))
            .put("credit_minor", last.optLong("credit_minor"));
    }

    private JSONObject session(String role, String id, String name) throws Exception {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = java.util.HexFormat.of().formatHex(bytes);
        sessions.put(token, new String[]{role, id});
        return new JSONObject().put("access_token", token).put("role", role)
            .put("owner", new JSONObject().put("id", id).put("name", name));
    }

    private void endSessions(String role, String id) {
        sessions.values().removeIf(s -> s[0].equals(role) && s[1].equals(id));
    }

    private static String password(String password) {
        if (password.length() < 8 || password.length() > 128) throw new Reject(422, "Use a password of 8 to 128 characters.");
        return password;
    }

    private static YearMonth month(String text) {
        try { return text == null ? YearMonth.now(ZONE) : YearMonth.parse(text); }
        catch (Exception e) { throw new Reject(422, "Choose a valid month."); }
    }

    private static LocalDate date(String text) {
        try { return LocalDate.parse(text); } catch (Exception e) { throw new Reject(422, "Choose a valid date."); }
    }

    private static LocalDate today() { return LocalDate.now(ZONE); }

    private String id(String prefix) { return prefix + nextId++; }

    /** A strictly increasing ISO-8601 instant, so created_at orders records as they were made. */
    private String stamp() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        lastStamp = now.isAfter(lastStamp) ? now : lastStamp.plusMillis(1);
        return lastStamp.toString().length() == 20 ? lastStamp.toString().replace("Z", ".000Z") : lastStamp.toString();
    }

    private static boolean archived(JSONObject record) { return !record.isNull("archived_at"); }

    private JSONObject unitOf(JSONObject lease) { return units.get(lease.optString("unit_id")); }

    private boolean mine(String owner, JSONObject unit) {
        return unit != null && owner.equals(propertyOwner.get(unit.optString("property_id")));
    }

    /** The caller's record with that id, else 404. */
    private JSONObject owned(String owner, Map<String, JSONObject> table, String id) {
        JSONObject record = table.get(id);
        boolean ok = record != null && (table == properties ? owner.equals(propertyOwner.get(id))
            : table == units ? mine(owner, record)
            : table == leases ? mine(owner, unitOf(record))
            : mine(owner, unitOf(leases.get(record.optString("lease_id")))));
        if (!ok) throw new Reject(404, "This record was not found.");
        return record;
    }

    private static JSONObject only(Map<String, JSONObject> table, Predicate<JSONObject> test) {
        for (JSONObject record : table.values()) if (test.test(record)) return record;
        return null;
    }

    private static JSONArray list(Map<String, JSONObject> table, Predicate<JSONObject> test) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject record : table.values()) if (test.test(record)) out.put(copy(record));
        return out;
    }

    private static JSONObject copy(JSONObject record) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, record.get(key));
        }
        return out;
    }
}
