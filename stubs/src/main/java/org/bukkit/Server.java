// Stand-in for a Bukkit server (stubs/, see the README), and its start: main loads each plugin whose plugin.yml
// is on the class path, with its data folder at plugins/NAME, enables it, reads console lines until end of
// input, then disables the plugins. "NAME: text" is player NAME's chat (an event on a thread of its own), or
// command when it starts with "/"; "op NAME" makes NAME an operator; any other line is a console command.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server
{
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    /** Every player that has joined, online or not. */
    final Map<String, Player> players = new HashMap<>();
    final Set<String> bannedAddresses = new HashSet<>();
    final CommandSender console = new CommandSender("CONSOLE");
    private final List<Runnable> tasks = new ArrayList<>();

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    /** Bukkit.getScheduler()'s: runs the task on the main thread. */
    public void runTask(Plugin plugin, Runnable task)
    {
        tasks.add(task);
    }

    public static void main(String[] args) throws Exception
    {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = Bukkit.server = new Server();
        server.console.op = true;
        for (URL url : Collections.list(Server.class.getClassLoader().getResources("plugin.yml")))
        {
            Map<String, Object> description = new Yaml().load(url.openStream());
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(new File("plugins", name));
            for (Object command : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet())
                server.commands.put(command.toString(), plugin);
            server.pluginManager.addPlugin(name, plugin);
            server.pluginManager.enablePlugin(plugin);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            int colon = line.indexOf(": ");
            if (line.startsWith("op "))
                server.players.computeIfAbsent(line.substring(3), Player::new).op = true;
            else if (colon < 1 || line.lastIndexOf(' ', colon) >= 0)
                server.dispatchCommand(server.console, line);
            else
                server.chat(server.players.computeIfAbsent(line.substring(0, colon), Player::new), line.substring(colon + 2));
        }
        for (Plugin plugin : server.pluginManager.getPlugins())
            server.pluginManager.disablePlugin(plugin);
    }

    private void chat(Player player, String text) throws Exception
    {
        if (!player.online && (player.banned || bannedAddresses.contains(player.getAddress().getHostString())))
        {
            System.out.println("[" + player.getName() + "] You are banned from this server.");
            return;
        }
        player.online = true;
        if (text.startsWith("/"))
            dispatchCommand(player, text.substring(1));
        else
        {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
            FutureTask<Object> handled = new FutureTask<>(() ->
            {
                pluginManager.callEvent(event);
                return null;
            });
            new Thread(handled, "Async Chat Thread").start();
            handled.get();
            if (!event.isCancelled())
                System.out.println("<" + player.getDisplayName() + "> " + text);
            tasks.forEach(Runnable::run);
            tasks.clear();
        }
    }

    /** Runs a command that a plugin.yml declares, and reports any other as unknown. */
    boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        String[] words = commandLine.split(" +");
        JavaPlugin plugin = commands.get(words[0]);
        if (plugin == null)
        {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
