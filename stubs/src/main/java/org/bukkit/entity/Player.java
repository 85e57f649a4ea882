// Stand-in for the Bukkit API (stubs/, see the README): a player on the stand-in server.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender
{
    /** Kept by the stand-in server: a player joins with a chat line, and a banned one is refused. */
    public boolean online, banned;

    public Player(String name)
    {
        super(name);
    }

    public String getPlayerListName()
    {
        return getName();
    }

    public String getDisplayName()
    {
        return getName();
    }

    public void kickPlayer(String message)
    {
        if (Thread.currentThread().getName().equals("Async Chat Thread"))
            throw new IllegalStateException("Kicked off the main thread");
        online = false;
        System.out.println(getName() + " was kicked: " + message);
    }

    public void setBanned(boolean banned)
    {
        this.banned = banned;
    }

    /** Every player types at this machine's console. */
    public InetSocketAddress getAddress()
    {
        return new InetSocketAddress("127.0.0.1", 25565);
    }
}
