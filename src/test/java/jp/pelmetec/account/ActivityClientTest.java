/*
 * Runs Activity.main end to end against a local HTTP server started as a separate JVM. The class
 * setup picks a free port, launches the server, waits for its first output line and sets
 * login.endpoint to that port before any test runs. The first test captures System.out in this JVM
 * and compares the printed lines with rows of ActivityTest.ITEMS. The second test runs main in a
 * fresh JVM with a wrong password and checks the exit status and message. The server process is
 * destroyed after both tests.
 */
package jp.pelmetec.account;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signs in to stubs/PortalStandIn.java, started as a child process on a free local port and
 * serving stubs/activity-summary.html.
 */
public class ActivityClientTest {

    private static Process portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        int port;
        // Binding port 0 makes the OS choose a free port; the try closes the socket so the child
        // process can bind that port.
        try(ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // redirectErrorStream merges the child's stderr into the stream read next, so a startup
        // error is what gets echoed. The blocking readLine keeps the tests from starting before
        // the server has printed its line.
        portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalStandIn.java",
            String.valueOf(port), "me@example.com", "secret", "stubs/activity-summary.html").redirectErrorStream(true).start();
        // It prints one line once it listens.
        System.err.println(new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine());
        // A child JVM does not inherit this property, so the second test passes it on as a -D
        // option.
        System.setProperty("login.endpoint", "http://localhost:" + port + "/signin");
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    @Test
    public void mainPrintsTheItemsThatMatchTheRegex() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Activity.main(new String[] { "me@example.com", "secret", "Compute" });
        } finally {
            // Restoring in finally keeps a failing main from leaving System.out redirected for
            // later tests.
            System.setOut(stdout);
        }
        // Only the first two expected rows contain "Compute", so they alone should be printed, one
        // per line.
        assertEquals(ActivityTest.ITEMS.subList(0, 2), Arrays.asList(out.toString().split(System.lineSeparator())));
    }

    @Test
    public void mainEndsWithStatus1OnAWrongPassword() throws Exception {
        Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Dlogin.endpoint=" + System.getProperty("login.endpoint"), "-cp", System.getProperty("java.class.path"),
            "jp.pelmetec.account.Activity", "me@example.com", "wrong").redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe; trim drops the trailing line separator.
        String output = new String(main.getInputStream().readAllBytes()).trim();
        assertEquals(1, main.waitFor());
        assertEquals("Sign-in or reading the activity page failed", output);
    }

}
