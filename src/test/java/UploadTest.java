/*
 * Drives the game's score upload end to end against a local score server that runs as a child
 * process. startServer launches that server on a free port, and a daemon thread copies its merged
 * output into serverOutput, which the tests read to see what arrived. Each test points the
 * standard HTTP proxy properties at the server, or at an unbound port, before starting the phone.
 * It then ends a game, opens the upload form and checks the resulting alert and the return to the
 * game-over menu. close shuts the phone after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Score upload from the game-over menu, against the stand-in score server of stubs/. */
public class UploadTest {
    private static Process server;
    private static int serverPort;
    /**
     * The reader thread appends to this list while test threads read its size, so it must be safe
     * to use from both.
     */
    private static final List<String> serverOutput = new CopyOnWriteArrayList<String>();
    private Phone phone;

    @BeforeClass
    public static void startServer() throws Exception {
        serverPort = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Running java on a .java source file runs it directly. Merging stderr into stdout means a
        // startup error also adds a line, which still ends the wait below.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(serverPort))
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        serverOutput.add(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        // As a daemon, a reader blocked in readLine cannot keep the JVM alive after the tests
        // finish.
        reader.setDaemon(true);
        reader.start();
        // The server prints one line once it is listening, so any line at all means it is ready.
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return !serverOutput.isEmpty();
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        // Ending the process closes its output, which ends the reader's loop with null.
        server.destroy();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port. Closing the socket leaves that port unbound, so
        // the server can take it or, with no server, connections are refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static void proxyTo(int port) {
        // The server matches only the path, so any URL the game requests arrives there through
        // this proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Ends a game and chooses Upload; a key pressed on the form must leave it working. */
    private Form upload() throws Exception {
        phone.playToGameOver();
        phone.press(Phone.RIGHT);
        assertEquals("Upload", phone.label());
        phone.press(Phone.FIRE);
        Form form = shown(Form.class);
        assertEquals("Upload Score", form.getTitle());
        Phone.display().keyPressed('2');
        Phone.display().keyReleased('2');
        return form;
    }

    /** Waits until the display shows a screen of the given type, and returns it. */
    private <T> T shown(final Class<T> type) throws Exception {
        return Phone.await(new Callable<T>() {
            public T call() {
                // Gives null while a screen of another type is current.
                return type.isInstance(phone.current()) ? type.cast(phone.current()) : null;
            }
        });
    }

    private void awaitGameOverMenu() throws Exception {
        Phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.current() == phone.screen && phone.state() == GameScreen.STATE_GAME_OVER && phone.cooldown() == 0;
            }
        });
    }

    @Test
    public void sendShowsTheAnswerAndTheNextSessionOffersTheHandle() throws Exception {
        proxyTo(serverPort);
        phone = Phone.start();
        Form form = upload();
        ((TextField) form.get(0)).setString("ace");
        ((TextField) form.get(1)).setString("secret");
        phone.command("sendCommand");
        Alert answer = shown(Alert.class);
        assertEquals("Submission Result", answer.getTitle());
        // The test expects "ACE" although "ace" was typed, and the server echoes the decoded
        // handle as received, so the handle must reach it in upper case.
        assertEquals("Thank you ACE, your score of " + phone.screen.score + " was received.", answer.getString());
        phone.command("dismissCommand");
        awaitGameOverMenu();

        // From Upload, two steps right lead to Exit.
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("Exit", phone.label());
        phone.press(Phone.FIRE);
        assertTrue(phone.destroyed());
        phone = Phone.restart();
        // After a restart, the upload form's first field must hold the handle sent in the previous
        // session.
        assertEquals("ace", ((TextField) upload().get(0)).getString());
    }

    @Test
    public void cancelReturnsToTheGameOverMenuWithNothingSent() throws Exception {
        proxyTo(serverPort);
        phone = Phone.start();
        int before = serverOutput.size();
        upload();
        phone.command("cancelUploadCommand");
        awaitGameOverMenu();
        phone.press(Phone.RIGHT);
        assertEquals("MainMenu", phone.label());
        // The pause gives a late request time to print a line. An unchanged count then shows
        // nothing reached the server.
        Thread.sleep(500);
        assertEquals(before, serverOutput.size());
    }

    @Test
    public void sendWithNoServerSaysSorry() throws Exception {
        // Nothing listens on a freshly freed port, so the send fails and the game must show its
        // "Sorry" alert.
        proxyTo(freePort());
        phone = Phone.start();
        upload();
        phone.command("sendCommand");
        Alert sorry = shown(Alert.class);
        assertEquals("Sorry", sorry.getTitle());
        phone.command("dismissCommand");
        awaitGameOverMenu();
    }
}
