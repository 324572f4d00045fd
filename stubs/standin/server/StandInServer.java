// Stand-in on this machine for the web APIs that the app's clients call, whose hosts (*.example)
// can't be reached: the account API (rest-auth), Google's OAuth token endpoint, the find-device
// API (userinfo), the firmware servers (updates/*.php, firmware/<product>/...) and the vendor
// portal's store. All paths are served from one base URL; state is kept in memory per instance,
// firmware and catalog come from the data files beside this source (stubs/standin/server, or the
// folder named by the system property standin.data).
package standin.server;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the real services, which answer many clients at once, this server handles one request at
 * a time, because handle and recordLocation both lock the same instance, so a request never sees
 * another one's half-made changes.
 */
public final class StandInServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern FIRMWARE_PATH = Pattern.compile("/firmware/([^/]+)/(versioninfo|download)");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final Gson GSON = new Gson();

    /** A billing service: payments are refused unless a test accepts them. */
    private static boolean paymentAccepted = false;

    private final HttpServer http;
    private final Path dataDir;
    private final JsonArray firmware;
    private final JsonObject catalog;
    private final Set<String> commonPasswords;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    /** Users signed in through Google (by signed-in account) or Facebook (by user id). */
    private final Map<Object, User> socialUsers = new HashMap<>();
    private final Map<String, GoogleSignInAccount> googleAccessTokens = new HashMap<>();
    private final Set<String> usedGoogleCodes = new HashSet<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<Integer, String> cartSerials = new HashMap<>();
    private int nextUserPk = 1;
    private int nextDevicePk = 1;
    private int nextCartId = 1;

    private static final class User {
        final int pk;
        final String email;
        String password;
        String token;
        String firstName = "";
        String lastName = "";
        String birthDate;
        String gender = "";
        Integer weight;

        User(int pk, String email) {
            this.pk = pk;
            this.email = email;
        }
    }

    private static final class Device {
        final int pk;
        final User owner;
        boolean lost;
        final JsonArray history = new JsonArray();

        Device(int pk, User owner) {
            this.pk = pk;
            this.owner = owner;
        }
    }

    private StandInServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        firmware = JsonParser.parseString(Files.readString(dataDir.resolve("firmware.json"))).getAsJsonArray();
        catalog = JsonParser.parseString(Files.readString(dataDir.resolve("catalog.json"))).getAsJsonObject();
        commonPasswords = new HashSet<>(Files.readAllLines(dataDir.resolve("common-passwords.txt")));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StandInServer start() throws IOException {
        return new StandInServer(Paths.get(System.getProperty("standin.data", "stubs/standin/server")));
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in server at " + start().baseUrl());
    }

    /** For tests: whether the billing service accepts payments. */
    public static void setPaymentAccepted(boolean accepted) {
        paymentAccepted = accepted;
    }

    /** The base URL of every API, with no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * A sighting of a device, as the finding network reports it; kept in the device's history
     * only while the device is marked lost.
     */
    public synchronized void recordLocation(String serialNumber, String name, double latitude, double longitude, int accuracy) {
        Device device = devices.get(serialNumber);
        if (device != null && device.lost) {
            device.history.add(json("name", name, "datecreated", LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME),
                    "latitude", latitude, "longitude", longitude, "accuracy", accuracy));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        switch (exchange.getRequestMethod() + " " + path) {
            case "POST /rest-auth/newaccount/": register(exchange, params); break;
            case "POST /rest-auth/login/": login(exchange, params); break;
            case "POST /rest-auth/password/reset/": passwordReset(exchange, params); break;
            case "POST /rest-auth/google/": socialLogin(exchange, params, true); break;
            case "POST /rest-auth/facebook/": socialLogin(exchange, params, false); break;
            case "GET /rest-auth/user/": readProfile(exchange, params); break;
            case "PUT /rest-auth/user/": updateProfile(exchange, params); break;
            case "POST /oauth2/v4/token": googleToken(exchange, params); break;
            case "POST /userinfo/findregistration/": registerDevice(exchange, params); break;
            case "DELETE /userinfo/findderegistration/": deregisterDevice(exchange, params); break;
            case "POST /userinfo/findplatformlost/": markLost(exchange, params); break;
            case "GET /userinfo/finddevicehistory/": deviceHistory(exchange, params); break;
            case "POST /updates/newest.php": newestFirmware(exchange, params); break;
            case "POST /updates/update.php": updateFile(exchange, params); break;
            case "GET /features": features(exchange, params); break;
            case "GET /store/catalog": storeCatalog(exchange, params); break;
            case "POST /store/checkout": checkout(exchange, params); break;
            case "POST /store/payment": payment(exchange, params); break;
            default:
                Matcher firmwarePath = FIRMWARE_PATH.matcher(path);
                if ("GET".equals(exchange.getRequestMethod()) && firmwarePath.matches()) {
                    portalFirmware(exchange, params, firmwarePath.group(1), "download".equals(firmwarePath.group(2)));
                } else {
                    reply(exchange, 404, json("detail", "Not found."));
                }
        }
    }

    // ---- accounts -------------------------------------------------------------------------

    private void register(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject errors = new JsonObject();
        String email = required(params, "email", errors);
        String password1 = required(params, "password1", errors);
        String password2 = required(params, "password2", errors);
        if (email != null && !EMAIL.matcher(email).matches()) {
            addError(errors, "email", "Enter a valid email address.");
        } else if (email != null && usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
            addError(errors, "email", "A user is already registered with this e-mail address.");
        }
        if (password1 != null) {
            if (password1.length() < 8) {
                addError(errors, "password1", "This password is too short. It must contain at least 8 characters.");
            }
            if (commonPasswords.contains(password1.toLowerCase(Locale.ROOT))) {
                addError(errors, "password1", "This password is too common.");
            }
            if (password1.chars().allMatch(Character::isDigit)) {
                addError(errors, "password1", "This password is entirely numeric.");
            }
        }
        // As in rest-auth, the passwords are compared once every field is valid.
        if (errors.size() == 0 && !password1.equals(password2)) {
            addError(errors, "non_field_errors", "The two password fields didn't match.");
        }
        if (errors.size() > 0) {
            reply(exchange, 400, errors);
            return;
        }
        User user = new User(nextUserPk++, email);
        user.password = password1;
        usersByEmail.put(email.toLowerCase(Locale.ROOT), user);
        reply(exchange, 201, json("key", tokenFor(user)));
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject errors = new JsonObject();
        String email = required(params, "email", errors);
        String password = required(params, "password", errors);
        if (email != null && !EMAIL.matcher(email).matches()) {
            addError(errors, "email", "Enter a valid email address.");
        }
        User user = email == null ? null : usersByEmail.get(email.toLowerCase(Locale.ROOT));
        if (errors.size() == 0 && (user == null || !user.password.equals(password))) {
            addError(errors, "non_field_errors", "Unable to log in with provided credentials.");
        }
        if (errors.size() > 0) {
            reply(exchange, 400, errors);
        } else {
            reply(exchange, 200, json("key", tokenFor(user)));
        }
    }

    private void passwordReset(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject errors = new JsonObject();
        String email = required(params, "email", errors);
        if (email != null && !EMAIL.matcher(email).matches()) {
            addError(errors, "email", "Enter a valid email address.");
        }
        // As rest-auth does, the answer doesn't tell whether the address has an account.
        if (errors.size() > 0) {
            reply(exchange, 400, errors);
        } else {
            reply(exchange, 200, json("detail", "Password reset e-mail has been sent."));
        }
    }

    /**
     * Google's token endpoint: a server auth code of the account signed in with the Google
     * stand-in is exchanged, once, for an access token. The app's client id and secret are
     * blank, so they are not checked.
     */
    private void googleToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String code = params.get("code");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (!"authorization_code".equals(params.get("grant_type"))) {
            reply(exchange, 400, json("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + params.get("grant_type")));
        } else if (code == null || code.isEmpty()) {
            reply(exchange, 400, json("error", "invalid_request", "error_description", "Missing required parameter: code"));
        } else if (account == null || !code.equals(account.getServerAuthCode()) || !usedGoogleCodes.add(code)) {
            reply(exchange, 400, json("error", "invalid_grant", "error_description", "Bad Request"));
        } else {
            String accessToken = newToken();
            googleAccessTokens.put(accessToken, account);
            // Unlike Google, whose access tokens stop working once expires_in seconds have passed,
            // a token stored in googleAccessTokens here is never removed or timed, so the app can
            // use it for a social login at any later point while this instance runs.
            reply(exchange, 200, json("access_token", accessToken, "expires_in", 3599, "token_type", "Bearer"));
        }
    }

    /**
     * Google: an access token from the token endpoint. Facebook: the app sends the user id of
     * the Facebook stand-in's current access token.
     */
    private void socialLogin(HttpExchange exchange, Map<String, String> params, boolean google) throws IOException {
        JsonObject errors = new JsonObject();
        String token = required(params, "access_token", errors);
        if (token == null) {
            reply(exchange, 400, errors);
            return;
        }
        AccessToken facebook = AccessToken.getCurrentAccessToken();
        Object identity = google ? googleAccessTokens.get(token)
                : facebook != null && token.equals(facebook.getUserId()) ? "facebook:" + token : null;
        if (identity == null) {
            reply(exchange, 400, json("non_field_errors", array("Incorrect value")));
            return;
        }
        // Unlike a social sign-up through rest-auth and allauth, which copies the e-mail address
        // from the provider's account data, the user made here has an empty email, so the profile
        // reply for a Google or Facebook user shows an empty "email".
        User user = socialUsers.computeIfAbsent(identity, key -> new User(nextUserPk++, ""));
        reply(exchange, 200, json("key", tokenFor(user)));
    }

    private void readProfile(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = authorised(exchange, params);
        if (user != null) {
            reply(exchange, 200, profile(user));
        }
    }

    private void updateProfile(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = authorised(exchange, params);
        if (user == null) {
            return;
        }
        JsonObject errors = new JsonObject();
        String birthDate = params.containsKey("birth_date") ? isoDateTime(params.get("birth_date")) : user.birthDate;
        if (birthDate == null && params.containsKey("birth_date")) {
            addError(errors, "birth_date", "Datetime has wrong format. Use one of these formats instead: YYYY-MM-DDThh:mm[:ss[.uuuuuu]][+HH:MM|-HH:MM|Z].");
        }
        String gender = params.getOrDefault("gender", user.gender);
        if (!gender.matches("[MFO]?")) {
            addError(errors, "gender", "\"" + gender + "\" is not a valid choice.");
        }
        Integer weight = user.weight;
        try {
            weight = params.containsKey("weight") ? Integer.valueOf(params.get("weight").trim()) : weight;
        } catch (NumberFormatException e) {
            addError(errors, "weight", "A valid number is required.");
        }
        if (errors.size() > 0) {
            reply(exchange, 400, errors);
            return;
        }
        user.firstName = params.getOrDefault("first_name", user.firstName);
        user.lastName = params.getOrDefault("last_name", user.lastName);
        user.birthDate = birthDate;
        user.gender = gender;
        user.weight = weight;
        reply(exchange, 200, profile(user));
    }

    /** The token comes as "Authorization: Token <key>" or as the Token parameter. */
    private User authorised(HttpExchange exchange, Map<String, String> params) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Token ") ? header.substring(6) : params.get("Token");
        if (token == null || token.isEmpty()) {
            reply(exchange, 401, json("detail", "Authentication credentials were not provided."));
            return null;
        }
        User user = usersByToken.get(token);
        if (user == null) {
            reply(exchange, 401, json("detail", "Invalid token."));
        }
        return user;
    }

    private String tokenFor(User user) {
        if (user.token == null) {
            user.token = newToken();
            usersByToken.put(user.token, user);
        }
        return user.token;
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static JsonObject profile(User user) {
        return json("pk", user.pk, "email", user.email, "first_name", user.firstName, "last_name", user.lastName,
                "birth_date", user.birthDate, "gender", user.gender, "weight", user.weight);
    }

    /** An ISO 8601 date and time, given in UTC as yyyy-MM-dd'T'HH:mm:ss'Z', or null. */
    private static String isoDateTime(String text) {
        try {
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(text, OffsetDateTime::from, LocalDateTime::from);
            LocalDateTime utc = parsed instanceof OffsetDateTime
                    ? ((OffsetDateTime) parsed).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime() : (LocalDateTime) parsed;
            return utc.truncatedTo(ChronoUnit.SECONDS).format(DATE_TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // ---- find-device ----------------------------------------------------------------------

    private void registerDevice(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = authorised(exchange, params);
        if (user == null) {
            return;
        }
        JsonObject errors = new JsonObject();
        String serial = required(params, "serialnumber", errors);
        Device device = serial == null ? null : devices.get(serial);
        if (serial == null) {
            reply(exchange, 400, errors);
        } else if (device != null) {
            reply(exchange, 400, json("serialnumber", array(device.owner == user ? "Already registered" : "Registered to another user")));
        } else {
            device = new Device(nextDevicePk++, user);
            devices.put(serial, device);
            reply(exchange, 200, json("regstatus", 200, "pk", device.pk, "serialnumber", serial, "regmsg", "Registered"));
        }
    }

    private void deregisterDevice(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (ownDevice(exchange, params) != null) {
            devices.remove(params.get("serialnumber"));
            reply(exchange, 200, json("status", "ok"));
        }
    }

    private void markLost(HttpExchange exchange, Map<String, String> params) throws IOException {
        Device device = ownDevice(exchange, params);
        String status = params.get("status");
        if (device == null) {
            return;
        } else if (!"true".equals(status) && !"false".equals(status)) {
            reply(exchange, 400, json("status", array("Must be a valid boolean.")));
        } else {
            device.lost = Boolean.parseBoolean(status);
            reply(exchange, 200, json("status", "ok"));
        }
    }

    private void deviceHistory(HttpExchange exchange, Map<String, String> params) throws IOException {
        Device device = ownDevice(exchange, params);
        if (device != null) {
            reply(exchange, 200, device.history);
        }
    }

    /** The token user's device named by serialnumber; otherwise replies 404 and gives null. */
    private Device ownDevice(HttpExchange exchange, Map<String, String> params) throws IOException {
        User user = authorised(exchange, params);
        Device device = user == null ? null : devices.get(params.get("serialnumber"));
        if (user != null && (device == null || device.owner != user)) {
            reply(exchange, 404, json("detail", "Not found."));
            return null;
        }
        return device;
    }

    // ---- firmware -------------------------------------------------------------------------

    /** The firmware entry whose device name or product id is given, or null. */
    private JsonObject firmwareFor(String product) {
        for (JsonElement element : firmware) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("device").getAsString().equals(product) || entry.get("prodid").getAsString().equals(product)) {
                return entry;
            }
        }
        return null;
    }

    /** The device's login key is required; the client compares the version itself. */
    private void newestFirmware(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject entry = firmwareFor("viiiiva");
        if (params.getOrDefault("logged_in_key", "").isEmpty()) {
            reply(exchange, 403, json("detail", "Authentication credentials were not provided."));
        } else {
            reply(exchange, 200, json("update", json("version", entry.get("version").getAsString(),
                    "releaseNotes", entry.get("notes").getAsString(),
                    "filename", Paths.get(entry.get("file").getAsString()).getFileName().toString())));
        }
    }

    private void updateFile(HttpExchange exchange, Map<String, String> params) throws IOException {
        for (JsonElement element : firmware) {
            Path file = dataDir.resolve(element.getAsJsonObject().get("file").getAsString());
            if (file.getFileName().toString().equals(params.get("filename"))) {
                sendFile(exchange, file);
                return;
            }
        }
        reply(exchange, 404, json("detail", "Not found."));
    }

    /** Version check and download by device name or product id, against firmwareversion. */
    private void portalFirmware(HttpExchange exchange, Map<String, String> params, String product, boolean download) throws IOException {
        JsonObject entry = firmwareFor(product);
        long installed = versionCode(params.getOrDefault("firmwareversion", "0.0.0"));
        if (entry == null) {
            reply(exchange, 404, json("detail", "Unknown product " + product));
        } else if (installed < 0) {
            reply(exchange, 400, json("firmwareversion", array("Enter a valid version.")));
        } else if (download) {
            sendFile(exchange, dataDir.resolve(entry.get("file").getAsString()));
        } else {
            long latest = versionCode(entry.get("version").getAsString());
            reply(exchange, 200, json("version", entry.get("version").getAsString(), "versioncode", latest,
                    "notes", entry.get("notes").getAsString(),
                    "message", installed < latest ? "A newer firmware is available." : "The firmware is up to date."));
        }
    }

    /** "a.b.c" as a * 1000000 + b * 1000 + c (the app's own version code), or -1. */
    private static long versionCode(String version) {
        if (!version.matches("\\d{1,3}(\\.\\d{1,3}){0,2}")) {
            return -1;
        }
        long code = 0;
        String[] parts = version.split("\\.");
        for (int i = 0; i < 3; i++) {
            code = code * 1000 + (i < parts.length ? Long.parseLong(parts[i]) : 0);
        }
        return code;
    }

    // ---- store ----------------------------------------------------------------------------

    /** The features of a product, by name, with the ids that the store's items list. */
    private void features(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (params.getOrDefault("prodid", "").isEmpty()) {
            reply(exchange, 400, json("status", "No product"));
        } else {
            reply(exchange, 200, json("features", catalog.get("features")));
        }
    }

    private void storeCatalog(HttpExchange exchange, Map<String, String> params) throws IOException {
        String id = params.getOrDefault("catalogid", "-1");
        if ("-1".equals(id) || catalog.get("catalogid").getAsString().equals(id)) {
            reply(exchange, 200, json("items", catalog.get("items")));
        } else {
            reply(exchange, 404, json("status", "Unknown catalog " + id));
        }
    }

    /** The chosen items come as feature1..featureN; the total is the sum of their prices. */
    private void checkout(HttpExchange exchange, Map<String, String> params) throws IOException {
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        for (String id; (id = params.get("feature" + (count + 1))) != null; count++) {
            JsonObject item = null;
            for (JsonElement element : catalog.getAsJsonArray("items")) {
                item = element.getAsJsonObject().get("id").getAsString().equals(id) ? element.getAsJsonObject() : item;
            }
            if (item == null) {
                reply(exchange, 400, json("status", "Unknown item " + id));
                return;
            }
            total = total.add(item.get("itemprice").getAsBigDecimal());
        }
        if (params.getOrDefault("serialnumber", "").isEmpty() || count == 0) {
            reply(exchange, 400, json("status", count == 0 ? "No items chosen" : "No serial number"));
            return;
        }
        cartSerials.put(nextCartId, params.get("serialnumber"));
        reply(exchange, 200, json("status", "ok", "cartid", nextCartId++, "total", total));
    }

    private void payment(HttpExchange exchange, Map<String, String> params) throws IOException {
        String serial;
        try {
            serial = cartSerials.get(Integer.valueOf(params.getOrDefault("cartid", "")));
        } catch (NumberFormatException e) {
            serial = null;
        }
        if (serial == null || !serial.equals(params.get("serialnumber"))) {
            reply(exchange, 404, json("status", "Unknown cart"));
        } else if (!paymentAccepted) {
            reply(exchange, 402, json("status", "declined"));
        } else {
            reply(exchange, 200, json("status", "ok"));
        }
    }

    // ---- HTTP and JSON --------------------------------------------------------------------

    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** The value of a field, or null with "This field is required." added to errors. */
    private static String required(Map<String, String> params, String field, JsonObject errors) {
        String value = params.get(field);
        if (value == null || value.trim().isEmpty()) {
            addError(errors, field, "This field is required.");
            return null;
        }
        return value;
    }

    private static void addError(JsonObject errors, String field, String message) {
        if (!errors.has(field)) {
            errors.add(field, new JsonArray());
        }
        errors.getAsJsonArray(field).add(message);
    }

    private static JsonArray array(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static JsonObject json(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            object.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return object;
    }

    private static void reply(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
