/*
 * Replacement for the app's backend server, written for this project from the app's calls
 * (ConnectionService and the multipart upload of NewPublicationController). It keeps its state in
 * memory, starting from the seed data in stubs/seed.json, and serves everything under one base URL
 * on 127.0.0.1. Start it with: mvn -q test-compile exec:java -Dexec.args=8080
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Serves the app's JSON API over HTTP on the loopback address, from lists and maps filled once
 * from the seed file and then changed in memory. handle is synchronized, so one request at a time
 * reaches this shared state. A GET under images/ returns stored JPEG bytes, and any other call
 * goes to route. route lets token, register and recovery through without a session; any other call
 * first needs a live bearer token. An HttpError becomes a plain-text reply with its own code, and
 * any RuntimeException becomes a 400. Seed pictures are generated solid-colour JPEGs, and uploads
 * are kept under images/.
 */
public class BackendServer {

    /** Lifetime of an access token, in seconds. */
    static final long TOKEN_LIFETIME = 3600;

    private final HttpServer server;
    private final String baseUrl;

    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> emporiums = new ArrayList<>();
    private final List<JsonObject> posts = new ArrayList<>();
    private final JsonArray types;
    private final JsonArray services;
    private final JsonArray products;
    private final JsonArray categories;
    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    private final Map<Long, Set<String>> indications = new HashMap<>();
    /** Rated values of each establishment, by user. */
    private final Map<Long, Map<String, List<Integer>>> ratings = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** Ids of the reported posts, one entry a report. */
    public final List<String> reports = new ArrayList<>();
    private int nextId = 1000;

    private BackendServer(int port, String seedFile) throws IOException {
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("Users")) {
            users.add(user.getAsJsonObject());
        }
        types = seed.getAsJsonArray("Types");
        services = seed.getAsJsonArray("Services");
        products = seed.getAsJsonArray("Products");
        categories = seed.getAsJsonArray("Categories");
        for (JsonElement element : seed.getAsJsonArray("Emporiums")) {
            JsonObject emporium = element.getAsJsonObject();
            Map<String, List<Integer>> rated = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : emporium.remove("Ratings").getAsJsonObject().entrySet()) {
                List<Integer> values = new ArrayList<>();
                entry.getValue().getAsJsonArray().forEach(v -> values.add(v.getAsInt()));
                rated.put(entry.getKey(), values);
            }
            ratings.put(emporium.get("Id").getAsLong(), rated);
            indications.put(emporium.get("Id").getAsLong(), new LinkedHashSet<>());
            for (JsonElement image : emporium.getAsJsonArray("Images")) {
                drawImage(image.getAsJsonObject().get("UrlImage").getAsString());
            }
            emporiums.add(emporium);
        }
        for (JsonElement element : seed.getAsJsonArray("Posts")) {
            JsonObject post = element.getAsJsonObject();
            Set<String> favorited = new LinkedHashSet<>();
            post.remove("Favorites").getAsJsonArray().forEach(u -> favorited.add(u.getAsString()));
            favorites.put(post.get("IdPublic").getAsString(), favorited);
            comments.put(post.get("IdPublic").getAsString(), new ArrayList<>());
            drawImage(post.get("UrlImage").getAsString());
            posts.add(post);
        }
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("Comments").entrySet()) {
            entry.getValue().getAsJsonArray().forEach(c -> comments.get(entry.getKey()).add(c.getAsJsonObject()));
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** Starts a server with a fresh copy of the seed data; port 0 takes any free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port, System.getProperty("backend.seed", "stubs/seed.json"));
        backend.server.start();
        return backend;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend at " + backend.getBaseUrl() + " (-Dlanratra.api.url and -Dlanratra.upload.url point the app at it)");
    }

    /** A solid colour image for a seed picture, its colour taken from the name. */
    private void drawImage(String url) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(url.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        images.put(url, out.toByteArray());
    }

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] request = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("images/") && exchange.getRequestMethod().equals("GET")) {
                body = images.get(path);
                if (body == null) {
                    throw new HttpError(404, "Imagem não encontrada");
                }
                type = "image/jpeg";
            } else {
                body = new Gson().toJson(route(exchange.getRequestMethod() + " " + path, exchange, query, request)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            code = e.code;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } catch (RuntimeException e) {
            code = 400;
            body = ("Requisição inválida: " + e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement route(String call, HttpExchange exchange, Map<String, String> query, byte[] request) throws HttpError {
        switch (call) {
            case "POST token":
                return token(parseForm(new String(request, StandardCharsets.UTF_8)));
            case "POST user/register":
                return register(json(request));
            case "POST user/recovery":
                return recover(json(request));
            default:
                break;
        }
        String caller = authenticate(exchange);
        switch (call) {
            case "POST user/changePassword":
                return changePassword(caller, json(request));
            case "GET user":
                return wrap("User", publicUser(query.containsKey("id") ? findUser(query.get("id")) : findUser(caller)));
            case "GET post/feed":
                return wrap("Post", page(posts(caller, p -> true), query));
            case "GET post/user":
                return wrap("Post", page(posts(caller, p -> query.get("id").equals(text(p, "User"))), query));
            case "GET post/user/favorite":
                return wrap("Post", page(posts(caller, p -> favorites.get(text(p, "IdPublic")).contains(query.get("id"))), query));
            case "GET post":
                return wrap("Post", postData(findPost(query.get("id")), caller));
            case "POST post/favorite":
                Set<String> favorited = favorites.get(text(findPost(text(json(request), "idPost")), "IdPublic"));
                if (!favorited.remove(caller)) {
                    favorited.add(caller);
                }
                return new JsonObject();
            case "POST post/report":
                reports.add(text(findPost(text(json(request), "idPost")), "IdPublic"));
                return new JsonObject();
            case "GET post/comment":
                return wrap("Comment", page(commentList(findPost(query.get("id"))), query));
            case "POST post/comment":
                return comment(caller, json(request));
            case "POST post":
                return publish(caller, exchange, request);
            case "GET emporium":
                return wrap("Emporium", emporium(findEmporium(query.get("id")), caller));
            case "GET emporium/location":
                return wrap("Location", emporiumList(caller, emporiums));
            case "GET emporium/types":
                return wrap("Types", types);
            case "GET emporium/services":
                return wrap("Services", services);
            case "GET emporium/products":
                return wrap("Products", products);
            case "GET emporium/rating/categories":
                return wrap("Categories", categories);
            case "POST emporium/indicate":
                Set<String> indicated = indications.get(findEmporium(json(request).get("Id").getAsLong()).get("Id").getAsLong());
                if (!indicated.remove(caller)) {
                    indicated.add(caller);
                }
                return new JsonObject();
            case "POST emporium/rating":
                return rate(caller, new JsonParser().parse(new String(request, StandardCharsets.UTF_8)).getAsJsonArray());
            case "POST emporium/search":
                return wrap("Emporiums", search(caller, json(request)));
            default:
                throw new HttpError(404, "Recurso não encontrado");
        }
    }

    //region accounts
    private JsonElement token(Map<String, String> form) throws HttpError {
        if (!"password".equals(form.get("grant_type"))) {
            throw new HttpError(400, "grant_type não suportado");
        }
        JsonObject user = userByEmail(form.get("username"));
        if (user == null || !text(user, "Password").equals(form.get("password"))) {
            throw new HttpError(400, "E-mail ou senha inválidos");
        }
        String token = UUID.randomUUID().toString();
        tokenUsers.put(token, text(user, "IdPublic"));
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
        JsonObject auth = new JsonObject();
        auth.addProperty("access_token", token);
        auth.addProperty("token_type", "bearer");
        auth.addProperty("expires_in", TOKEN_LIFETIME);
        return auth;
    }

    /** The Authorization header is "token_type access_token"; answers the caller's public id. */
    private String authenticate(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = header == null ? new String[0] : header.trim().split(" ");
        if (parts.length != 2 || !parts[0].equalsIgnoreCase("bearer") || !tokenUsers.containsKey(parts[1])
                || tokenExpiry.get(parts[1]) <= System.currentTimeMillis()) {
            throw new HttpError(401, "Sessão inválida ou expirada");
        }
        return tokenUsers.get(parts[1]);
    }

    private JsonElement register(JsonObject userOut) throws HttpError {
        JsonObject user = userOut.getAsJsonObject("User").deepCopy();
        String password = text(userOut.getAsJsonObject("Login"), "Password");
        if (text(user, "Email").isEmpty() || password.isEmpty()) {
            throw new HttpError(400, "E-mail e senha são obrigatórios");
        }
        if (userByEmail(text(user, "Email")) != null) {
            throw new HttpError(400, "E-mail já cadastrado");
        }
        user.addProperty("IdPublic", "u-" + nextId++);
        user.addProperty("Password", password);
        users.add(user);
        return wrap("User", publicUser(user));
    }

    /** The new password would go by e-mail; here it goes to the server's output. */
    private JsonElement recover(JsonObject request) throws HttpError {
        JsonObject user = userByEmail(text(request, "Email"));
        if (user == null) {
            throw new HttpError(404, "E-mail não encontrado");
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        user.addProperty("Password", password);
        System.out.println("Nova senha de " + text(user, "Email") + ": " + password);
        return new JsonObject();
    }

    private JsonElement changePassword(String caller, JsonObject request) throws HttpError {
        JsonObject user = findUser(caller);
        if (!text(user, "Password").equals(text(request, "Password"))) {
            throw new HttpError(400, "Senha atual incorreta");
        }
        if (text(request, "NewPassword").length() < 6) {
            throw new HttpError(400, "A nova senha deve conter no mínimo 6 dígitos");
        }
        user.addProperty("Password", text(request, "NewPassword"));
        return new JsonObject();
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users) {
            if (text(user, "Email").equalsIgnoreCase(email == null ? "" : email.trim())) {
                return user;
            }
        }
        return null;
    }

    private JsonObject findUser(String idPublic) throws HttpError {
        for (JsonObject user : users) {
            if (text(user, "IdPublic").equals(idPublic)) {
                return user;
            }
        }
        throw new HttpError(404, "Usuário não encontrado");
    }

    private JsonObject publicUser(JsonObject user) {
        JsonObject out = new JsonObject();
        for (String field : new String[]{"IdPublic", "Name", "Email", "IdFacebook"}) {
            out.add(field, user.get(field));
        }
        return out;
    }
    //endregion

    //region posts
    private interface PostFilter {
        boolean accept(JsonObject post);
    }

    /** The matching posts, newest first, as the caller sees them. */
    private JsonArray posts(String caller, PostFilter filter) throws HttpError {
        List<JsonObject> sorted = new ArrayList<>(posts);
        sorted.sort(Comparator.comparing((JsonObject p) -> text(p, "CreatedAt")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject post : sorted) {
            if (filter.accept(post)) {
                out.add(postData(post, caller));
            }
        }
        return out;
    }

    private JsonObject postData(JsonObject post, String caller) throws HttpError {
        JsonObject out = new JsonObject();
        String id = text(post, "IdPublic");
        out.addProperty("IdPublic", id);
        out.addProperty("UrlImage", baseUrl + text(post, "UrlImage"));
        out.addProperty("Text", text(post, "Text"));
        out.addProperty("CreatedAt", text(post, "CreatedAt"));
        out.addProperty("CountFavorites", favorites.get(id).size());
        out.addProperty("Favorited", favorites.get(id).contains(caller));
        out.addProperty("Promotion", post.has("Emporium"));
        if (post.has("Emporium")) {
            out.add("Emporium", emporium(findEmporium(post.get("Emporium").getAsLong()), caller));
        } else {
            out.add("User", publicUser(findUser(text(post, "User"))));
        }
        return out;
    }

    private JsonObject findPost(String idPublic) throws HttpError {
        for (JsonObject post : posts) {
            if (text(post, "IdPublic").equals(idPublic)) {
                return post;
            }
        }
        throw new HttpError(404, "Publicação não encontrada");
    }

    private JsonArray commentList(JsonObject post) throws HttpError {
        JsonArray out = new JsonArray();
        for (JsonObject comment : comments.get(text(post, "IdPublic"))) {
            JsonObject item = new JsonObject();
            item.add("User", publicUser(findUser(text(comment, "User"))));
            item.addProperty("Text", text(comment, "Text"));
            out.add(item);
        }
        return out;
    }

    private JsonElement comment(String caller, JsonObject request) throws HttpError {
        JsonObject post = findPost(text(request, "idPost"));
        if (text(request, "Text").trim().isEmpty()) {
            throw new HttpError(400, "O comentário não pode ser vazio");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("User", caller);
        comment.addProperty("Text", text(request, "Text"));
        comments.get(text(post, "IdPublic")).add(comment);
        return new JsonObject();
    }

    /** Multipart upload with the parts "image" and "text". */
    private JsonElement publish(String caller, HttpExchange exchange, byte[] request) throws HttpError {
        Map<String, byte[]> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), request);
        if (!parts.containsKey("image") || parts.get("image").length == 0) {
            throw new HttpError(400, "A imagem é obrigatória");
        }
        String id = "p-" + nextId++;
        images.put("images/" + id + ".jpg", parts.get("image"));
        JsonObject post = new JsonObject();
        post.addProperty("IdPublic", id);
        post.addProperty("User", caller);
        post.addProperty("UrlImage", "images/" + id + ".jpg");
        post.addProperty("Text", parts.containsKey("text") ? new String(parts.get("text"), StandardCharsets.UTF_8) : "");
        post.addProperty("CreatedAt", java.time.LocalDateTime.now().withNano(0).toString());
        posts.add(post);
        favorites.put(id, new LinkedHashSet<>());
        comments.put(id, new ArrayList<>());
        return wrap("Post", postData(post, caller));
    }
    //endregion

    //region establishments
    private JsonObject findEmporium(String idPublic) throws HttpError {
        for (JsonObject emporium : emporiums) {
            if (text(emporium, "IdPublic").equals(idPublic)) {
                return emporium;
            }
        }
        throw new HttpError(404, "Estabelecimento não encontrado");
    }

    private JsonObject findEmporium(long id) throws HttpError {
        for (JsonObject emporium : emporiums) {
            if (emporium.get("Id").getAsLong() == id) {
                return emporium;
            }
        }
        throw new HttpError(404, "Estabelecimento não encontrado");
    }

    /** The establishment as the caller sees it: image URLs, average, indicated and rated. */
    private JsonObject emporium(JsonObject emporium, String caller) {
        JsonObject out = emporium.deepCopy();
        long id = emporium.get("Id").getAsLong();
        for (JsonElement image : out.getAsJsonArray("Images")) {
            image.getAsJsonObject().addProperty("UrlImage", baseUrl + text(image.getAsJsonObject(), "UrlImage"));
        }
        int sum = 0;
        int count = 0;
        for (List<Integer> values : ratings.get(id).values()) {
            for (int value : values) {
                sum += value;
                count++;
            }
        }
        out.addProperty("Average", count == 0 ? 0f : (float) sum / count);
        out.addProperty("Indicated", indications.get(id).contains(caller));
        out.addProperty("Ratinged", ratings.get(id).containsKey(caller));
        return out;
    }

    private JsonArray emporiumList(String caller, List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject emporium : list) {
            out.add(emporium(emporium, caller));
        }
        return out;
    }

    /** Four values from 1 to 5, one a known category, for a known establishment. */
    private JsonElement rate(String caller, JsonArray items) throws HttpError {
        Set<Long> known = new LinkedHashSet<>();
        categories.forEach(c -> known.add(c.getAsJsonObject().get("Id").getAsLong()));
        Set<Long> rated = new LinkedHashSet<>();
        List<Integer> values = new ArrayList<>();
        long emporium = -1;
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            int value = item.get("Value").getAsInt();
            if (value < 1 || value > 5 || !known.contains(item.get("IdRatingCategory").getAsLong())) {
                throw new HttpError(400, "Avaliação inválida");
            }
            if (emporium != -1 && emporium != item.get("IdEmporium").getAsLong()) {
                throw new HttpError(400, "Avaliação inválida");
            }
            emporium = item.get("IdEmporium").getAsLong();
            rated.add(item.get("IdRatingCategory").getAsLong());
            values.add(value);
        }
        if (!rated.equals(known) || values.size() != known.size()) {
            throw new HttpError(400, "Todos os critérios devem ser avaliados");
        }
        ratings.get(findEmporium(emporium).get("Id").getAsLong()).put(caller, values);
        return new JsonObject();
    }

    private JsonArray search(String caller, JsonObject request) {
        String name = text(request, "Name").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject emporium : emporiums) {
            if (text(emporium, "Name").toLowerCase().contains(name)
                    && matches(request, "Types", emporium.getAsJsonArray("Types"), null)
                    && matches(request, "Services", emporium.getAsJsonArray("Services"), null)
                    && matches(request, "Products", emporium.getAsJsonArray("Products"), "Style")) {
                found.add(emporium);
            }
        }
        if (!text(request, "Latitude").isEmpty() && !text(request, "Longitude").isEmpty()) {
            final double latitude = coordinate(text(request, "Latitude"));
            final double longitude = coordinate(text(request, "Longitude"));
            found.sort(Comparator.comparingDouble((JsonObject e) -> Math.hypot(coordinate(text(e, "Latitude")) - latitude, coordinate(text(e, "Longitude")) - longitude)));
        } else {
            found.sort(Comparator.comparing((JsonObject e) -> text(e, "Name")));
        }
        return emporiumList(caller, found);
    }

    /** True when nothing of the group is checked, or the establishment has one of the checked. */
    private static boolean matches(JsonObject request, String group, JsonArray items, String inner) {
        JsonArray checked = request.has(group) ? request.getAsJsonArray(group) : new JsonArray();
        if (checked.size() == 0) {
            return true;
        }
        for (JsonElement item : items) {
            JsonObject withId = inner == null ? item.getAsJsonObject() : item.getAsJsonObject().getAsJsonObject(inner);
            for (JsonElement id : checked) {
                if (withId.get("Id").getAsLong() == id.getAsLong()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double coordinate(String value) {
        return Double.parseDouble(value.replace(",", "."));
    }
    //endregion

    //region helpers
    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject out = new JsonObject();
        out.add(name, value);
        return out;
    }

    private static JsonObject json(byte[] request) {
        return new JsonParser().parse(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The page (1-based) of the given size, or everything when no page is asked. */
    private static JsonArray page(JsonArray all, Map<String, String> query) {
        if (!query.containsKey("page")) {
            return all;
        }
        int size = Integer.parseInt(query.get("size"));
        int from = (Integer.parseInt(query.get("page")) - 1) * size;
        JsonArray out = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(from + size, all.size()); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) throws HttpError {
        if (contentType == null || !contentType.contains("boundary=")) {
            throw new HttpError(400, "Esperado multipart/form-data");
        }
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] content = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
    //endregion
}
