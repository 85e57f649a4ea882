// Stand-in for the Bukkit API (stubs/, see the README): a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener
{
}
