package me.Pritevio.plugin.KnoSpam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the stand-in server as the README's start command does, in a folder of its own, so that it
 * loads kNoSpam from plugin.yml; it types console lines and reads what the server prints.
 */
@Timeout(value = 30, threadMode = ThreadMode.SEPARATE_THREAD)
class MainTest
{
    @TempDir
    Path dir;
    Process server;
    Writer console;
    BufferedReader printed;

    /** Starts the server and waits until kNoSpam is enabled. */
    void start() throws IOException
    {
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "org.bukkit.Server")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(server.getOutputStream());
        printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
        for (String line = printed.readLine(); !line.contains("kNoSpam has been enabled!"); line = printed.readLine())
        {
        }
    }

    void type(String... lines) throws IOException
    {
        for (String line : lines)
            console.write(line + "\n");
        console.flush();
    }

    /** Ends the console's input, which stops the server, and returns what it printed after the start. */
    String stop() throws Exception
    {
        console.close();
        String output = printed.lines().collect(Collectors.joining("\n", "", "\n"));
        server.waitFor();
        return output;
    }

    Path config()
    {
        return dir.resolve("plugins/kNoSpam/config.yml");
    }

    @Test
    void enableWritesTheConfigWithItsDefaultsAndDisableLogs() throws Exception
    {
        start();
        assertTrue(stop().contains("kNoSpam has been disabled!"));
        String config = Files.readString(config());
        assertTrue(config.startsWith("# Welcome to kNoSpam's configuratoin!"), config);
        assertTrue(config.contains("kNoSpam:\n  main:\n    punishment: KICK\n    punishmentLevel: 8\n"), config);
    }
}
