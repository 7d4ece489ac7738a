/*
 * Drives SurveyorAudioClient through its parameters and buttons and checks what reaches the audio
 * device. The server is started once with a one-second 440 Hz u-law tone. The bytes the device
 * should get are worked out once, by reading the g721,8000 answer through DecodeStream. Each test
 * gets its own output file, and every client it starts is destroyed afterwards and its device
 * thread joined. waitFor only polls, so the assertions after it decide the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

//
// The applet's jobs against AudioServer on a free loopback port, with the device
// writing to a temporary file.
//

public class SurveyorAudioClientTest {

    static String server;
    static byte   decoded[];	// what the device should get of g721,8000
    File          out;
    List<SurveyorAudioClient> clients = new ArrayList<SurveyorAudioClient>();

    static int freePort() throws Exception {
        // Binds port 0 so the system picks a free port, then closes it again for the caller to
        // use.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        File file = File.createTempFile("tone", ".ul");
        byte tone[] = new byte[8000];	// one second

        for (int t = 0; t < tone.length; t++)
            tone[t] = g711.linear2ulaw((int)(8000 * Math.sin(2 * Math.PI * 440 * t / 8000)));
        Files.write(file.toPath(), tone);
        int port = freePort();
        AudioServer.main(new String[] {"" + port, file.getPath()});
        server = "http://127.0.0.1:" + port + "/";

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        InputStream in = new URL(server + "g721,8000").openStream();
        // Skips the "g721,8000" header up to its NUL, which AudioServer writes before the codes.
        while (in.read() != 0)
            ;
        DecodeStream stream = new DecodeStream(in, "g721,8000", new PlayControls(null, "", "hidden"), null);
        // Keeps only full 800-byte blocks. Eight thousand 4-bit codes decode to ten such blocks.
        for (byte block[] = new byte[800]; stream.read(block, 0, 800) == 800; )
            expected.write(block);
        decoded = expected.toByteArray();
    }

    @Before
    public void setDevice() throws Exception {
        out = File.createTempFile("device", ".ul");
        // AudioDevice.open reads this property, so each test's playback goes to its own file.
        System.setProperty("audio.out", out.getPath());
    }

    @After
    public void destroy() throws Exception {
        for (SurveyorAudioClient client : clients) {
            client.destroy();
            // Joining keeps one test's device thread from still writing when the next test sets
            // its file.
            client.deviceThread.join();
        }
    }

    SurveyorAudioClient start(String... params) {
        SurveyorAudioClient client = SurveyorAudioClient.withParameters(params);
        clients.add(client);
        client.init();
        return client;
    }

    static void press(SurveyorAudioClient client, String button) {
        client.controls.actionPerformed(new ActionEvent(client, ActionEvent.ACTION_PERFORMED, button));
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms, at most 500 times (about 10 s), and returns without failing either
        // way.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
    }

    @Test
    public void startWithVisibleControlsShowsReady() {
        SurveyorAudioClient client = start("url=" + server + "g721,8000", "controls=visible");

        assertEquals("Ready", client.controls.statusField.getText());
        assertEquals(server + "g721,8000", client.controls.urlField.getText());
    }

    @Test
    public void buffertimeFallsBackTo1000() {
        assertEquals(1000, start("url=x", "controls=visible").getBufferTime());
        // An empty or non-numeric buffertime falls back to 1000, the same as a missing one.
        assertEquals(1000, start("url=x", "controls=visible", "buffertime=").getBufferTime());
        assertEquals(1000, start("url=x", "controls=visible", "buffertime=soon").getBufferTime());
        assertEquals(250, start("url=x", "controls=visible", "buffertime=250").getBufferTime());
    }

    @Test
    public void playHandsTheDecodedStreamToTheDeviceUntilItEnds() throws Exception {
        SurveyorAudioClient client = start("url=" + server + "g721,8000", "controls=visible", "buffertime=0");

        press(client, "Play");
        assertEquals("Playing", client.controls.statusField.getText());
        assertEquals("g721,8000", client.controls.dataField.getText());
        press(client, "Play");	// ignored while playing
        waitFor(() -> client.controls.dataField.getText().equals("closed"));
        assertEquals("closed", client.controls.dataField.getText());
        assertEquals("Stopped", client.controls.statusField.getText());
        // The file must equal decoded byte for byte, so the second Play added no second stream.
        assertArrayEquals(decoded, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void stopHaltsTheStream() throws Exception {
        SurveyorAudioClient client = start("url=" + server + "g721,8000", "controls=visible", "buffertime=0");

        press(client, "Play");
        waitFor(() -> out.length() > 0);
        press(client, "Stop");
        assertEquals("Stopped", client.controls.statusField.getText());
        // The device writes 800 bytes every 100 ms. An unchanged length over 300 ms, after 200 ms
        // to settle, shows nothing is still playing.
        Thread.sleep(200);
        long length = out.length();
        Thread.sleep(300);
        assertEquals(length, out.length());
        assertTrue(length < decoded.length);
    }

    @Test
    public void aFailedPlayCanBeTriedAgain() throws Exception {
        // Uses a port that was just freed and has no server started on it, so opening the stream
        // fails.
        SurveyorAudioClient client = start("url=http://127.0.0.1:" + freePort() + "/g721,8000", "controls=visible", "buffertime=0");

        press(client, "Play");
        assertEquals("Playback initialization failed", client.controls.statusField.getText());
        client.controls.urlField.setText(server + "g721,8000");
        press(client, "Play");
        assertEquals("Playing", client.controls.statusField.getText());
    }

    @Test
    public void mainPlaysHiddenAtOnceFromARelativeUrl() throws Exception {
        // The relative url is resolved against documentbase to the same server path.
        SurveyorAudioClient.main(new String[] {"url=g721,8000", "documentbase=" + server + "page.html",
                                               "controls=hidden", "buffertime=0"});
        for (Frame frame : Frame.getFrames()) {
            // main puts the client in a Frame as its first component. It is kept for destroy(),
            // and the window is disposed.
            clients.add((SurveyorAudioClient)frame.getComponent(0));
            frame.dispose();
        }
        waitFor(() -> out.length() == decoded.length);
        assertArrayEquals(decoded, Files.readAllBytes(out.toPath()));
    }
}
