// Stand-in for the Bukkit API (stubs/, see the README): the console or a player; what it is sent is printed.
package org.bukkit.command;

public class CommandSender
{
    private final String name;
    /** Set by the stand-in server: for the console, and by the console line "op NAME". */
    public boolean op;

    public CommandSender(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean isOp()
    {
        return op;
    }

    /** No plugin.yml here declares a permission, so, as on a server, only operators hold one. */
    public boolean hasPermission(String permission)
    {
        return op;
    }

    public void sendMessage(String message)
    {
        System.out.println("[" + name + "] " + message);
    }
}
