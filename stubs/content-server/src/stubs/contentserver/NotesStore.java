package stubs.contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The content server stand-in's notes: the notes list an app shows (GET {@code /apps/<code>/notes}), seeded from the
 * data document {@code apps/<code>/notes.json}, and the notes the app creates (POST to the list), updates (PATCH
 * {@code /apps/<code>/notes/<id>}) and deletes (DELETE the same). Each note is a row of the list whose action is the
 * note handler's JSON (sapid, title, markdown, its url as url and updateUrl, and the editor page as contentUrl). Create and update answer
 * {@code {"item": <that action>}}.
 */
final class NotesStore {

    private static final Pattern PATH = Pattern.compile("(/apps/[^/]+/notes)(?:/([^/]+))?");

    private final Gson gson = new Gson();
    private JsonObject list;
    private int lastId;

    /** The list path and the note id (null for the list) when the path is a notes path; null otherwise. */
    static Matcher match(String path) {
        Matcher m = PATH.matcher(path);
        return m.matches() ? m : null;
    }

    /** The answer to a request on a notes path; null when the request is none of the above (404). */
    synchronized String handle(String method, String listPath, String id, String body, String baseUrl, String seed) {
        if (list == null) {
            list = JsonParser.parseString(seed).getAsJsonObject();
            for (JsonElement row : rows())
                lastId = Math.max(lastId, Integer.parseInt(action(row.getAsJsonObject()).get("sapid").getAsString()));
        }
        if (id == null && method.equals("GET"))
            return gson.toJson(list);
        if (id == null && method.equals("POST")) {
            JsonObject note = JsonParser.parseString(body).getAsJsonObject();
            String newId = String.valueOf(++lastId);
            JsonObject action = new JsonObject();
            action.addProperty("handler", "note");
            action.addProperty("sapid", newId);
            action.addProperty("url", baseUrl + listPath.substring(1) + "/" + newId);
            action.addProperty("updateUrl", baseUrl + listPath.substring(1) + "/" + newId);
            action.addProperty("contentUrl", action(list.getAsJsonObject("createItem")).get("contentUrl").getAsString()
                    + "?id=" + newId);
            JsonObject row = new JsonObject();
            JsonArray actions = new JsonArray();
            actions.add(action);
            row.add("actions", actions);
            update(row, note);
            rows().add(row);
            return item(action);
        }
        JsonObject row = find(id);
        if (row == null)
            return null;
        if (method.equals("DELETE")) {
            rows().remove(row);
            return "{}";
        }
        if (method.equals("PATCH")) {
            update(row, JsonParser.parseString(body).getAsJsonObject());
            return item(action(row));
        }
        return null;
    }

    /** Copies the note's title and markdown into the row (title, subtitle) and its action. */
    private static void update(JsonObject row, JsonObject note) {
        JsonObject action = action(row);
        for (String key : new String[] { "title", "markdown" }) {
            if (note.has(key) && !note.get(key).isJsonNull()) {
                action.add(key, note.get(key));
                row.add(key.equals("title") ? "title" : "subtitle", note.get(key));
            }
        }
    }

    private JsonObject find(String id) {
        for (JsonElement row : rows())
            if (id.equals(action(row.getAsJsonObject()).get("sapid").getAsString()))
                return row.getAsJsonObject();
        return null;
    }

    private JsonArray rows() {
        return list.getAsJsonArray("items");
    }

    private static JsonObject action(JsonObject row) {
        return row.getAsJsonArray("actions").get(0).getAsJsonObject();
    }

    private String item(JsonObject action) {
        JsonObject reply = new JsonObject();
        reply.add("item", action);
        return gson.toJson(reply);
    }
}
