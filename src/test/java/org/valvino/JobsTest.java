/*
 * End-to-end tests of the plugin. A service process runs on a free local port with two keys: k1
 * with handles ops-discord and lobby-alerts, and k2 with other. A shared server process runs a
 * script that reacts to shares, TPS drops and errors found in the log. Each test writes console
 * lines through Harness.send and waits for what the server or the service prints. Most tests share
 * this one pair of processes, so they clear lines before awaiting output an earlier test may also
 * have printed. A few tests start their own processes.
 */
package org.valvino;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valvino.core.Connection;

/** The 14 jobs, on the stand-in server against the service stand-in. */
class JobsTest {
    static String api;
    static Harness service;
    static Harness server;

    @BeforeAll
    static void start() throws IOException {
        int port = Harness.port();
        api = "http://127.0.0.1:" + port;
        // After the port, each argument is a key followed by its comma-separated webhook handles.
        service = new Harness("listening", Path.of("target"), "standin.ValvinoService", "" + port,
                "k1=ops-discord,lobby-alerts", "k2=other");
        server = server(api,
                "on valvino log shared:",
                "    broadcast \"shared %valvino link% %valvino log id% %valvino raw link% problems %valvino problem count%\"",
                "on valvino tps drop below 21:",
                "    send valvino tps alert \"tps drop at %valvino tps%\" to webhook \"ops-discord\"",
                "on valvino error detected:",
                "    broadcast \"found %the valvino error summary%\"",
                "    broadcast \"%valvino error text%\"");
        // Tests start only once the plugin has connected and fetched its handles.
        server.await("Connected");
    }

    @AfterAll
    static void stop() {
        server.close();
        service.close();
    }

    /** A server folder for key k1 at api, with Skript when there is a script. */
    static Harness server(String api, String... script) throws IOException {
        Path dir = Files.createTempDirectory("server");
        Files.createDirectories(dir.resolve("plugins/Valvino"));
        // A minimal config: the api base and key k1.
        Files.writeString(dir.resolve("plugins/Valvino/config.yml"), "api: " + api + "\nkey: k1\n");
        if (script.length > 0) {
            Files.createDirectories(dir.resolve("plugins/Skript/scripts"));
            Files.write(dir.resolve("plugins/Skript/scripts/test.sk"), List.of(script));
        }
        // With a script, the server waits for the "Loaded" line instead of "Done".
        return new Harness(script.length > 0 ? "Loaded" : "Done", dir, "standin.StandInServer");
    }

    static String get(String url) throws IOException {
        return new String(URI.create(url).toURL().openStream().readAllBytes());
    }

    @Test
    void startConnectsAndStopTakesLogOut() throws Exception {
        Harness own = server(api);
        // The handles are the ones given to k1 when the service was started.
        own.await("\\[Valvino\\] Connected to valvino; webhooks: \\[ops-discord, lobby-alerts\\]$");
        own.send("valvino:log delete");
        // valvino:log is the namespaced /log. A delete without an id answers with the usage under
        // that label.
        own.await("Usage: /valvino:log \\[share\\|delete <id>\\]");
        own.send("stop");
        assertEquals(0, own.process.waitFor());
        // After stop, only the valvino commands are left, which shows that disabling the plugin
        // took the log command out.
        own.await("commands left: \\[valvino, valvino:valvino\\]$");
    }

    @Test
    void logShareRepliesWithTheLink() throws Exception {
        server.lines.clear();
        server.send("/valvino log share");
        // The reply's last word is the link. Fetching it must show the server's own startup lines,
        // which proves that latest.log was uploaded.
        assertTrue(get(server.await("Log shared: ").replaceAll(".* ", "")).contains("[Valvino] Enabling Valvino"));
        server.await("]: shared ");
    }

    @Test
    void logDeleteRefusesAnotherServersLog() throws Exception {
        String own = new Connection(api, "k1").upload("mine").id;
        String other = new Connection(api, "k2").upload("theirs").id;
        // Three commands in one send, separated by newlines; the last one has no id.
        server.send("log delete " + own + "\nlog delete " + other + "\nlog delete");
        server.await("Deleted log " + own);
        // The log uploaded under k2 is refused for k1 with a 403.
        server.await("Could not delete " + other + ": valvino answered 403: log " + other + " was shared with another");
        server.await("Usage: /log \\[share\\|delete <id>\\]");
    }

    @Test
    void tabCompletesLog() throws Exception {
        // The tab in each line asks for completions: "log sh" offers share, and "valvino log "
        // with an empty last word offers both.
        server.send("log sh\t\nvalvino log \t");
        server.await("]: share$");
        server.await("]: share, delete$");
    }

    @Test
    void sendAlert() throws Exception {
        server.send("!send valvino tps alert \"TPS dropped to %valvino tps%\" to webhook \"ops-discord\"");
        server.send("!post valvino alert \"Backup finished\" with message \"Took 42 seconds\" as error");
        service.await("delivered tps alert to ops-discord \\(warning\\): TPS dropped to \\d");
        service.await("delivered custom alert to lobby-alerts \\(error\\): Backup finished \\| Took 42 seconds");
        // The TPS alert named one handle, so lobby-alerts never got it. The custom alert had no
        // target and reached lobby-alerts too.
        assertEquals(0, service.count("tps alert to lobby-alerts"));
    }

    @Test
    void sendErrorCountsRepeats() throws Exception {
        server.send("!send valvino error \"Shop file is gone\" to webhook \"ops-discord\"");
        service.await("delivered error to ops-discord: \\[[\\d:]+\\] \\[Skript/ERROR\\]: Shop file is gone$");
        server.send("!send valvino error \"Shop file is gone\"");
        // The second send has the same text and no target, and the service counts it as a repeat
        // of the first.
        service.await("counted error .*Shop file is gone \\(2 times\\)");
    }

    @Test
    void shareNamedLogInsideLogsOnly() throws Exception {
        Files.writeString(server.dir.resolve("logs/old.log"), "an old log\n");
        server.lines.clear();
        server.send("!share valvino log named \"old.log\"\n!share valvino log named \"../plugins/Valvino/config.yml\"");
        assertEquals("an old log\n", get(server.await("]: shared ").split(" ")[4]));
        // The config path climbs out of logs with "..", so LogFileResolver refuses it.
        server.await("Could not share ../plugins/Valvino/config.yml: it is outside the logs folder");
    }

    @Test
    void deleteLogByLink() throws Exception {
        String url = new Connection(api, "k1").upload("job 8").url;
        // Passing the link with a trailing path and query still deletes by the id at its end.
        server.send("!delete valvino log \"" + url + "/?raw=1\"");
        service.await("deleted log " + url.replaceAll(".*/", "") + "$");
    }

    @Test
    void tpsDropFiresOnTheFirstSample() {
        // The script's threshold of 21 is above the 20 that ExprTps describes as the most, so the
        // first sample already counts as a drop.
        service.await("delivered tps alert to ops-discord \\(warning\\): tps drop at \\d");
    }

    @Test
    void signalsConnectedSharedFailedOnceAndDisconnected() throws Exception {
        int port = Harness.port();
        // A service of this test's own, whose k1 has no handles, so the test can restart it.
        Harness alone = new Harness("listening", Path.of("target"), "standin.ValvinoService", "" + port, "k1=");
        Harness own = server("http://127.0.0.1:" + port,
                "on valvino connected:", "    broadcast \"up\"",
                "on valvino log shared:", "    broadcast \"shared\"",
                "on valvino send failed:", "    broadcast \"failed: %valvino failure reason%\"",
                "on valvino disconnected:", "    broadcast \"down\"");
        own.await("]: up$");
        own.send("!share valvino log");
        own.await("]: shared$");
        own.send("!share valvino log named \"a.log\"\n!share valvino log named \"b.log\"");
        own.await("]: failed: Could not share [ab].log");
        own.await("WARN.*Could not share a.log");
        own.await("WARN.*Could not share b.log");
        // Both failing shares are logged as warnings. Failed signals come at most once every 30
        // seconds, so the script hears only one of them.
        assertEquals(1, own.count("]: failed: "));
        // The service comes back without the key.
        alone.close();
        alone.process.waitFor();
        alone = new Harness("listening", Path.of("target"), "standin.ValvinoService", "" + port, "k2=");
        own.send("!share valvino log");
        // The restarted service knows only k2, so the next share gets a 401 and the plugin signals
        // disconnected.
        own.await("]: down$");
        own.close();
        alone.close();
    }

    @Test
    void errorInTheLogIsFoundSavedAndSignalled() throws Exception {
        // Appends an INFO line, an ERROR line with a two-line stack trace, and a WARN line. The
        // log watch joins the ERROR line and its trace into one block and ends it at the WARN
        // entry.
        Files.writeString(server.dir.resolve("logs/latest.log"), "[12:00:00] [Server thread/INFO]: calm\n"
                + "[12:00:01] [Server thread/ERROR]: Boom 11\njava.lang.IllegalStateException: Boom\n\tat a.b(C.java:1)\n"
                + "[12:00:02] [Server thread/WARN]: careful\n", StandardOpenOption.APPEND);
        server.await("]: found \\[12:00:01\\] \\[Server thread/ERROR\\]: Boom 11$");
        server.await("^\tat a.b\\(C.java:1\\)$");
        service.await("delivered error to lobby-alerts: \\[12:00:01\\] \\[Server thread/ERROR\\]: Boom 11$");
        // Neither the INFO line nor the WARN line is sent as an error.
        assertEquals(0, service.count("calm") + service.count("careful"));
        server.send("!broadcast \"%valvino error text%\"");
        // Outside the error event, the expression is refused with this message.
        server.await("The valvino error text only exists in a 'valvino error detected' event.");
    }

    @Test
    void linkIdAndRawLink() throws Exception {
        server.lines.clear();
        server.send("!share valvino log");
        String[] words = server.await("]: shared ").split(" ");
        // Splitting "[t] [Server thread/INFO]: shared url id raw problems n" on spaces puts the
        // url at 4, the id at 5 and the raw link at 6.
        assertTrue(words[4].endsWith("/" + words[5]));
        assertTrue(words[6].endsWith("/raw/" + words[5]));
        assertTrue(get(words[6]).contains("[Skript] Enabling Skript"));
    }

    @Test
    void problemCount() throws Exception {
        Files.writeString(server.dir.resolve("logs/problems.log"),
                "[10:00:00] [Server thread/WARN]: a\n[10:00:01] [Server thread/INFO]: b\n[10:00:02] [main/ERROR]: c\n");
        server.lines.clear();
        server.send("!share valvino log named \"problems.log\"");
        server.await("]: shared .* problems 2$");
    }

    @Test
    void webhooks() throws Exception {
        server.send("!broadcast \"hooks: %valvino webhooks%\"");
        // The two handles print joined by "and".
        server.await("]: hooks: ops-discord and lobby-alerts$");
    }
}
