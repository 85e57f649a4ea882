// Stand-in for the Bukkit API (stubs/, see the README): a plugin with its data folder plugins/NAME, its
// config.yml there, and its logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin
{
    /** One object for the plugin's life, made before the plugin's own fields, which may read it. */
    private final FileConfiguration config = new FileConfiguration();
    private File dataFolder;

    /** Called by the stand-in server: reads config.yml from the data folder. */
    public final void init(File dataFolder)
    {
        this.dataFolder = dataFolder;
        reloadConfig();
    }

    public FileConfiguration getConfig()
    {
        return config;
    }

    public void saveConfig()
    {
        try
        {
            config.save(new File(dataFolder, "config.yml"));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig()
    {
        try
        {
            config.load(new File(dataFolder, "config.yml"));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public Logger getLogger()
    {
        return Logger.getLogger(dataFolder.getName());
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        return false;
    }
}
