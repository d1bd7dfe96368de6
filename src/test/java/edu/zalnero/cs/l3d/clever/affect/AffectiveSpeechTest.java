/*
 * Tests AffectiveSpeech's command-line entry, OS detection, voice listing, HTTP access and a full
 * spoken session against an album HTTP server that runs as a separate Java process, started once
 * for the whole class. That server serves a temporary folder holding two albums, "first" and
 * "second", each a copy of the demo files, and every test reaches it through the static baseURL.
 * Before each test System.out is replaced by an in-memory buffer, so the output of in-process
 * calls can be checked, and it is put back after the test. The session test runs start.sh twice,
 * first with a yes recording and then with a no recording, and polls the newsletter page for the
 * answers the server recorded.
 */
package edu.zalnero.cs.l3d.clever.affect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AffectiveSpeechTest {

    private static Process server;
    private static String baseURL;

    // The album server stand-in, on a free port, with two albums copied from stubs/albums/demo.
    @BeforeClass
    public static void startServer() throws Exception {
        File albums = Files.createTempDirectory("albums").toFile();
        String[] names = {"first", "second"};
        // The relative path resolves against the working directory, so the tests must run from the
        // project root; start.sh and the stubs paths below depend on this too.
        File[] demo = new File("stubs/albums/demo").listFiles();
        for (int i = 0; i < names.length; i++) {
            File album = new File(albums, names[i]);
            album.mkdir();
            for (int j = 0; j < demo.length; j++) {
                Files.copy(demo[j].toPath(), new File(album, demo[j].getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Binding port 0 lets the OS choose a free port, and the socket is closed at once so the
        // server process can bind that port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // The java launcher runs the server source file directly, with the port and the album
        // folder as arguments, and inheritIO mixes its log into the test output.
        server = new ProcessBuilder(new String[] {"java", "stubs/AlbumServer.java",
                String.valueOf(port), albums.getPath()}).inheritIO().start();
        baseURL = "http://127.0.0.1:" + port + "/albums/index.php";
        // Tries to connect up to 300 times, 100 ms apart, for about 30 seconds in all, and returns
        // quietly in either case.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private PrintStream out;
    private ByteArrayOutputStream buffer;

    // What the program prints is kept for each test.
    @Before
    public void captureOutput() {
        out = System.out;
        buffer = new ByteArrayOutputStream();
        // Autoflush sends each println straight into the buffer, and restoring System.out
        // afterwards matters because the stream is global to the JVM.
        System.setOut(new PrintStream(buffer, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(out);
    }

    @Test
    public void noArgumentsPrintsUsage() throws IOException {
        AffectiveSpeech.main(new String[0]);
        String output = buffer.toString();
        assertTrue(output, output.contains("serverURL not specified"));
        assertTrue(output, output.contains("Usage: start.bat serverURL"));
    }

    @Test
    public void osPlatformFromOsName() {
        String os = System.getProperty("os.name");
        try {
            // The finally block restores the real os.name, so later tests in the same JVM see the
            // true platform.
            System.setProperty("os.name", "Windows 10");
            assertEquals("windows", AffectiveSpeech.osPlatform());
            System.setProperty("os.name", "Mac OS X");
            assertEquals("mac", AffectiveSpeech.osPlatform());
            System.setProperty("os.name", "Linux");
            assertEquals("other", AffectiveSpeech.osPlatform());
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    public void onlyUrlListsAlbums() throws IOException {
        // With only a URL, the printed message must name both album folders created in
        // startServer, each in quotes.
        AffectiveSpeech.main(new String[] {baseURL});
        String output = buffer.toString();
        assertTrue(output, output.contains("You must specify an album."));
        assertTrue(output, output.contains("\"first\""));
        assertTrue(output, output.contains("\"second\""));
    }

    @Test
    public void listAllVoicesFindsKevin16() {
        AffectiveSpeech.listAllVoices("general");
        assertTrue(buffer.toString(), buffer.toString().contains("kevin16"));
    }

    // Runs ./start.sh URL first as a user does, answering with the recording through the sound
    // card stand-in; returns what it printed.
    private static String session(String recording) throws Exception {
        // Output goes to a file rather than a pipe, so the waiting test never has to drain the
        // child's output.
        File log = File.createTempFile("session", ".log");
        ProcessBuilder pb = new ProcessBuilder(new String[] {"./start.sh", baseURL, "first"});
        pb.environment().put("ALSA_CONFIG_PATH", "stubs/asound.conf");
        pb.environment().put("MICROPHONE", recording);
        Process p = pb.redirectErrorStream(true).redirectOutput(log).start();
        // Waits at most 180 seconds, and a timeout fails the test before exitValue is read.
        assertTrue("session timed out", p.waitFor(180, TimeUnit.SECONDS));
        String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The whole session output is the assertion message, so a nonzero exit shows everything
        // the session printed.
        assertEquals(output, 0, p.exitValue());
        return output;
    }

    // The newsletter once the browser's score requests have reached the server.
    private static String newsletter(boolean both) throws Exception {
        String page = "";
        // Polls up to 100 times, 100 ms apart, because the answers may reach the server after
        // start.sh has exited. If the condition never holds, it returns the last page and the
        // caller's assertion fails.
        for (int i = 0; i < 100; i++) {
            page = AffectiveSpeech.httpGet(new URL(baseURL + "?mode=newsletter&directory=first"));
            if (both ? page.contains("image=0") && page.contains("image=1")
                    : !page.contains("<img")) {
                break;
            }
            Thread.sleep(100);
        }
        return page;
    }

    @Test
    public void sessionScoresEachPhotoByTheSpokenAnswer() throws Exception {
        String output = session("stubs/yes.raw");
        assertTrue(output, output.contains("You said: yes"));
        assertTrue(output, output.contains("Photo score up"));
        String page = newsletter(true);
        assertTrue(page, page.contains("image=0") && page.contains("image=1"));

        // The no session overwrites the answers the yes session stored in the same running server,
        // so both images must leave the page, and this half depends on the first half running
        // before it.
        output = session("stubs/no.raw");
        assertTrue(output, output.contains("You said: no"));
        assertTrue(output, output.contains("Photo score down"));
        page = newsletter(false);
        assertTrue(page, !page.contains("<img"));
    }
}
