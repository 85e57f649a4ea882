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

    void configure(String punishment, int punishmentLevel) throws IOException
    {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), "kNoSpam:\n  main:\n    punishment: " + punishment + "\n    punishmentLevel: " + punishmentLevel + "\n");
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

    /** Alice passes the punishment level of 8 with her third message, sent fast; then she and Bob chat. */
    String punish(String punishment) throws Exception
    {
        configure(punishment, 8);
        start();
        type("Alice: hello", "Alice: what", "Alice: xyz", "Alice: back", "Bob: back");
        return stop();
    }

    @Test
    void eachPunishmentIsDealtPastThePunishmentLevel() throws Exception
    {
        String kick = punish("KICK");
        assertTrue(kick.contains("Alice was kicked: You have been kicked for spam (very likely with a spam program/bot).") && !kick.contains("banned from"), kick);
        String ban = punish("BAN");
        assertTrue(ban.contains("Alice was kicked: You have been banned for spam") && ban.contains("[Alice] You are banned from this server.") && ban.contains("<Bob> back"), ban);
        String banIp = punish("BANIP");
        assertTrue(banIp.contains("Alice was kicked: You have been IP banned for spam") && banIp.contains("[Bob] You are banned from this server."), banIp);
        String mute = punish("MUTE");
        assertTrue(mute.contains("[CONSOLE] Unknown command: mute Alice spam (very likely with a spam program/bot).") && !mute.contains("kicked"), mute);
        String none = punish("NONE");
        assertTrue(!none.contains("kicked") && !none.contains("Unknown command") && none.contains("<Bob> back"), none);
    }

    @Test
    void aMessageUnder80MillisecondsIsVeryLikelyABotAndUnder200ProbablyOne() throws Exception
    {
        start();
        type("Alice: hello");
        Thread.sleep(140);
        type("Alice: there", "Alice: what");
        String printed = stop();
        assertTrue(printed.contains("You have been warned for Spam (probably with a spam program/bot)."), printed);
        assertTrue(printed.contains("Alice was kicked: You have been kicked for spam (very likely with a spam program/bot)."), printed);
    }
}
