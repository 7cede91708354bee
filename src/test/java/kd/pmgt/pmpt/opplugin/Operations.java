package kd.pmgt.pmpt.opplugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.entity.plugin.OperationRunner;

/** Runs one operation through OperationRunner, as the start does, and reads its output. */
public final class Operations {
    private Operations() {
    }

    public static JsonObject run(String input) {
        return OperationRunner.run(JsonParser.parseString(input).getAsJsonObject());
    }

    /** The stored record of the entity with the id, after the operation. */
    public static JsonObject stored(JsonObject output, String entity, long id) {
        for (JsonElement record : output.getAsJsonObject("store").getAsJsonArray(entity)) {
            if (record.getAsJsonObject().get("id").getAsLong() == id) {
                return record.getAsJsonObject();
            }
        }
        return null;
    }

    public static String errors(JsonObject output) {
        return output.getAsJsonArray("errors").toString();
    }

    public static String text(JsonObject record, String name) {
        return record.get(name).getAsString();
    }

    public static long refId(JsonObject record, String name) {
        return record.getAsJsonObject(name).get("id").getAsLong();
    }
}
