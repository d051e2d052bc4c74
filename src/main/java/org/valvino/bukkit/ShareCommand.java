/*
 * Handles /log and the log word under /valvino, turning the words that follow into a share or a
 * delete that runs through the plugin's runAsync. Both commands reach the same onCommand. It
 * strips the leading "log" under /valvino, so the rest is parsed the same way for both. Replies go
 * to the sender from the async task once the blocking upload or delete returns. onTabComplete
 * offers the same words, one place deeper under /valvino.
 */
package org.valvino.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.valvino.core.UploadResult;

/** /log [share|delete &lt;id&gt;] and /valvino log [...]. No word means share. */
final class ShareCommand implements CommandExecutor, TabCompleter {

    private final ValvinoPlugin plugin;

    ShareCommand(ValvinoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(final CommandSender sender, Command command, String label, String[] args) {
        // The command's real name decides the form, not the typed label, so a namespaced label
        // such as valvino:log still counts as /log. The label is only echoed back in the usage
        // text.
        boolean log = "log".equals(command.getName());
        String usage = "Usage: /" + label + (log ? "" : " log") + " [share|delete <id>]";
        if (!log) {
            // /valvino takes "log" first, then the same words as /log.
            if (args.length == 0 || !args[0].equalsIgnoreCase("log")) {
                sender.sendMessage(usage);
                return true;
            }
            // Drops the leading "log" so that args[0] is share or delete for both commands. For a
            // bare "/valvino log" the copy is empty and the default share applies.
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        // The word is matched without regard to case. "delete" without an id falls to the usage
        // branch below, so args[1] is only read when it exists.
        String word = args.length == 0 ? "share" : args[0].toLowerCase();
        if (word.equals("share")) {
            plugin.runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads and uploads the whole latest.log and blocks on HTTP, which is why
                        // this runs inside runAsync.
                        UploadResult result = plugin.uploadLog(new File(plugin.logsDir(), "latest.log"));
                        sender.sendMessage("Log shared: " + result.url);
                    } catch (IOException e) {
                        sender.sendMessage("Could not share the log: " + e.getMessage());
                    }
                }
            });
        } else if (word.equals("delete") && args.length > 1) {
            final String id = args[1];
            plugin.runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        plugin.deleteLog(id);
                        sender.sendMessage("Deleted log " + id + ".");
                    } catch (IOException e) {
                        sender.sendMessage("Could not delete " + id + ": " + e.getMessage());
                    }
                }
            });
        } else {
            sender.sendMessage(usage);
        }
        // Always true, so Bukkit never prints its own usage for the command. Wrong input is
        // answered with the usage line built above.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // "log" first under /valvino, then share or delete.
        int at = "log".equals(command.getName()) ? 1 : 2;
        // The value of at is the argument count while the share or delete word is being typed. For
        // example, "/valvino log " gives ["log", ""], length 2, so both words are offered. Under
        // /valvino, length 1 offers "log".
        String[] words = args.length == at ? new String[] {"share", "delete"}
                : args.length == 1 ? new String[] {"log"} : new String[0];
        List<String> out = new ArrayList<>();
        for (String word : words) {
            // Prefix match against the lowercased last word, so "log sh" yields only "share".
            if (word.startsWith(args[args.length - 1].toLowerCase())) out.add(word);
        }
        return out;
    }
}
