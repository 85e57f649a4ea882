/*
 * Detects chat spam, scores each sender with Spam Points, warns them and, past a configured limit,
 * punishes them. onPlayerChat does the scoring: it rereads the config on every message, measures
 * the gap since the sender's last message, counts capitals and compares the message with their
 * previous one. It keeps the per-player state in the maps below, which the command handler reads
 * for its report. warnPlayer sends the framed warning that both the chat check and the manual warn
 * command use, and punishments are handed to the scheduler to run on the main thread.
 */
package me.Pritevio.plugin.KnoSpam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener
{
    /**
     * Replaced from the config on each checked message; the value here only lasts until the first
     * one.
     */
    static int punishLevel = 7;
    /**
     * Set on each checked message to a quarter of punishLevel, truncated: the default level 8
     * gives 2.
     */
    static int warnLevel = 1;
    static long timer1 = 0;
    /**
     * Reassigned in onPlayerChat after each reloadConfig so reads see the file as it is now.
     */
    FileConfiguration config = this.getConfig();
    /**
     * The players that have had an automatic warning, each until their own non-spam message.
     */
    static Map<String, Boolean> playerIsWarned = new ConcurrentHashMap<String,Boolean>();
    // I can probably come up with a better way of getting the data I need. Possibly reduce the use of maps, or use them wisely.
	Map<String, Long> lastMessageTime = new ConcurrentHashMap<String,Long>();
	/**
	 * Spam Points per player, keyed by getPlayerListName; concurrent because the async chat thread
	 * writes them while commands read them.
	 */
	Map<String, Integer> warnings = new ConcurrentHashMap<String,Integer>();
	/**
	 * Each player's last chat message, keyed by getPlayerListName, used for the repeat check.
	 */
	Map<String, String> prevMes = new ConcurrentHashMap<String,String>();

	/**
	 * addDefault followed by copyDefaults(true) and saveConfig writes both keys into the config
	 * file when they are missing, so later getInt and getString calls find values.
	 */
	public void onEnable() 
	{
		Bukkit.getPluginManager().registerEvents(this, this);
		
		String path = "kNoSpam.main.punishment";
		config.addDefault(path, "KICK");
		
		path = "kNoSpam.main.punishmentLevel";
		config.addDefault(path, 8);
	
		// The header text is written at the top of the saved config file.
		config.options().header("Welcome to kNoSpam's configuratoin! An explanation of the values will follow:\n\n"
                + "'punishment' will set the punishment dealt to the player spamming. \n"
                + "Allowed punishments are: NONE, KICK, BAN, BANIP, MUTE.\n"
                + "Note: MUTE only works when there is a plugin installed that supports muting players, such as Essentials. \n\n"
                + "'punishmentLevel' Represents the Spam Points a player must reach before getting punished.\n"
                + "A player receives a Spam Point every time spam has been detected.\n"
                + "Side-note: The plugin automatically reloads the config, there's no need to reload the plugin for that.");
		config.options().copyDefaults(true);
		saveConfig();
		
		getLogger().info("kNoSpam has been enabled!");
	}
	
	public void onDisable()
	{
		getLogger().info("kNoSpam has been disabled!");
	}
	
	@SuppressWarnings("deprecation")
	public void warnPlayer(String playername, String sender, String reason) 
	{
		// If no online player matches the name, nothing is sent or logged.
		Player wp = Bukkit.getPlayer(playername);
		if (wp != null) 
		{
			wp.sendMessage(ChatColor.DARK_RED + ">======================>");
			if (!sender.equalsIgnoreCase("console"))
				wp.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.RED + "You have been warned by " + sender + " for " + reason + ".");
			else 
				wp.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.RED + "You have been warned for " + reason + ".");
            wp.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.RED + "Please stop before penalties will follow.");
			wp.sendMessage(ChatColor.DARK_RED + ">======================>");
			getLogger().info(playername + " has been warned by " + sender + " for " + reason + "!");
		}
	}
	
	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		// The permission check comes before the command name check, so a sender without rights
		// gets only the permission message.
		if (!sender.hasPermission("knospam.command") && !sender.isOp())
		{
			sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.RED + "You do not have permission to use this command.");
			return true;
		}

		if (cmd.getName().equalsIgnoreCase("knospam")) 
		{
			if (args.length == 0) 
			{
				sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.GREEN + "kNoSpam 1.3.6v");
				sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.GREEN + "Available commands:");
				sender.sendMessage(ChatColor.GOLD + "/" + ChatColor.YELLOW + "knospam help" + ChatColor.GOLD + " -- " + ChatColor.GREEN + "Shows this.");
				sender.sendMessage(ChatColor.GOLD + "/" + ChatColor.YELLOW + "knospam reload" + ChatColor.GOLD + " -- " + ChatColor.GREEN + "Reloads plugin.");
				sender.sendMessage(ChatColor.GOLD + "/" + ChatColor.YELLOW + "knospam report [player]" + ChatColor.GOLD + " -- " + ChatColor.GREEN + "Shows player's Spam Points.");
				sender.sendMessage(ChatColor.GOLD + "/" + ChatColor.YELLOW + "knospam manuwarn [player] [reason (optional)]" + ChatColor.GOLD + " -- " + ChatColor.GREEN + "Manually warn player for spam, or a custom reason.");
			} 
			else if (args.length == 1)
			{
				if (args[0].equalsIgnoreCase("help"))
				{
					sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.GREEN + "Available commands:");
					sender.sendMessage(ChatColor.GOLD + "/" + ChatColor.YELLOW + "knospam help" + ChatColor.GOLD + " -- " + ChatColor.GREEN + "Shows this.");
					sender.sendMessage(ChatColor.GOLD + "/" + ChatColor.YELLOW + "knospam reload" + ChatColor.GOLD + " -- " + ChatColor.GREEN + "Reloads plugin.");
                    sender.sendMessage(ChatColor.GOLD + "/" + ChatColor.YELLOW + "knospam report [player]" + ChatColor.GOLD + " -- " + ChatColor.GREEN + "Shows player's Spam Points.");
                    sender.sendMessage(ChatColor.GOLD + "/" + ChatColor.YELLOW + "knospam manuwarn [player] [reason (optional)]" + ChatColor.GOLD + " -- " + ChatColor.GREEN + "Manually warn player for spam, or a custom reason.");
				} 
                else if (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl"))
				{
					// Disabling and enabling by the name "kNoSpam" runs onDisable and then
					// onEnable again, which registers the listener anew and rewrites config
					// defaults.
					Bukkit.getServer().getPluginManager().disablePlugin(Bukkit.getServer().getPluginManager().getPlugin("kNoSpam"));
					Bukkit.getServer().getPluginManager().enablePlugin(Bukkit.getServer().getPluginManager().getPlugin("kNoSpam"));
					sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.GREEN + "Successfully reloaded!");
				}
			}
			else
			{
				// Reached only with two or more arguments, so args[1] exists for both report and
				// warn.
				if (args[0].equalsIgnoreCase("report")) 
				{
					int report = 0;
					if (args.length > 1)
					{
						// The lookup uses the name exactly as typed, matched against the
						// getPlayerListName keys the chat check writes.
						if (warnings.containsKey(args[1]))
							report = warnings.get(args[1]);
						sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.GREEN + "That player has " + String.valueOf(report) + " Spam Points.");
					}
				}
				if (args[0].equalsIgnoreCase("warn") || args[0].equalsIgnoreCase("manuwarn")) 
				{
					if (sender.getName().equals(args[1])) 
						sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.RED + "You cannot warn yourself!");
					else 
					{
						// A custom reason is only given when there are words after the player name
						if (args.length > 2)
						{
                            String warning = "";
                            // Joins every word after the player name: reading past the end of args
                            // throws, and the catch trims the leading space and leaves the loop.
                            // For "manuwarn Steve bad words" the reason is "bad words".
                            for (int i = 2; i < 99; i++)
                            {
                            	try 
                            	{
                            		warning += " " + args[i];
                            	}
                            	catch (Exception e) 
                            	{
                                    warning = warning.trim();
                                    break;
                                }
                            }
							try
							{
								warnPlayer(args[1], sender.getName(), warning);
								sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.GREEN + "Player warned with reason \"" + warning + "\".");
                            }
                            catch (Exception e) 
                            {
                                sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.RED + "That player does not exist!");
                                return true;
							}
						}
						else
						{
							sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.GREEN + "Player warned with default reason (Spam).");
							warnPlayer(args[1], sender.getName(), "spam");
						}
					}
				}
			}
			return true;
		}
        sender.sendMessage(ChatColor.GOLD + "[" + ChatColor.YELLOW + "kNoSpam" + ChatColor.GOLD + "] " + ChatColor.RED + "Unknown command or syntax. For help, do /knospam help");
        return true;
	}
	@EventHandler 
	public void onPlayerChat(AsyncPlayerChatEvent e) 
	{
		Player p = e.getPlayer();
		String mes = e.getMessage();
		
		if (!p.hasPermission("knospam.exempt")) 
		{
			reloadConfig();
			config = getConfig();
			punishLevel = config.getInt("kNoSpam.main.punishmentLevel");
			// Example: punishmentLevel 8 gives (int) 2.0 = 2; levels 1 to 3 give 0.
			warnLevel = (int) (punishLevel*0.25);
			// Starts as kick, so a punishment value matching none of the five names still kicks.
			String command = "kick";
			String ps = config.getString("kNoSpam.main.punishment");
			if (ps.equalsIgnoreCase("KICK"))
				command = "kick";
			else if (ps.equalsIgnoreCase("BAN"))
				command = "ban";
			else if (ps.equalsIgnoreCase("BANIP"))
				command = "ban-ip";
			else if (ps.equalsIgnoreCase("MUTE"))
				command = "mute";
			else if (ps.equalsIgnoreCase("NONE"))
				command = "none";
			String playerName = p.getName();
            long lastMessage = 0;
            if (lastMessageTime.containsKey(playerName)) 
                lastMessage = lastMessageTime.get(playerName);
            // The stored time is replaced before the gap is worked out from the earlier value; a
            // first message uses 0, so its gap is huge and gets capped below.
            lastMessageTime.put(playerName, System.currentTimeMillis());
            long currentMessage = System.currentTimeMillis();
            long difference = currentMessage - lastMessage;
            double lengthOfString = mes.length();
            double amountOfCaps = 0.0D;
			for (char c : mes.toCharArray()) 
			{
				if (Character.isUpperCase(c)) 
					amountOfCaps += 1.0;
			}
			// The length cancels out, leaving capitals × 0.03: 4 capitals give 0.12 and pass the
			// 0.1 test. An empty message gives NaN, which fails every comparison and rounds to 0.
			double finalCapsCheck = (amountOfCaps / lengthOfString) * (lengthOfString*0.03);
            int amountOfWarns = 0;
            if (warnings.containsKey(p.getPlayerListName()))
            	amountOfWarns = warnings.get(p.getPlayerListName());
            String pm = "";
            if (prevMes.containsKey(p.getPlayerListName()))
            	pm = prevMes.get(p.getPlayerListName());
            // Capping at 1600 keeps the gap inside int range.
            int gap = (int) Math.min(difference, 1600);
            // Also counts as a repeat when the first three characters match, ignoring case:
            // "hello" after "HELP me" matches on "hel". With no previous message the prefix is
            // empty and only an empty message matches.
            boolean sameMessage = e.getMessage().equalsIgnoreCase(pm) || e.getMessage().substring(0, Math.min(3, e.getMessage().length())).equalsIgnoreCase(pm.substring(0, Math.min(3, pm.length())));
            
            // Spam if there are at least 4 capitals, the gap is under 1500 ms or the message
            // repeats the previous one.
            if (finalCapsCheck > 0.1 || gap < 1500 || e.getMessage().equalsIgnoreCase(pm) || sameMessage)
            {
                String reasons = "Spam";
                // Under 80 ms the total rises by 7: 6 here and 1 below. The warnings entry written
                // here is replaced by the put after the warning check.
                if (gap < 80)
                {
                    warnings.put(p.getPlayerListName(), amountOfWarns + 3);
                    amountOfWarns += 6;
                    reasons += " (very likely with a spam program/bot)";
                }
                else if (gap < 200)
                {
                	// A gap from 80 to 199 ms adds three more points on top of the usual one.
                	amountOfWarns += 3;
                    reasons += " (probably with a spam program/bot)";
                }
                amountOfWarns++;
                // Rounding adds a point only from 17 capitals (17 × 0.03 = 0.51).
                amountOfWarns += Math.round(finalCapsCheck);
                // Example with punishLevel 8, warnLevel 2 and no prior points: a 100 ms gap gives
                // 0 + 3 + 1 = 4 > 2, so the message is blocked.
                if (amountOfWarns > warnLevel || sameMessage)
                {
                    if (finalCapsCheck > 0.1)
                        reasons += " and an overuse of caps";
                    // The automatic warning goes out once until a non-spam message clears the
                    // player's flag.
                    if (!playerIsWarned.containsKey(p.getPlayerListName()) && amountOfWarns > warnLevel)
                    {
                    	warnPlayer(p.getName(), "console", reasons);
                    	playerIsWarned.put(p.getPlayerListName(), true);
                    }
                    // Showing the message to the sender alone while cancelling the event hides it
                    // from everyone else.
                    p.sendMessage("<" + p.getDisplayName() + "> " + e.getMessage());
                	e.setCancelled(true);
                }
                // Stores the new total, so points build over consecutive spam messages.
                warnings.put(p.getPlayerListName(), Math.max(amountOfWarns, 0));
    			// Continuing the example, later 100 ms messages give 8, which is not over 8, then
    			// 12, which is, and the punishment runs.
    			if ((amountOfWarns > 0.1 || sameMessage) && amountOfWarns > punishLevel)
    			{
    				// After a repeat message the points stay, so the next spam message is punished
    				// again; otherwise they reset to 0.
    				if (!sameMessage)
    					warnings.put(p.getPlayerListName(), 0);
    				reasons += ".";
    				// Kicks and commands run on the main thread, not this async chat thread.
    				final String punishment = command, reason = reasons.toLowerCase();
    				Bukkit.getScheduler().runTask(this, () ->
    				{
    				// The value none matches no branch, so nothing is done.
    				if (punishment.equals("kick"))
    				{
    					p.kickPlayer("You have been kicked for " + reason);
    				}
    				else if (punishment.equals("ban"))
    				{
    					p.kickPlayer("You have been banned for " + reason);
                        p.setBanned(true);
    				}
    				else if (punishment.equals("ban-ip"))
    				{
                        Bukkit.banIP(p.getAddress().getHostString());
                        p.kickPlayer("You have been IP banned for " + reason);
    				}
    				else if (punishment.equals("mute"))
    					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), punishment + " " + p.getName() + " " + reason);
    				});
    			}
            }
            else
            {
            	// A clean message lifts the warned flag and removes one point, never going below
            	// 0.
            	playerIsWarned.remove(p.getPlayerListName());
            	int minusWarns = 0;
            	if (warnings.containsKey(p.getPlayerListName()))
            		minusWarns = warnings.get(p.getPlayerListName());
            	warnings.put(p.getPlayerListName(), Math.max(minusWarns - 1, 0));
            }
		}
        // Stored for every message, including from exempt players, so the next comparison is
        // always against the latest message.
        prevMes.put(p.getPlayerListName(), e.getMessage());
	}
}
