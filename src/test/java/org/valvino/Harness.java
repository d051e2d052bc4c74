/*
 * Runs a main class in a separate JVM with this run's class path and working directory dir. A
 * daemon thread collects every line the process prints into lines. Construction blocks until a
 * line matches the ready regex. send writes a line to the process's stdin, await polls lines for a
 * match, and count tallies lines containing some text. The tests use it both for the server
 * process and for the service it talks to.
 */
package org.valvino;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;

/** A stand-in started as a process with the test class path, and what it prints. */
final class Harness implements AutoCloseable {
    final Path dir;
    final Process process;
    final List<String> lines = new CopyOnWriteArrayList<>();

    Harness(String ready, Path dir, String... main) throws IOException {
        this.dir = dir;
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        command.addAll(List.of(main));
        // Stderr is merged into stdout so that one reader captures everything, warnings included.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        // Kills the child process even when the test JVM exits without close being called.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        await(ready);
    }

    /**
     * Binding port 0 makes the system pick a free port. The socket is closed at once so the child
     * process can bind that port.
     */
    static int port() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    void send(String line) throws IOException {
        process.getOutputStream().write((line + "\n").getBytes());
        process.getOutputStream().flush();
    }

    /** Waits up to 30 seconds for a line that has the regex. */
    String await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Polls every 50 ms; scanning the copy-on-write list is allowed while the reader thread
        // appends. Lines printed before the call still match, which is why callers clear lines
        // first when older output could match too.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; LockSupport.parkNanos(50_000_000)) {
            for (String line : lines) if (pattern.matcher(line).find()) return line;
        }
        throw new AssertionError("No line has " + regex + " in:\n" + String.join("\n", lines));
    }

    long count(String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
