/*
 * Ties the parts together. init resolves the stream URL and buffer time from parameters, builds
 * the controls and starts the device thread. audioPlay, audioStop and forceStop create and clear a
 * single PlayThread under the applet's lock. With hidden controls, playback starts from init;
 * otherwise the buttons drive it. main runs the same applet in a Frame, with parameters from the
 * command line.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class SurveyorAudioClient extends Applet {

    DeviceThread  deviceThread;
    PlayControls  controls;
    PlayThread    playthread;
    String        paramUrl, paramControls;
    int           bufferTime;
    
    public void init() {

        String documentBase;

        paramUrl = getParameter("url");
        if (!paramUrl.startsWith("http://")) {
            documentBase = String.valueOf(getDocumentBase());
            if (documentBase.indexOf('/', 7) == -1) {
                paramUrl = documentBase + "/" + paramUrl;
            } else {
                paramUrl = documentBase.substring(0, 1+documentBase.indexOf('/', 7)) + paramUrl;
            }
        }
        try {
            // A missing parameter makes compareTo throw on null, and an empty or non-numeric value
            // throws too, so each case falls back to 1000 ms.
            if (getParameter("buffertime").compareTo("") == 0) {
                throw new Exception("Missing buffertime");
            }
            bufferTime = (int)Long.parseLong(getParameter("buffertime"));
        }
        catch (Exception e) {
            bufferTime = 1000;
        }
        paramControls = getParameter("controls");
        add(controls = new PlayControls(this, paramUrl, paramControls));
        deviceThread = new DeviceThread();
        deviceThread.start();

        controls.setStatus("Ready");
        // Hidden controls have no Play button, so playback starts here.
        if (paramControls == null || paramControls.compareTo("hidden") == 0) 
            audioPlay();
    }

    public int getBufferTime() {
        return bufferTime;
    }

    public void destroy() {
        deviceThread.halt();
    }

    public void start() {;}
    public void stop() {;}

    public void processEvent(AWTEvent event) {
        // A Frame's window-closing event has the same id as Event.WINDOW_DESTROY, so closing the
        // window ends the program.
        if(event.getID() == Event.WINDOW_DESTROY) System.exit(0);
    }

    public void paint(Graphics g) {;}

    /**
     * Standalone start in place of a browser: the parameters come as name=value arguments (url,
     * buffertime, controls, and documentbase for the document base), and the applet is shown in a
     * Frame whose window-closing event goes to processEvent.
     */
    public static void main(String args[]) {
        SurveyorAudioClient client = withParameters(args);
        client.init();
        // trim removes the trailing newline of the info string for the title.
        Frame frame = new Frame(client.getAppletInfo().trim());
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                client.processEvent(event);
            }
        });
        frame.add(client);
        frame.pack();
        frame.setVisible(true);
        client.start();
        // If init already started playback because the controls are hidden, this call does
        // nothing, since a play thread exists.
        client.audioPlay();
    }

    /**
     * An applet whose stub, as a browser's would, answers getParameter and getDocumentBase from
     * name=value arguments.
     */
    static SurveyorAudioClient withParameters(String args[]) {
        Properties params = new Properties();
        for (String a : args) {
            // The split is at the first '=' only, so "url=a?b=c" keeps "a?b=c" as the value, and a
            // bare name maps to the empty string.
            String pair[] = a.split("=", 2);
            params.setProperty(pair[0], pair.length > 1 ? pair[1] : "");
        }
        SurveyorAudioClient client = new SurveyorAudioClient();
        client.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() {
                try {
                    return new URL(params.getProperty("documentbase"));
                } catch (MalformedURLException e) {
                    // An unparsable documentbase yields a null document base.
                    return null;
                }
            }
            public URL getCodeBase() { return getDocumentBase(); }
            public String getParameter(String name) { return params.getProperty(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {;}
        });
        return client;
    }

    public String getAppletInfo() {
        return "Surveyor Corporation Java audio streaming client ver 1.2\n";
    }

    public String[][] getParameterInfo() {
        String ainfo[][] = {
            {"buffertime", "int",    "milliseconds to buffer"},
            {"url",        "String", "source URL of audio stream"},
            {"controls",   "visible/hidden", "ui control status"}
        };
        return ainfo;
    }

    public synchronized void audioPlay() {
        // Only one play thread runs at a time. The PlayThread constructor connects and sleeps for
        // the buffer time, so this call blocks until the header is read.
        if (playthread == null) {
            controls.setStatus("Starting playback");
            try {
                playthread = new PlayThread(this, controls);
            } catch (Exception e) {
                controls.setStatus(e.toString());
                System.out.println(e.toString());
                System.out.println("catch 1");
            }
            // On failure the thread is never started and the field is cleared, so Play can be
            // tried again.
            if (playthread == null || !playthread.isOk()) {
                controls.setStatus("Playback initialization failed");
                playthread = null;
            } else {
                controls.setStatus("Playing");
                playthread.start();
            }
        }
    }    

    public synchronized void audioStop() {
        if (playthread != null) {
            // halt calls back into forceStop from this same thread; the monitor is reentrant, so
            // that call does not block.
            playthread.halt();
            playthread = null;
        }
        controls.setStatus("Stopped");
    }

    public synchronized void forceStop() {
        // Clears the reference without halting. It is for callers that have already shut the
        // stream down, such as PlayThread.halt and DecodeStream.close.
        playthread = null;
        controls.setStatus("Stopped");
    }

}
