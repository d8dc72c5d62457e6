/*
 * Stand-in for the recipes server, written from the app's side (api/RecipesApiClient and the
 * screens that read its answers) for tests and local runs; not the vendor's service. It listens on
 * 127.0.0.1 only and answers from the categories, recipes, ingredients, constants and images it
 * holds.
 *
 * POST /recipes, a JSON body dispatched on "requestType":
 *   getCategories  -> {"categories":[{categoryId, categoryName, categoryImage, recipesCount}]}
 *   getRecipes     -> {"recipesHeaders":[header]} of the categories in "categoryId" ([ids])
 *   getRecipe      -> the recipe of "recipeId", its fields at the top level and again under "recipe"
 *   getIngredients -> {"ingredients":[{ingredientId, ingredientName, ingredientUnits:[name]}]}
 *   getConstants   -> {"cousinTypes":[..], "cookingMethods":[..], "taste":[..]}
 *   searchRecipes  -> {"recipesHeaders":[header]} of the recipes matching every filter given:
 *                     "categoryId" [ids]; in "params": name (part of the recipe name, any case),
 *                     cousinTypes / tastes / cookingMethods (one of them), ingredients (all, by id,
 *                     else by name), cookingTimeMax (seconds), ratingMin
 *   addRecipe      -> stores the recipe under a new id: {"result":1, "recipeId":id}; a recipe
 *                     without name or of an unknown category gets {"result":0}
 *   editRecipe     -> replaces the given fields of the recipe "recipeId": {"result":1}, else 0
 * header = {id, categoryId, recipeHeaderName, image, cookingTime, kcal, device}. A recipe's
 * cooking time is the sum of its steps' times, in minutes. A non-empty "userDevices"
 * ([{vendor, type}]) limits recipes and counts to those device types. Other bodies get 400.
 *
 * PUT /images/upload stores the body and answers {"image":"<url>"}; GET /images/<name> serves it.
 * While held is set, the answers to /recipes (taken in already) wait for it to open: a slow server.
 *
 * Standalone: java com.gardaria.stubs.RecipesServer [port=8080] [seed=<file>], the seed file
 * holding {"categories":[..], "recipes":[..], "ingredients":[..], "cousinTypes":[..],
 * "cookingMethods":[..], "tastes":[..]} (see load).
 */
package com.gardaria.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class RecipesServer {
    private final List<JsonObject> categories = new ArrayList<>();
    private final Map<Integer, JsonObject> recipes = new LinkedHashMap<>();
    private final List<JsonObject> ingredients = new ArrayList<>();
    private final JsonObject constants = new JsonObject();
    private final Map<String, byte[]> images = new HashMap<>();
    /** Every body POSTed to /recipes, in order. */
    public final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    /** While set, the answers to /recipes wait until it opens. */
    public volatile CountDownLatch held;
    private HttpServer server;

    public RecipesServer() {
        constants.add("cousinTypes", new JsonArray());
        constants.add("cookingMethods", new JsonArray());
        constants.add("taste", new JsonArray());
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/recipes", this::recipes);
        server.createContext("/images/", this::images);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Adds what a seed holds: "categories" [{categoryId, categoryName, categoryImage}], "recipes"
     * [recipe as getRecipe answers it, plus cousinTypes, tastes, cookingMethods and rating],
     * "ingredients", and the constants "cousinTypes", "cookingMethods", "tastes" (strings).
     */
    public synchronized void load(String seed) {
        JsonObject o = new JsonParser().parse(seed).getAsJsonObject();
        for (JsonElement e : array(o, "categories")) categories.add(e.getAsJsonObject());
        for (JsonElement e : array(o, "recipes")) recipes.put(e.getAsJsonObject().get("recipeId").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : array(o, "ingredients")) ingredients.add(e.getAsJsonObject());
        constants.get("cousinTypes").getAsJsonArray().addAll(array(o, "cousinTypes"));
        constants.get("cookingMethods").getAsJsonArray().addAll(array(o, "cookingMethods"));
        constants.get("taste").getAsJsonArray().addAll(array(o, "tastes"));
    }

    public synchronized JsonObject recipe(int id) {
        return recipes.get(id);
    }

    public synchronized List<JsonObject> recipes() {
        return new ArrayList<>(recipes.values());
    }

    private void recipes(HttpExchange x) throws IOException {
        JsonObject req;
        try {
            req = new JsonParser().parse(new String(read(x.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            answer(x, 400, "{}");
            return;
        }
        requests.add(req);
        JsonObject res = answer(req);
        CountDownLatch wait = held;
        if (wait != null) {
            try {
                wait.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        answer(x, res == null ? 400 : res.has("notFound") ? 404 : 200, res == null ? "{}" : res.toString());
    }

    private synchronized JsonObject answer(JsonObject req) {
        String type = req.has("requestType") ? req.get("requestType").getAsString() : "";
        List<Integer> devices = new ArrayList<>();
        for (JsonElement d : array(req, "userDevices")) devices.add(d.getAsJsonObject().get("type").getAsInt());
        JsonObject res = new JsonObject();
        switch (type) {
            case "getCategories": {
                JsonArray list = new JsonArray();
                for (JsonObject c : categories) {
                    JsonObject out = c.deepCopy();
                    int count = 0;
                    for (JsonObject r : recipes.values()) {
                        if (forDevices(r, devices) && r.get("categoryId").getAsInt() == c.get("categoryId").getAsInt()) count++;
                    }
                    out.addProperty("recipesCount", count);
                    list.add(out);
                }
                res.add("categories", list);
                return res;
            }
            case "getRecipes": {
                List<Integer> ids = ints(array(req, "categoryId"));
                JsonArray list = new JsonArray();
                for (JsonObject r : recipes.values()) {
                    if (forDevices(r, devices) && ids.contains(r.get("categoryId").getAsInt())) list.add(header(r));
                }
                res.add("recipesHeaders", list);
                return res;
            }
            case "getRecipe": {
                JsonObject r = req.has("recipeId") ? recipes.get(req.get("recipeId").getAsInt()) : null;
                if (r == null) {
                    res.addProperty("notFound", true);
                    return res;
                }
                res = r.deepCopy();
                res.add("recipe", r.deepCopy());
                return res;
            }
            case "getIngredients": {
                JsonArray list = new JsonArray();
                for (JsonObject i : ingredients) list.add(i.deepCopy());
                res.add("ingredients", list);
                return res;
            }
            case "getConstants":
                return constants.deepCopy();
            case "searchRecipes": {
                JsonObject params = req.has("params") ? req.getAsJsonObject("params") : new JsonObject();
                List<Integer> categoryIds = ints(array(req, "categoryId"));
                JsonArray list = new JsonArray();
                for (JsonObject r : recipes.values()) {
                    if (forDevices(r, devices) && (categoryIds.isEmpty() || categoryIds.contains(r.get("categoryId").getAsInt()))
                            && matches(r, params)) {
                        list.add(header(r));
                    }
                }
                res.add("recipesHeaders", list);
                return res;
            }
            case "addRecipe": {
                boolean known = false;
                for (JsonObject c : categories) known |= req.has("categoryId") && c.get("categoryId").equals(req.get("categoryId"));
                if (!known || string(req, "recipeName").isEmpty()) {
                    res.addProperty("result", 0);
                    return res;
                }
                int id = 1;
                for (int k : recipes.keySet()) id = Math.max(id, k + 1);
                JsonObject r = req.deepCopy();
                r.remove("requestType");
                r.addProperty("recipeId", id);
                recipes.put(id, r);
                res.addProperty("result", 1);
                res.addProperty("recipeId", id);
                return res;
            }
            case "editRecipe": {
                JsonObject r = req.has("recipeId") ? recipes.get(req.get("recipeId").getAsInt()) : null;
                if (r != null) {
                    for (Map.Entry<String, JsonElement> e : req.entrySet()) {
                        if (!e.getKey().equals("requestType") && !e.getKey().equals("userDevices")) r.add(e.getKey(), e.getValue());
                    }
                }
                res.addProperty("result", r == null ? 0 : 1);
                return res;
            }
            default:
                return null;
        }
    }

    private static boolean forDevices(JsonObject recipe, List<Integer> devices) {
        return devices.isEmpty() || recipe.has("device") && devices.contains(recipe.getAsJsonObject("device").get("type").getAsInt());
    }

    private static boolean matches(JsonObject r, JsonObject p) {
        String name = string(p, "name");
        if (!string(r, "recipeName").toLowerCase().contains(name.toLowerCase())) return false;
        for (String key : new String[]{"cousinTypes", "tastes", "cookingMethods"}) {
            JsonArray wanted = array(p, key);
            if (wanted.size() == 0) continue;
            boolean any = false;
            for (JsonElement w : wanted) any |= array(r, key).contains(w);
            if (!any) return false;
        }
        for (JsonElement w : array(p, "ingredients")) {
            JsonObject want = w.getAsJsonObject();
            boolean has = false;
            for (JsonElement i : array(r, "ingredients")) {
                JsonObject in = i.getAsJsonObject();
                int id = want.has("ingredientId") ? want.get("ingredientId").getAsInt() : 0;
                has |= id != 0 ? in.has("ingredientId") && in.get("ingredientId").getAsInt() == id
                        : string(in, "ingredientName").equalsIgnoreCase(string(want, "ingredientName"));
            }
            if (!has) return false;
        }
        if (p.has("cookingTimeMax") && minutes(r) * 60 > p.get("cookingTimeMax").getAsInt()) return false;
        double rating = r.has("rating") ? r.get("rating").getAsDouble() : 0;
        return !p.has("ratingMin") || rating >= p.get("ratingMin").getAsDouble();
    }

    private static JsonObject header(JsonObject r) {
        JsonObject h = new JsonObject();
        h.addProperty("id", r.get("recipeId").getAsInt());
        h.addProperty("categoryId", r.get("categoryId").getAsInt());
        h.addProperty("recipeHeaderName", string(r, "recipeName"));
        h.addProperty("image", string(r, "image"));
        h.addProperty("cookingTime", minutes(r));
        h.addProperty("kcal", r.has("kcal") ? r.get("kcal").getAsInt() : 0);
        if (r.has("device")) h.add("device", r.get("device").deepCopy());
        return h;
    }

    private static int minutes(JsonObject r) {
        int sum = 0;
        for (JsonElement s : array(r, "steps")) {
            if (s.getAsJsonObject().has("time")) sum += s.getAsJsonObject().get("time").getAsInt();
        }
        return sum;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static List<Integer> ints(JsonArray a) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : a) list.add(e.getAsInt());
        return list;
    }

    private void images(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (x.getRequestMethod().equals("PUT") && path.equals("/images/upload")) {
            byte[] body = read(x.getRequestBody());
            String name;
            synchronized (this) {
                name = (images.size() + 1) + ".jpg";
                images.put(name, body);
            }
            JsonObject res = new JsonObject();
            res.addProperty("image", url() + "/images/" + name);
            answer(x, 200, res.toString());
            return;
        }
        byte[] image;
        synchronized (this) {
            image = x.getRequestMethod().equals("GET") ? images.get(path.substring("/images/".length())) : null;
        }
        if (image == null) {
            answer(x, 404, "{}");
            return;
        }
        x.getResponseHeaders().add("Content-Type", "image/jpeg");
        x.sendResponseHeaders(200, image.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(image);
        }
    }

    /** The stored image of this name ("1.jpg" ...), or null. */
    public synchronized byte[] image(String name) {
        return images.get(name);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String a : args) o.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        RecipesServer s = new RecipesServer();
        if (o.containsKey("seed")) s.load(new String(Files.readAllBytes(Paths.get(o.get("seed"))), StandardCharsets.UTF_8));
        int port = s.start(Integer.parseInt(o.getOrDefault("port", "8080")));
        System.out.println("recipes server on http://127.0.0.1:" + port + "/recipes");
    }
}
