// Stand-in for the Bukkit API (stubs/, see the README): the server's plugins, by name, and their listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager
{
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, List<Listener>> listeners = new HashMap<>();

    /** Called by the stand-in server for each plugin it loads. */
    public void addPlugin(String name, Plugin plugin)
    {
        plugins.put(name, plugin);
    }

    public Collection<Plugin> getPlugins()
    {
        return plugins.values();
    }

    public Plugin getPlugin(String name)
    {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin)
    {
        listeners.computeIfAbsent(plugin, key -> new ArrayList<>()).add(listener);
    }

    public void enablePlugin(Plugin plugin)
    {
        plugin.onEnable();
    }

    /** A disabled plugin's listeners are dropped; enabling it again registers them again. */
    public void disablePlugin(Plugin plugin)
    {
        listeners.remove(plugin);
        plugin.onDisable();
    }

    /** Hands the event to each @EventHandler method that takes it. */
    public void callEvent(Object event) throws ReflectiveOperationException
    {
        for (List<Listener> registered : listeners.values())
            for (Listener listener : registered)
                for (Method method : listener.getClass().getMethods())
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event))
                        method.invoke(listener, event);
    }
}
