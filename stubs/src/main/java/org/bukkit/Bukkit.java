// Stand-in for the Bukkit API (stubs/, see the README): the static calls that kNoSpam makes, on the one server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit
{
    static Server server;

    public static Server getServer()
    {
        return server;
    }

    public static PluginManager getPluginManager()
    {
        return server.getPluginManager();
    }

    /** The online player of that name, or null. */
    public static Player getPlayer(String name)
    {
        Player player = server.players.get(name);
        return player != null && player.online ? player : null;
    }

    public static Server getScheduler()
    {
        return server;
    }

    public static void banIP(String address)
    {
        server.bannedAddresses.add(address);
    }

    public static CommandSender getConsoleSender()
    {
        return server.console;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        return server.dispatchCommand(sender, commandLine);
    }
}
