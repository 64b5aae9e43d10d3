package dev.mcproject.clientlogin;

import dev.mcproject.clientlogin.shaded.core.login.client.KeyStore;

import java.nio.file.Path;

/** Single place that turns the game's config directory into the key store folder. */
final class KeyPaths {
    /** Own sub-folder inside the config directory. */
    static final String FOLDER = "mcproject-login";

    private KeyPaths() {}

    static Path root(Path configDir) {
        return configDir.resolve(FOLDER);
    }

    /**
     * Builds a new KeyStore on every call, always rooted at the "mcproject-login" folder inside
     * the given config directory.
     */
    static KeyStore store(Path configDir) {
        return new KeyStore(root(configDir));
    }
}
