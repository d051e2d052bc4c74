// Stand-in for a Bukkit server, the host that loads the plugins: run it in a server folder.
package standin;

import ch.njol.skript.lang.SkriptParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private static final Logger LOG = Logger.getLogger("");
    private static final CommandSender CONSOLE = LOG::info;

    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return (PluginCommand) commandMap.knownCommands.get(name);
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("Server thread");
        logTo(new File("logs", "latest.log"));
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        List<JavaPlugin> plugins = new ArrayList<>();
        // Skript comes first: plugins that soft-depend on it find it enabled.
        if (new File("plugins", "Skript").isDirectory()) plugins.add(load("ch.njol.skript.Skript", "Skript"));
        // Plugins come from every plugin.yml on the classpath, in the order the class loader finds
        // them, while Bukkit loads jar files from the plugins folder and orders them by their
        // depend, softdepend and loadbefore lists.
        for (URL url : Collections.list(StandInServer.class.getClassLoader().getResources("plugin.yml"))) {
            Map<String, Object> yml;
            try (InputStream in = url.openStream()) {
                yml = new Yaml().load(in);
            }
            JavaPlugin plugin = load((String) yml.get("main"), (String) yml.get("name"));
            Map<String, Object> commands = (Map<String, Object>) yml.get("commands");
            if (commands != null) for (String name : commands.keySet()) {
                // Only each command's name is registered here: Bukkit also registers the aliases
                // that a plugin.yml lists for a command.
                server.commandMap.register(plugin.getName().toLowerCase(), new PluginCommand(name, plugin));
            }
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) server.pluginManager.plugins.put(plugin.getName(), plugin);
        for (JavaPlugin plugin : plugins) toggle(plugin, true);
        LOG.info("Done! Type \"stop\" to stop.");

        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        new Thread(() -> new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                .lines().forEach(console::add), "Console").start();
        // 20 ticks a second: the scheduler's due tasks, then the console's lines.
        boolean running = true;
        while (running) {
            long start = System.nanoTime();
            server.scheduler.tick();
            for (String line; running && (line = console.poll()) != null; ) {
                if (line.trim().equals("stop")) running = false; else server.run(line);
            }
            long wait = 50 - (System.nanoTime() - start) / 1_000_000;
            if (wait > 0) Thread.sleep(wait);
        }
        for (int i = plugins.size() - 1; i >= 0; i--) toggle(plugins.get(i), false);
        LOG.info("Stopped; commands left: " + server.commandMap.knownCommands.keySet());
        System.exit(0);
    }

    private static JavaPlugin load(String main, String name) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        plugin.init(name);
        return plugin;
    }

    private static void toggle(JavaPlugin plugin, boolean on) {
        try {
            plugin.setEnabled(on);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error while " + (on ? "enabling " : "disabling ") + plugin.getName(), e);
        }
    }

    /** A command, its completions when the line ends in a Tab, or a Skript effect after '!'. */
    private void run(String line) {
        if (line.isBlank()) return;
        try {
            if (line.startsWith("!") && pluginManager.getPlugin("Skript") != null) {
                SkriptParser.run(line.substring(1));
                return;
            }
            boolean tab = line.endsWith("\t");
            String[] words = line.replaceFirst("^/", "").replaceFirst("\t$", "").split(" ", tab ? -1 : 0);
            Command command = commandMap.knownCommands.get(words[0].toLowerCase());
            String[] rest = Arrays.copyOfRange(words, 1, words.length);
            // Bukkit answers an unknown command with a hint to type /help instead.
            if (command == null) LOG.info("Unknown command. Type \"stop\" to stop.");
            else if (tab) LOG.info(String.join(", ", command.tabComplete(CONSOLE, words[0], rest)));
            else command.execute(CONSOLE, words[0], rest);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", e);
        }
    }

    /** To the console and the log file as "[HH:mm:ss] [thread/LEVEL]: [plugin] message". */
    private static void logTo(File file) throws IOException {
        file.getParentFile().mkdirs();
        // The previous log is deleted here, while a Bukkit server keeps earlier latest.log files
        // as compressed archives in the logs folder.
        Files.deleteIfExists(file.toPath());
        OutputStream out = new FileOutputStream(file, true);
        for (Handler handler : LOG.getHandlers()) LOG.removeHandler(handler);
        LOG.addHandler(new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                Level level = record.getLevel();
                StringBuilder b = new StringBuilder(String.format("[%tT] [%s/%s]: ", record.getMillis(),
                        Thread.currentThread().getName(),
                        level == Level.SEVERE ? "ERROR" : level == Level.WARNING ? "WARN" : "INFO"));
                String name = record.getLoggerName();
                if (name != null && !name.isEmpty()) b.append('[').append(name).append("] ");
                b.append(record.getMessage()).append('\n');
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    b.append(trace);
                }
                byte[] bytes = b.toString().getBytes(StandardCharsets.UTF_8);
                try {
                    System.out.write(bytes);
                    System.out.flush();
                    out.write(bytes);
                    out.flush();
                } catch (IOException ignored) {
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
