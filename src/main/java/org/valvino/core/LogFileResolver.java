/*
 * Maps a script's log name to an existing regular file inside the logs folder, and otherwise
 * throws a ResolveException with a readable message.
 */
package org.valvino.core;

import java.io.File;
import java.nio.file.Path;

/** Finds the log file a script names, which must be inside the logs folder. */
public final class LogFileResolver {

    private LogFileResolver() {}

    /** A null name means latest.log. */
    public static File resolve(File logsDir, String name) throws ResolveException {
        String shown = name == null ? "latest.log" : name;
        Path dir = logsDir.toPath().toAbsolutePath().normalize();
        // Normalizing applies ".." first, so "../plugins/Valvino/config.yml" lands outside dir and
        // fails startsWith.
        Path file = dir.resolve(shown).normalize();
        // The equals test catches a name such as "." that normalizes to the folder itself.
        if (!file.startsWith(dir) || file.equals(dir)) {
            throw new ResolveException("Could not share " + shown + ": it is outside the logs folder");
        }
        if (!file.toFile().isFile()) {
            throw new ResolveException("Could not share " + shown + ": there is no such file in the logs folder");
        }
        return file.toFile();
    }

    public static final class ResolveException extends Exception {
        ResolveException(String message) {
            super(message);
        }
    }
}
