package dev.mcproject.clientlogin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mcproject.clientlogin.shaded.core.login.client.LoginMessages;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** Additions to the shared login messages. */
final class ClientMessages {

    private ClientMessages() {}

    /** {@code LoginMessages.ready} with the installed pack appended, when there is one. */
    static byte[] ready(String modVersion, Optional<PackInfo> pack) {
        byte[] ready = LoginMessages.ready(modVersion);
        if (pack.isEmpty()) {
            return ready;
        }
        // The shared ready bytes are parsed back into a JSON object so pack can be added without
        // changing LoginMessages.
        var json = JsonParser.parseString(new String(ready, StandardCharsets.UTF_8)).getAsJsonObject();
        json.add("pack", pack.get().toJson());
        // The 4096 limit counts UTF-8 bytes, so non-ASCII pack fields use more of it than their
        // length.
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        // Too large with the pack: fall back to the plain ready.
        return bytes.length <= LoginMessages.MAX_BYTES ? bytes : ready;
    }
}
