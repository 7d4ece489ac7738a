/*
 * The constructor opens the URL from the controls, reads a format header ending in a null byte,
 * and wraps the rest of the response in a DecodeStream. isOk reports whether all of that
 * succeeded. Running the thread hands the stream to the audio device as a channel. halt closes the
 * channel and clears the client's reference to this thread.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;

import sun.audio.AudioDevice;

class PlayThread extends Thread {

    boolean            done = false, ok = false;
    URL                url;
    URLConnection      connection;
    DataOutputStream   out;
    DataInputStream    in;
    DecodeStream       decodein;
    PlayControls       controls;
    SurveyorAudioClient client;
    AudioDevice        dev = AudioDevice.device;

    public PlayThread(SurveyorAudioClient client, PlayControls controls) {

        byte token[] = new byte [32];
        int  i = 0;
        this.controls = controls;
        this.client = client;

        //
        // Open the connection, send an empty request body and then
        // read the response stream.
        //

        try {
            url = new URL(controls.getText());
            connection = url.openConnection();
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setAllowUserInteraction(false);

            out = new DataOutputStream(connection.getOutputStream());
            out.close();
            in = new DataInputStream(connection.getInputStream());
  
            // The thread sleeps for the buffer time before reading, so data can build up in the
            // connection.
            Thread.sleep(client.getBufferTime());

            //
            // Read header data terminated by a null
            //

            while ((token[i++] = in.readByte()) != 0 && i < token.length)
                ;

            // The loop ends after the terminator or after 32 bytes, and i-- drops the last byte
            // counted. So "g721,8000" followed by 0 leaves i = 9. A header that fills the array
            // keeps only its first 31 bytes.
            token[token.length - 1] = 0;
            i--;
            decodein = new DecodeStream(in, new String(token, 0, i), controls, client);
        } catch (Exception e) {
            System.out.println("catch 3");
            controls.setStatus(e.toString());
            System.out.println(e.toString());
            try {
                if (in != null) in.close();
            } catch (Exception e2) {;}
            return;
        }
        // ok is set only once the decoder is built, so audioPlay starts the thread only then.
        ok = true;
    }

    public boolean isOk() {
        return ok;
    }

    public void run() {
        dev.openChannel(decodein);
    }

    public void halt() {
        done = true;
        out = null;
        dev.closeChannel(decodein);
        url = null;
        connection = null;
        in = null;
        // forceStop clears the client's reference, so Play can start a new thread.
        client.forceStop();
    }
          
}
