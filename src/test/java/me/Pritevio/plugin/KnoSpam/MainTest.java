/*
 * Runs kNoSpam end to end: each test starts org.bukkit.Server as a child JVM on the test class
 * path, in a fresh temporary folder, writes console lines to its standard input and reads
 * everything it prints. A test calls start, then type as often as needed, then stop; run does all
 * three at once. Stop must come last, because only closing the input ends the server. The server's
 * working folder is the temp folder, so config() points at the config.yml that the plugin reads
 * and writes there. Assertions search the collected output for substrings, and count gives how
 * often a pattern appears.
 */
package me.Pritevio.plugin.KnoSpam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * Each test starts the stand-in server, which loads kNoSpam, in a folder of its own, types console lines and
 * reads what the server prints.
 */
@Timeout(value = 30, threadMode = ThreadMode.SEPARATE_THREAD)
class MainTest
{
    /**
     * JUnit makes a new folder for each test, so every test starts with no config.yml unless it
     * calls configure first.
     */
    @TempDir
    Path dir;
    Process server;
    Writer console;
    BufferedReader printed;

    /** Starts the server and waits until kNoSpam is enabled. */
    void start() throws IOException
    {
        // Reusing this JVM's java binary and class path lets the child find the stub server, the
        // plugin and its plugin.yml. Merging standard error into the output also captures
        // java.util.logging lines, which go to standard error.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "org.bukkit.Server")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(server.getOutputStream());
        printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // If the server exits before printing the enable line, readLine gives null, and the loop
        // throws NullPointerException.
        for (String line = printed.readLine(); !line.contains("kNoSpam has been enabled!"); line = printed.readLine())
        {
        }
    }

    void type(String... lines) throws IOException
    {
        for (String line : lines)
            console.write(line + "\n");
        // Without the flush, the lines could sit in the writer's buffer, and the server would
        // never see them.
        console.flush();
    }

    /** Ends the console's input, which stops the server; returns what it printed. */
    String stop() throws Exception
    {
        // Closing standard input ends the server's read loop, which then disables the plugins and
        // prints the disable line. The output is read to its end before waitFor, so a full pipe
        // cannot block the child.
        console.close();
        // The suffix ends every line, including the last, with a newline, so patterns such as
        // "\n<Alice> fine thanks\n" can match a final line too.
        String output = printed.lines().collect(Collectors.joining("\n", "", "\n"));
        server.waitFor();
        return output;
    }

    String run(String... lines) throws Exception
    {
        start();
        type(lines);
        return stop();
    }

    static void assertPrints(String printed, String... texts)
    {
        // Passing the whole output as the failure message shows everything the server printed when
        // a test fails.
        for (String text : texts)
            assertTrue(printed.contains(text), printed);
    }

    static int count(String printed, String text)
    {
        // The text is a regular expression, so "." in "kNoSpam 1.3.6v" matches any character. The
        // limit -1 keeps trailing empty parts, so "xAyA" split on "A" gives 3 parts, and the count
        // is 2.
        return printed.split(text, -1).length - 1;
    }

    Path config()
    {
        return dir.resolve("plugins/kNoSpam/config.yml");
    }

    void configure(String punishment, int punishmentLevel) throws IOException
    {
        Files.createDirectories(config().getParent());
        // The file has no header comment. The first test uses it to check that enabling restores
        // the header and keeps these values.
        Files.writeString(config(), "kNoSpam:\n  main:\n    punishment: " + punishment + "\n    punishmentLevel: " + punishmentLevel + "\n");
    }

    @Test
    void enableWritesTheConfigWithItsDefaultsKeepsItsValuesAndDisableLogs() throws Exception
    {
        assertPrints(run(), "kNoSpam has been disabled!");
        assertPrints(Files.readString(config()), "# Welcome to kNoSpam's configuratoin!", "kNoSpam:\n  main:\n    punishment: KICK\n    punishmentLevel: 8\n");
        configure("BAN", 5);
        run();
        assertPrints(Files.readString(config()), "# Welcome", "punishment: BAN\n    punishmentLevel: 5\n");
    }

    @Test
    void knospamShowsTheVersionAndTheCommandsAndHelpTheCommands() throws Exception
    {
        String printed = run("knospam", "knospam help");
        assertEquals(1, count(printed, "kNoSpam 1.3.6v"));
        assertEquals(2, count(printed, "Available commands:"));
        assertEquals(2, count(printed, "Manually warn player for spam, or a custom reason."));
    }

    @Test
    void reloadKeepsSpamPointsAndEachMessageIsStillCheckedOnce() throws Exception
    {
        String printed = run("Alice: hello", "Alice: what", "knospam reload", "knospam report Alice", "knospam rl", "Alice: xyz", "knospam report Alice");
        assertEquals(2, count(printed, "Successfully reloaded!"));
        assertPrints(printed, "That player has 7 Spam Points.", "Alice was kicked", "That player has 0 Spam Points.");
    }

    @Test
    void reportGivesAPlayersSpamPointsByTheExactName() throws Exception
    {
        assertPrints(run("Alice: hello", "Alice: what", "knospam report Alice", "knospam report alice"), "That player has 7 Spam Points.", "That player has 0 Spam Points.");
    }

    @Test
    void manuwarnWarnsWithTheReasonOrSpamButNotYourself() throws Exception
    {
        assertPrints(run("Alice: hello", "knospam manuwarn Alice being rude", "op Bob", "Bob: /knospam warn Alice", "Bob: /knospam warn Bob"),
                "You have been warned for being rude.", "Alice has been warned by CONSOLE for being rude!", "Player warned with reason \"being rude\".",
                "You have been warned by Bob for spam.", "Player warned with default reason (Spam).", "You cannot warn yourself!");
    }

    @Test
    void onlyAnOperatorMayUseTheCommand() throws Exception
    {
        String printed = run("Alice: /knospam reload", "op Alice", "Alice: /knospam reload");
        assertPrints(printed, "You do not have permission to use this command.");
        // One enable line and one reload line mean that Alice's reload before "op Alice" did
        // nothing.
        assertEquals(1, count(printed, "has been enabled!"));
        assertEquals(1, count(printed, "Successfully reloaded!"));
    }

    @Test
    void fastCapsAndRepeatedMessagesAreSpamButNotAnOperatorsOrOneAfterAGap() throws Exception
    {
        start();
        // Lines typed together reach the server within milliseconds, so each one counts as a fast
        // message. Bob is made an operator before he chats.
        type("Alice: hello", "Carol: good day", "Dave: hi", "Alice: WHAT IS UP", "op Bob", "Bob: SPAM", "Bob: SPAM");
        // A gap of 1.6 seconds means the next lines are not judged as fast.
        Thread.sleep(1600);
        type("Alice: fine thanks", "Carol: good night", "Dave: HOW ARE YOU", "knospam report Carol", "knospam report Dave");
        String printed = stop();
        // "[Name] <Name> text" is text sent only to that player, while "\n<Name> text\n" is a line
        // shown in chat. So the last assertion checks that Alice's caps message was not shown.
        assertPrints(printed, "You have been warned for Spam (very likely with a spam program/bot) and an overuse of caps.", "[Alice] <Alice> WHAT IS UP",
                "<Bob> SPAM\n<Bob> SPAM\n", "\n<Alice> fine thanks\n", "[Carol] <Carol> good night", "\n<Dave> HOW ARE YOU\n");
        assertEquals(2, count(printed, "That player has 1 Spam Points."));
        assertFalse(printed.contains("\n<Alice> WHAT IS UP"), printed);
    }

    @Test
    void theWarningComesPastAQuarterOfThePunishmentLevelOnceUntilACleanMessageWhichTakesAPointOff() throws Exception
    {
        configure("KICK", 40);
        start();
        type("Alice: hello", "Alice: what", "Alice: yes", "Alice: now", "Bob: HELLO THERE", "Bob: what", "Bob: yes");
        // The gap separates Alice's fast messages from her later clean ones, which the test
        // expects to lower her points.
        Thread.sleep(1600);
        type("Alice: fine thanks", "Alice: ok", "knospam report Alice");
        String printed = stop();
        assertPrints(printed, "\n<Alice> what\n", "That player has 27 Spam Points.");
        assertEquals(3, count(printed, "You have been warned for"));
        assertFalse(printed.contains("\n<Alice> yes"), printed);
    }

    @Test
    void aRepeatedMessageKeepsItsPointsAfterPunishment() throws Exception
    {
        assertPrints(run("Alice: hello", "Alice: hello", "Alice: help me", "knospam report Alice"), "Alice was kicked", "That player has 14 Spam Points.");
    }

    /** Alice passes a punishment level of 3 with her fast messages; then she and Bob chat. */
    String punish(String punishment) throws Exception
    {
        // A punishment level of 3 is low enough that Alice's four quick messages pass it.
        configure(punishment, 3);
        return run("Alice: hello", "Alice: what", "Alice: xyz", "Alice: back", "Bob: back");
    }

    @Test
    void eachPunishmentIsDealtPastThePunishmentLevel() throws Exception
    {
        String kick = punish("KICK");
        assertPrints(kick, "Alice was kicked: You have been kicked for spam");
        assertFalse(kick.contains("banned"), kick);
        // After a ban, the server refuses Alice's later "back", while Bob's "back" is still shown.
        assertPrints(punish("BAN"), "Alice was kicked: You have been banned for spam", "[Alice] You are banned from this server.", "<Bob> back");
        assertPrints(punish("BANIP"), "Alice was kicked: You have been IP banned for spam", "[Bob] You are banned from this server.");
        String mute = punish("MUTE");
        // MUTE is dealt by running "mute Alice spam" as a console command. No plugin.yml here
        // declares mute, so the server reports it as unknown.
        assertPrints(mute, "[CONSOLE] Unknown command: mute Alice spam");
        assertFalse(mute.contains("kicked"), mute);
        String none = punish("NONE");
        assertPrints(none, "<Bob> back");
        assertFalse(none.contains("kicked") || none.contains("Unknown command"), none);
    }

    @Test
    void aMessageUnder80MillisecondsIsVeryLikelyABotAndUnder200ProbablyOne() throws Exception
    {
        start();
        type("Alice: hello");
        // A 140 ms pause puts "there" between 80 and 200 ms after "hello". "what" follows at once,
        // under 80 ms.
        Thread.sleep(140);
        type("Alice: there", "Alice: what");
        assertPrints(stop(), "You have been warned for Spam (probably with a spam program/bot).", "Alice was kicked: You have been kicked for spam (very likely");
    }

    @Test
    void anEditOfTheConfigAppliesAtTheNextChatMessage() throws Exception
    {
        start();
        // The config is written after enabling, with no reload, so the ban at level 3 must come
        // from re-reading it at the next chat message.
        configure("BAN", 3);
        type("Alice: hello", "Alice: what");
        assertPrints(stop(), "Alice was kicked: You have been banned for spam");
    }
}
