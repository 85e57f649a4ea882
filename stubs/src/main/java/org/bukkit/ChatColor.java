// Stand-in for the Bukkit API (stubs/, see the README): the colours kNoSpam uses, as colour codes.
package org.bukkit;

public enum ChatColor
{
    DARK_RED('4'), GOLD('6'), YELLOW('e'), RED('c'), GREEN('a');

    private final char code;

    ChatColor(char code)
    {
        this.code = code;
    }

    @Override
    public String toString()
    {
        return "\u00a7" + code;
    }
}
