//
// Stand-in for the old JDK audio device (sun.audio.AudioDevice, gone
// since Java 9); there is no sound hardware here. The 8000 Hz u-law
// bytes it plays go to the file named by the system property audio.out,
// or nowhere when it is not set.
//

package sun.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioDevice {

    public static final AudioDevice device = new AudioDevice();

    List<InputStream> channels = new CopyOnWriteArrayList<InputStream>();
    OutputStream      out;

    public synchronized void open() {
        String name = System.getProperty("audio.out");

        try {
            out = (name == null) ? OutputStream.nullOutputStream() : new FileOutputStream(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    //
    // Plays until close(): a block of 800 bytes (100 ms) from each
    // channel in turn, paced at 8000 bytes a second.
    //

    public void play() {
        byte buf[] = new byte[800];
        long due = System.currentTimeMillis();

        try {
            while (isOpen()) {
                if (channels.isEmpty()) {
                    synchronized (this) {
                        wait(100);
                    }
                    due = System.currentTimeMillis();
                    continue;
                }
                for (InputStream in : channels) {
                    try {
                        int n = in.read(buf, 0, buf.length);

                        if (n < 0)
                            throw new IOException("end of stream");
                        write(buf, n);
                    } catch (IOException e) {
                        closeChannel(in);
                    }
                }
                due += 100;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
        }
    }

    synchronized boolean isOpen() {
        return out != null;
    }

    synchronized void write(byte buf[], int n) throws IOException {
        if (out != null) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    //
    // Ends play(), closes the output and drops every channel.
    //

    public synchronized void close() {
        for (InputStream in : channels)
            closeChannel(in);
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
        }
        out = null;
        notifyAll();
    }

    public synchronized void openChannel(InputStream in) {
        channels.add(in);
        notifyAll();
    }

    //
    // Not synchronized, so a read blocked in play() does not hold it up.
    //

    public void closeChannel(InputStream in) {
        try {
            if (channels.remove(in))
                in.close();
        } catch (IOException e) {
        }
    }
}
