// Stand-in for the Bukkit API; listeners are kept by the stand-in PluginManager.
package org.bukkit.event;

public final class HandlerList {
}
