package org.valvino.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import org.valvino.core.ErrorBlock;

/**
 * Follows logs/latest.log from where it ended at enable, once a second off the main thread. An
 * ERROR entry and the lines after it that start no new entry (its stack trace) make one block.
 */
final class LogWatch implements Runnable {

    /** How every entry of the server log starts: "[HH:mm:ss] [thread/LEVEL]: ". */
    private static final Pattern ENTRY = Pattern.compile("^\\[\\d\\d:\\d\\d:\\d\\d\\] \\[[^\\]]*/([A-Z]+)\\]: ");

    private final ValvinoPlugin plugin;
    private final File file;
    private final BukkitTask task;
    private long read;

    LogWatch(ValvinoPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        this.read = file.length();
        this.task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, 20L, 20L);
    }

    void stop() {
        task.cancel();
    }

    @Override
    public synchronized void run() {
        long size = file.length();
        // A shorter file is a new latest.log, read from its start.
        if (size < read) read = 0;
        byte[] bytes = new byte[(int) (size - read)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(read);
            in.readFully(bytes);
        } catch (IOException e) {
            return;
        }
        // Only whole lines; one still being written is read next time.
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] != '\n') end--;
        if (end == 0) return;
        read += end;
        String summary = null;
        StringBuilder text = new StringBuilder();
        for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\n")) {
            Matcher entry = ENTRY.matcher(line);
            if (entry.find()) {
                if (summary != null) plugin.errorFound(new ErrorBlock(text.toString(), summary));
                summary = "ERROR".equals(entry.group(1)) ? line : null;
                text.setLength(0);
            }
            if (summary != null) text.append(line).append('\n');
        }
        if (summary != null) plugin.errorFound(new ErrorBlock(text.toString(), summary));
    }
}
