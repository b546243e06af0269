// Stand-in for the app's backend, which can't be had here: a small loopback HTTP server (see below).
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Comparator.comparing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.HttpUrl;

/**
 * Stand-in for the app's backend, which can't be had here: the API host and the care gateway, NPS,
 * telemetry, firmware and GPS assist hosts, served together on one loopback port and routed by path
 * only (the app rewrites every host to {@link #url()}). State is kept in memory ({@link Store});
 * every answer is built from what was stored or seeded. All requests but sign-in, refresh,
 * register, password reset and firmware files need the Bearer token issued at sign-in, else 401.
 *
 * <p>Collections: users, guardians, findsters, fences, shares (keyed by id); preferences,
 * home_locations, leaderboards, care_questions, subscriptions, care_profiles (by user id);
 * locations, players (by findster id); "history/F" (by entry uid), "activity/F" (by date
 * yyyy-MM-dd), "badges/F" (by id) for findster F; levels, breeds, products (by id); care_forms (by
 * findster_id); firmwares (by stage); devices, nps, telemetry, password_resets (as sent). Files:
 * "profiles/U", "findsters/F", "firmware/KEY" (served at files/firmware/KEY), "firmware/v2/TR" (served
 * at firmware/v2/?s=SERIAL, by the serial's type and region bytes), "assist/online", "assist/offline".
 */
public final class StubServer extends Store implements Closeable {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern OPEN = Pattern.compile("api-token-(auth|refresh)|register|password_reset|files/firmware/.+|firmware/v2/?");
    private static final Map<String, String> OWNER = Map.of("guardians", "user_id", "fences", "user_id", "findsters", "owner");
    private static final List<String> SUMMED = List.of("time_resting", "time_walking", "distance", "paws", "calories");

    private interface Handler {
        Object handle(Req r);
    }

    private record Route(String method, Pattern path, Handler handler) {}

    private record Reply(int code, Object body) {}

    private static final class Fail extends RuntimeException {
        final int code;
        final String key;

        Fail(int code, String key, String message) {
            super(message);
            this.code = code;
            this.key = key;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final HttpServer http;

    /** Starts the server on a free loopback port. */
    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        routes();
        http.start();
    }

    /** The base URL, ending in "/". */
    public String url() {
        InetSocketAddress a = http.getAddress();
        return new HttpUrl.Builder().scheme("http").host(a.getAddress().getHostAddress()).port(a.getPort()).build().toString();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** Adds an account that can sign in; set its first_name and last_name on the returned object. */
    public JsonObject addUser(String email, String password) {
        return put("users", obj("email", email, "password", password, "first_name", "", "last_name", ""));
    }

    /** An access token for the user, like the one sign-in issues. */
    public synchronized String accessToken(long userId) {
        return jwt(get("users", userId), "access", 3600);
    }

    private void routes() {
        // sign-in, no token
        on("POST", "api-token-auth", r -> {
            JsonObject b = r.json(), u = userByEmail(b.has("email") ? str(b, "email") : str(b, "username"));
            if (u == null || !Objects.equals(str(u, "password"), str(b, "password")))
                throw new Fail(400, "non_field_errors", "Unable to log in with provided credentials.");
            return tokenPair(u);
        });
        on("POST", "api-token-refresh", r -> tokenPair(get("users", claims(str(r.json(), "refresh"), "refresh").get("user_id"))));
        on("POST", "register", r -> {
            JsonObject b = r.json();
            if (str(b, "email") == null || str(b, "password") == null) throw new Fail(400, "email", "Email and password are required.");
            if (userByEmail(str(b, "email")) != null) throw new Fail(400, "email", "A user with that email already exists.");
            b.remove("id");
            JsonObject u = merge(addUser(str(b, "email"), str(b, "password")), b);
            if (r.file() != null) putFile("profiles/" + str(u, "id"), r.file());
            return new Reply(201, null);
        });
        on("POST", "password_reset", r -> {
            if (userByEmail(str(r.json(), "email")) == null) throw new Fail(400, "email", "No account with this email.");
            return put("password_resets", obj("email", str(r.json(), "email"), "requested_at", now()));
        });

        // account
        on("GET", "duo/sync/all", r -> obj("preferences", get("preferences", r.uid), "guardians", visible("guardians", r),
                "findsters", visible("findsters", r), "fences", visible("fences", r), "show_rate_app_alert", r.user.get("show_rate_app_alert"),
                "profile", obj("image", file("profiles/" + r.uid) == null ? null : url() + "duo/profiles/image/?id=" + r.uid,
                        "verified", r.user.get("verified"))));
        on("PUT", "duo/sync/all", r -> pub(merge(r.user, obj("show_rate_app_alert", false))));
        on("PUT", "duo/users|duo/profiles/timezone", r -> pub(merge(r.user, r.json(), "id", "user_id", "email", "password")));
        on("PUT", "v1/users/{}/password", r -> {
            JsonObject b = r.json();
            if (r.id() != r.uid) throw new Fail(403, "detail", "Not your account.");
            if (!Objects.equals(str(b, "old_password"), str(r.user, "password"))) throw new Fail(400, "old_password", "Wrong password.");
            if (str(b, "new_password") == null || str(b, "new_password").isEmpty()) throw new Fail(400, "new_password", "This field may not be blank.");
            r.user.add("password", b.get("new_password"));
            return pub(r.user);
        });
        on("GET", "duo/profiles/image", r -> found(file("profiles/" + r.query.getOrDefault("id", "" + r.uid))));
        on("PUT", "duo/profiles/image", r -> {
            putFile("profiles/" + r.uid, r.file());
            return r.file();
        });
        on("POST", "duo/users/analytics", r -> put("devices", str(r.json(), "device_identifier"), with(r.json(), "user_id", r.uid)));
        on("PUT", "duo/users/preferences", r -> put("preferences", r.uid, r.json()));
        on("GET", "duo/users/home-location", r -> found(get("home_locations", r.uid)));
        on("PUT", "duo/users/home-location", r -> put("home_locations", r.uid, r.json()));

        // guardians (hubs), findsters (collars), fences
        for (String coll : OWNER.keySet()) {
            String base = "duo/" + coll, owner = OWNER.get(coll);
            on("GET", base, r -> visible(coll, r));
            on("POST", base, r -> {
                JsonObject o = r.json();
                o.remove("id");
                o.addProperty(owner, r.uid);
                for (String k : List.of("created_at", "updated_at")) if (str(o, k) == null) o.addProperty(k, now());
                // a hub registered while the account has care: the app is told to fetch the subscription
                if (coll.equals("guardians") && get("subscriptions", r.uid) != null) o.addProperty("fetch_care_subscription", true);
                put(coll, o);
                if (r.file() != null) photo(o, r.file());
                return new Reply(201, o);
            });
            on("GET", base + "/{}", r -> {
                JsonObject o = seen(coll, r.id(), r);
                return coll.equals("findsters") && num(o, owner) == r.uid ? with(o, "shared_with", sharedWith(o)) : o;
            });
            on("PUT|PATCH", base + "/{}", r -> merge(owned(coll, r.id(), r), r.json(), "id", owner, "created_at"));
            on("DELETE", base + "/{}", r -> {
                owned(coll, r.id(), r);
                if (coll.equals("findsters")) list("shares").stream().filter(s -> num(s, "findster_id") == r.id()).forEach(s -> remove("shares", s.get("id")));
                return remove(coll, r.id());
            });
        }
        on("GET", "duo/findsters/image", r -> found(file("findsters/" + str(r.query.containsKey("uid")
                ? list("findsters").stream().filter(f -> r.query.get("uid").equals(str(f, "uid"))).findFirst().orElse(null)
                : get("findsters", r.query.get("id")), "id"))));
        on("PUT", "duo/findsters/image", r -> photo(owned("findsters", r.query.get("id"), r), r.file()));
        on("GET", "duo/findsters/{}/location", r -> found(get("locations", fid(r))));
        on("PUT", "duo/findsters/{}/location", r -> put("locations", fid(r), with(r.json(), "findster_id", r.id())));

        // history and activity
        on("POST", "duo/findsters/{}/history", r -> {
            String coll = "history/" + fid(r);
            for (JsonElement e : r.json().getAsJsonArray("locations")) {
                JsonObject l = e.getAsJsonObject();
                put(coll, str(l, "u") != null ? str(l, "u") : nextId(), l);
            }
            return null;
        });
        on("GET", "duo/findsters/{}/history/v2", r -> {
            List<String> days = List.of(r.query.getOrDefault("days", "").split(","));
            return list("history/" + fid(r)).stream().filter(l -> days.contains(day(l))).sorted(comparing(l -> String.valueOf(str(l, "tu")))).toList();
        });
        on("GET", "duo/findsters/{}/activity/days", r -> lastDays(r, Integer.parseInt(r.query.getOrDefault("days", "1"))));
        on("GET", "duo/findsters/{}/get-last-activity-days", r -> lastDays(r, Integer.parseInt(r.query.getOrDefault("n", "1"))));
        on("GET", "duo/findsters/{}/activity/days/v2", r -> days(r, List.of(r.query.getOrDefault("days", "").split(","))::contains));
        on("GET", "duo/findsters/{}/activity/week", r -> {
            List<JsonObject> week = lastDays(r, 7);
            JsonObject sum = new JsonObject();
            for (String k : SUMMED) sum.addProperty(k, week.stream().mapToLong(d -> num(d, k)).sum());
            return obj("summary", sum, "days", week);
        });

        // badges, levels, leaderboard, breeds
        on("GET", "duo/findsters/{}/game/badges/v2", r -> list("badges/" + fid(r)).stream().filter(b -> !r.query.containsKey("new") || !bool(b, "seen")).toList());
        on("PUT", "duo/findsters/{}/game/badges/v2", r -> {
            for (String id : r.query.getOrDefault("ids", "").split(",")) {
                JsonObject b = get("badges/" + fid(r), id);
                if (b != null) b.addProperty("seen", true);
            }
            return null;
        });
        on("GET", "duo/findsters/{}/game/level-objectives", r -> {
            JsonObject p = get("players", fid(r));
            return obj("levels", list("levels").stream().sorted(comparing(l -> num(l, "index"))).toList(), "current_level", p == null ? null : p.get("level"));
        });
        on("GET", "duo/findsters/{}/game/level", r -> found(get("players", fid(r))));
        on("PUT", "duo/findsters/{}/game/level", r -> merge(found(get("players", fid(r))), obj("viewed", true)));
        on("GET", "duo/leaderboard", r -> one("leaderboards", r.uid));
        on("PATCH", "duo/leaderboard", r -> merge(one("leaderboards", r.uid), r.json()));
        on("GET", "duo/breeds", r -> list("breeds").stream().filter(b -> !r.query.containsKey("pet_type") || r.query.get("pet_type").equals(str(b, "pet_type"))).toList());

        // care forms and questions
        on("GET", "duo/v2/care/findsters-forms", this::forms);
        on("PUT", "duo/v2/care/findsters-forms", r -> {
            JsonObject b = r.json();
            seen("findsters", b.get("findster_id"), r);
            answer(found(get("care_forms", b.get("findster_id"))), b.getAsJsonArray("questions"));
            return forms(r);
        });
        on("GET", "duo/v1/users/care/questions", r -> {
            JsonObject q = get("care_questions", r.uid);
            return obj("questions", q == null ? List.of() : List.of(q));
        });
        on("POST", "duo/v1/users/care/questions", r -> new Reply(201, put("care_questions", r.uid, with(r.json(), "owner", r.uid))));
        on("PUT", "duo/v1/users/care/questions", r -> merge(one("care_questions", r.uid), with(r.json(), "owner", r.uid)));

        // shares and invites
        on("GET", "duo/findsters/shares/invites", r -> list("shares").stream().filter(s -> isFor(s, r) && !bool(s, "reviewed")).map(s -> {
            JsonObject o = get("users", s.get("owner_id"));
            return obj("share_id", s.get("id"), "owner_id", s.get("owner_id"), "owner_first_name", o.get("first_name"),
                    "owner_last_name", o.get("last_name"), "findster_id", s.get("findster_id"), "findster_name", get("findsters", s.get("findster_id")).get("name"));
        }).toList());
        on("GET", "duo/findsters/shares", r -> {
            Map<String, JsonObject> out = new LinkedHashMap<>();
            for (JsonObject s : list("shares")) {
                JsonObject f = get("findsters", s.get("findster_id"));
                if (num(s, "owner_id") == r.uid) out.computeIfAbsent("f" + num(f, "id"), k -> with(f, "shared_with", sharedWith(f)));
            }
            return Stream.concat(out.values().stream(), visible("findsters", r).stream().filter(f -> f.has("share_info"))).toList();
        });
        on("POST", "duo/findsters/shares", r -> {
            JsonObject b = r.json();
            owned("findsters", b.get("findster_id"), r);
            if (str(b, "email") == null || str(b, "email").equalsIgnoreCase(str(r.user, "email"))) throw new Fail(400, "email", "Can't share with this email.");
            return new Reply(201, put("shares", obj("findster_id", b.get("findster_id"), "owner_id", r.uid, "email", b.get("email"), "reviewed", false, "accepted", false)));
        });
        on("PUT", "duo/findsters/shares/{}", r -> {
            JsonObject s = get("shares", r.id());
            if (s == null || !isFor(s, r)) throw notFound();
            return merge(s, obj("reviewed", true, "accepted", "accept".equals(r.query.get("action"))));
        });
        on("DELETE", "duo/findsters/shares/{}", r -> {
            JsonObject s = get("shares", r.id());
            if (s == null || num(s, "owner_id") != r.uid && !isFor(s, r)) throw notFound();
            return remove("shares", r.id());
        });

        // NPS and telemetry hosts
        on("POST", "nps/v1/response", r -> {
            JsonObject n = merge(obj("response_id", nextId(), "email", r.user.get("email"), "created_at", now()), r.json());
            put("nps", n.get("response_id"), n);
            return obj("open_url", n.get("link"));
        });
        on("GET", "nps/v1/responses", r -> list("nps").stream().filter(n -> Objects.equals(str(n, "email"), str(r.user, "email"))).toList());
        on("POST", "v1/telemetry/{}", r -> put("telemetry", obj("object_id", r.id(), "user_id", r.uid, "content_type", r.type,
                "body", Base64.getEncoder().encodeToString(r.body))));

        // firmware and GPS assist hosts
        on("GET", "api/v2/firmwares", r -> {
            JsonObject f = found(get("firmwares", r.query.getOrDefault("stage", ""))).deepCopy();
            List<String> serials = List.of(r.query.getOrDefault("serials", "").split(","));
            if (r.query.containsKey("serials") && f.has("modules")) {
                JsonArray mods = new JsonArray();
                for (JsonElement m : f.getAsJsonArray("modules")) if (serials.contains(str(m.getAsJsonObject(), "serial"))) mods.add(m);
                f.add("modules", mods);
            }
            if (f.has("files")) for (JsonElement e : f.getAsJsonArray("files"))
                if (str(e.getAsJsonObject(), "url") == null) e.getAsJsonObject().addProperty("url", url() + "files/firmware/" + str(e.getAsJsonObject(), "key"));
            return f;
        });
        on("GET", "files/(firmware/.+)", r -> found(file(r.args.group(1))));
        // a device's firmware by its serial: the file stored for its type and region (bytes 2 and 3)
        on("GET", "firmware/v2/?", r -> found(file("firmware/v2/" + r.query.getOrDefault("s", "    ").substring(2, 4))));
        on("GET", "v2/online", r -> found(file("assist/online")));
        on("GET", "v1/offline", r -> found(file("assist/offline")));

        // care gateway: no subscription unless seeded, and a purchase is never paid here
        on("GET", "v1/subscriptions", r -> found(get("subscriptions", r.uid)));
        on("GET", "v1/subscriptions/products", r -> list("products"));
        on("GET", "v1/subscriptions/products/([^/]+)", r -> {
            JsonObject s = get("subscriptions", r.uid);
            if (s == null || !r.args.group(1).equals(str(s, "product_id"))) throw notFound();
            return s;
        });
        on("POST", "v1/subscriptions/products/([^/]+)", r -> {
            throw new Fail(402, "detail", "Payment required: the purchase could not be verified.");
        });
        on("GET", "v1/care/profile", r -> found(get("care_profiles", r.uid)));
    }

    private void on(String method, String path, Handler h) {
        routes.add(new Route(method, Pattern.compile(path.replace("{}", "(\\d+)")), h));
    }

    private void serve(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            Req r = new Req(x);
            synchronized (this) {
                out = dispatch(r);
            }
            if (out instanceof Reply p) {
                code = p.code();
                out = p.body();
            }
        } catch (Fail f) {
            code = f.code;
            out = obj(f.key, f.getMessage());
        } catch (RuntimeException e) {
            code = e instanceof JsonParseException || e instanceof IllegalStateException ? 400 : 500;
            out = obj("detail", String.valueOf(e));
        }
        if (out == null && code == 200) code = 204;
        byte[] b = out == null ? null : out instanceof byte[] a ? a : GSON.toJson(out).getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b == null ? -1 : b.length);
        if (b != null) x.getResponseBody().write(b);
        x.close();
    }

    private Object dispatch(Req r) {
        if (!OPEN.matcher(r.path).matches()) {
            r.uid = num(claims(r.auth == null ? null : r.auth.replaceFirst("^(Bearer|JWT) ", ""), "access"), "user_id");
            r.user = get("users", r.uid);
            if (r.user == null) throw new Fail(401, "detail", "User not found.");
        }
        for (Route route : routes) {
            r.args = route.path().matcher(r.path);
            if (r.method.matches(route.method()) && r.args.matches()) return route.handler().handle(r);
        }
        throw notFound();
    }

    // tokens: unsigned JWTs ("alg":"none") with the claims the app decodes

    private JsonObject tokenPair(JsonObject u) {
        return obj("access", jwt(u, "access", 3600), "refresh", jwt(u, "refresh", 30 * 86400));
    }

    private String jwt(JsonObject u, String type, long ttl) {
        long now = Instant.now().getEpochSecond();
        JsonObject c = obj("token_type", type, "jti", tokens.size() + 1, "user_id", u.get("id"), "email", u.get("email"),
                "first_name", u.get("first_name"), "last_name", u.get("last_name"), "iat", now, "exp", now + ttl);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String t = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + b64.encodeToString(c.toString().getBytes(UTF_8)) + ".";
        tokens.put(t, c);
        return t;
    }

    private JsonObject claims(String token, String type) {
        JsonObject c = tokens.get(token);
        if (c == null || !type.equals(str(c, "token_type")) || num(c, "exp") < Instant.now().getEpochSecond())
            throw new Fail(401, "detail", "Token is invalid or expired.");
        return c;
    }

    // access to the stored objects

    /** Whom a findster is shared with (its shares, each with the user the e-mail names, if any). */
    private JsonArray sharedWith(JsonObject f) {
        JsonArray out = new JsonArray();
        for (JsonObject s : list("shares")) {
            if (num(s, "findster_id") != num(f, "id")) continue;
            JsonObject u = userByEmail(str(s, "email"));
            out.add(obj("user_id", u == null ? null : u.get("id"), "user_email", s.get("email"), "share_id", s.get("id"),
                    "first_name", u == null ? null : u.get("first_name"), "last_name", u == null ? null : u.get("last_name"),
                    "reviewed", s.get("reviewed"), "accepted", s.get("accepted")));
        }
        return out;
    }

    private JsonObject userByEmail(String email) {
        return list("users").stream().filter(u -> email != null && email.equalsIgnoreCase(str(u, "email"))).findFirst().orElse(null);
    }

    /** Whether a share was sent to the caller. */
    private static boolean isFor(JsonObject share, Req r) {
        return str(share, "email") != null && str(share, "email").equalsIgnoreCase(str(r.user, "email"));
    }

    /** Shares sent to the caller and accepted. */
    private List<JsonObject> received(Req r) {
        return list("shares").stream().filter(s -> isFor(s, r) && bool(s, "accepted")).toList();
    }

    /** Own objects, plus findsters shared with the caller and accepted. */
    private boolean sees(String coll, JsonObject o, Req r) {
        return o != null && (num(o, OWNER.get(coll)) == r.uid
                || coll.equals("findsters") && received(r).stream().anyMatch(s -> num(s, "findster_id") == num(o, "id")));
    }

    /** What the caller sees of a collection; a findster shared with the caller comes with share_info (its owner). */
    private List<JsonObject> visible(String coll, Req r) {
        List<JsonObject> out = new ArrayList<>(list(coll).stream().filter(o -> num(o, OWNER.get(coll)) == r.uid).toList());
        if (coll.equals("findsters")) for (JsonObject s : received(r)) {
            JsonObject o = get("users", s.get("owner_id"));
            out.add(with(get("findsters", s.get("findster_id")), "share_info", obj("share_id", s.get("id"), "first_name", o.get("first_name"),
                    "last_name", o.get("last_name"), "reviewed", s.get("reviewed"), "accepted", s.get("accepted"))));
        }
        return out;
    }

    private JsonObject seen(String coll, Object id, Req r) {
        JsonObject o = get(coll, id);
        if (!sees(coll, o, r)) throw notFound();
        return o;
    }

    private JsonObject owned(String coll, Object id, Req r) {
        JsonObject o = get(coll, id);
        if (o == null || num(o, OWNER.get(coll)) != r.uid) throw notFound();
        return o;
    }

    /** The path's findster id, once the caller is known to see that findster. */
    private long fid(Req r) {
        seen("findsters", r.id(), r);
        return r.id();
    }

    private JsonObject one(String coll, Object key) {
        JsonObject o = get(coll, key);
        return o != null ? o : put(coll, key, new JsonObject());
    }

    private byte[] photo(JsonObject findster, byte[] bytes) {
        putFile("findsters/" + str(findster, "id"), bytes);
        findster.addProperty("image_url", url() + "duo/findsters/image/?id=" + str(findster, "id"));
        return bytes;
    }

    private List<JsonObject> days(Req r, Predicate<String> date) {
        return list("activity/" + fid(r)).stream().filter(d -> str(d, "date") != null && date.test(str(d, "date")))
                .sorted(comparing(d -> str(d, "date"))).toList();
    }

    private List<JsonObject> lastDays(Req r, int n) {
        String from = LocalDate.now().minusDays(n - 1).toString();
        return days(r, d -> d.compareTo(from) >= 0);
    }

    /** The yyyy-MM-dd of a history entry: its local time stamp, else its UTC one. */
    private static String day(JsonObject l) {
        String t = str(l, "tuser") != null ? str(l, "tuser") : str(l, "tu");
        return t == null ? null : t.substring(0, Math.min(10, t.length()));
    }

    private List<JsonObject> forms(Req r) {
        return list("care_forms").stream().filter(f -> sees("findsters", get("findsters", f.get("findster_id")), r)).toList();
    }

    /** Stores the replies in the form's questions and counts again what is left unanswered. */
    private static void answer(JsonObject form, JsonArray replies) {
        int open = 0, openRequired = 0;
        for (JsonElement g : form.getAsJsonArray("form")) {
            int n = 0, m = 0;
            for (JsonElement e : g.getAsJsonObject().getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject();
                for (JsonElement a : replies) if (Objects.equals(str(q, "identifier"), str(a.getAsJsonObject(), "identifier"))) q.add("response", a);
                if (q.get("response") == null || q.get("response").isJsonNull()) {
                    n++;
                    if (bool(q, "required")) m++;
                }
            }
            g.getAsJsonObject().addProperty("not_completed", n);
            g.getAsJsonObject().addProperty("not_completed_mandatory", m);
            open += n;
            openRequired += m;
        }
        form.addProperty("not_completed", open);
        form.addProperty("not_completed_mandatory", openRequired);
    }

    // JSON helpers

    /** A JSON object from key, value pairs; a value may be a JsonElement or anything Gson turns into one. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], tree(kv[i + 1]));
        return o;
    }

    private static JsonElement tree(Object v) {
        return v instanceof JsonElement e ? e : GSON.toJsonTree(v);
    }

    private static JsonObject with(JsonObject o, String key, Object value) {
        JsonObject c = o.deepCopy();
        c.add(key, tree(value));
        return c;
    }

    /** Copies src's members into dst, but for the skipped keys. */
    private static JsonObject merge(JsonObject dst, JsonObject src, String... skip) {
        for (Map.Entry<String, JsonElement> e : src.entrySet()) if (!List.of(skip).contains(e.getKey())) dst.add(e.getKey(), e.getValue());
        return dst;
    }

    /** The user as the app sees it: with user_id, without the password. */
    private static JsonObject pub(JsonObject user) {
        JsonObject p = with(user, "user_id", user.get("id"));
        p.remove("password");
        return p;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static <T> T found(T value) {
        if (value == null) throw notFound();
        return value;
    }

    private static Fail notFound() {
        return new Fail(404, "detail", "Not found.");
    }
}
