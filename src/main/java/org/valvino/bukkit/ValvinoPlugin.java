package org.valvino.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.valvino.core.Connection;
import org.valvino.core.ErrorBlock;
import org.valvino.core.EventMessage;
import org.valvino.core.UploadResult;
import org.valvino.skript.SkriptHook;

/**
 * Valvino's main class. Failures are logged as warnings, never as errors: the log watch would
 * find an ERROR line and send it again.
 */
public final class ValvinoPlugin extends JavaPlugin {

    /** A status change for scripts. The kind is one of ValvinoSignalEvent.KINDS. */
    public static final class Signal {
        public final String kind;
        public final UploadResult upload;
        public final String reason;

        Signal(String kind, UploadResult upload, String reason) {
            this.kind = kind;
            this.upload = upload;
            this.reason = reason;
        }
    }

    /** A failed send signals at most once in this many milliseconds. */
    private static final long FAILURE_GAP = 30_000L;

    private final List<Consumer<ErrorBlock>> errorListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Signal>> signalListeners = new CopyOnWriteArrayList<>();
    private Connection connection;
    private LogCommand logCommand;
    private SkriptHook skript;
    private LogWatch watch;
    private volatile UploadResult lastUpload;
    private volatile boolean connected;
    private long lastFailure;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        connection = new Connection(getConfig().getString("api"), getConfig().getString("key"));
        ShareCommand share = new ShareCommand(this);
        PluginCommand valvino = getCommand("valvino");
        valvino.setExecutor(share);
        valvino.setTabCompleter(share);
        logCommand = LogCommand.register(this, share);
        // Skript is only soft-depended on, so no Skript class is touched without it.
        if (Bukkit.getPluginManager().getPlugin("Skript") != null) {
            skript = new SkriptHook(this);
            skript.enable();
        }
        watch = new LogWatch(this, new File(logsDir(), "latest.log"));
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.connect();
                    connected = true;
                    getLogger().info("Connected to valvino; webhooks: " + connection.webhookHandles());
                    signal("connected", null, null);
                } catch (IOException e) {
                    signalFailure("Could not connect to valvino: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDisable() {
        LogCommand.unregister(logCommand);
        if (skript != null) skript.disable();
        if (watch != null) watch.stop();
    }

    public void runAsync(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(this, task);
    }

    /** Blocking. The result becomes lastUpload and is signalled as shared. */
    public UploadResult uploadLog(File file) throws IOException {
        try {
            UploadResult result = connection.upload(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            lastUpload = result;
            signal("shared", result, null);
            return result;
        } catch (IOException e) {
            signalFailure("Could not share " + file.getName() + ": " + lost(e).getMessage());
            throw e;
        }
    }

    /** Blocking. Valvino refuses a log that another server shared. */
    public void deleteLog(String id) throws IOException {
        try {
            connection.delete(id);
        } catch (IOException e) {
            throw lost(e);
        }
    }

    public void sendAsync(final EventMessage alert) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.send(alert);
                } catch (IOException e) {
                    signalFailure("Could not send the alert: " + lost(e).getMessage());
                }
            }
        });
    }

    /** Saves an error under Alerts. Null webhooks means all of the server's. */
    public void alertAsync(final ErrorBlock block, final List<String> webhooks) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.saveError(block, webhooks);
                } catch (IOException e) {
                    signalFailure("Could not save the error: " + lost(e).getMessage());
                }
            }
        });
    }

    /** Logs the reason; scripts hear of it at most once every 30 seconds. */
    public void signalFailure(String reason) {
        getLogger().warning(reason);
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (lastFailure != 0 && now - lastFailure < FAILURE_GAP) return;
            lastFailure = now;
        }
        signal("failed", null, reason);
    }

    public File logsDir() {
        return new File("logs");
    }

    public UploadResult lastUpload() {
        return lastUpload;
    }

    public Connection connection() {
        return connection;
    }

    public void addErrorListener(Consumer<ErrorBlock> listener) {
        errorListeners.add(listener);
    }

    public void removeErrorListener(Consumer<ErrorBlock> listener) {
        errorListeners.remove(listener);
    }

    public void addSignalListener(Consumer<Signal> listener) {
        signalListeners.add(listener);
    }

    public void removeSignalListener(Consumer<Signal> listener) {
        signalListeners.remove(listener);
    }

    /** An error the log watch found: saved under Alerts and handed to the listeners. */
    void errorFound(ErrorBlock block) {
        alertAsync(block, null);
        for (Consumer<ErrorBlock> listener : errorListeners) listener.accept(block);
    }

    private void signal(String kind, UploadResult upload, String reason) {
        Signal signal = new Signal(kind, upload, reason);
        for (Consumer<Signal> listener : signalListeners) listener.accept(signal);
    }

    /** A 401 means the key stopped working: the connection has dropped its handles. */
    private IOException lost(IOException e) {
        if (e instanceof Connection.Refused && ((Connection.Refused) e).status == 401 && connected) {
            connected = false;
            signal("disconnected", null, e.getMessage());
        }
        return e;
    }
}
