/*
 * Decodes a compressed audio stream into one byte per 8 kHz output sample. The constructor picks a
 * decoder and a sample rate from a format string such as "g721,8000". The three-argument read
 * pulls just enough packed bytes from the wrapped stream, splits them into codes of the decoder's
 * bit width and decodes each one. Closing marks the controls "closed", clears the client's play
 * thread and closes the wrapped stream.
 */
import java.io.IOException;
import java.io.InputStream;

import sun.audio.AudioDevice;

class DecodeStream extends InputStream {

    AudioDevice dev   = AudioDevice.device;
    g72x        decoder;
    int         sampleRate;
    InputStream in;
    String      format;
    PlayControls controls;
    SurveyorAudioClient client;

    //
    // The decoder is constructed based on decoder name in the
    // header response from the audio server.
    //

    public DecodeStream(InputStream in, String format, 
                        PlayControls controls, SurveyorAudioClient client) throws IOException {
        this.in = in;
        this.format = format;
        this.controls = controls;
        this.client = client;
        this.controls.setData(format);
        System.out.println(format);
        // The prefix picks the decoder; any other format throws, which PlayThread reports in the
        // status field.
        if (this.format.startsWith("ulaw,")) {
            decoder = new ulaw();
        } else if (this.format.startsWith("g723.24,")) {
            decoder = new g723_24();
        } else if (this.format.startsWith("g723.40,")) {
            decoder = new g723_40();
        } else if (this.format.startsWith("g721,")) {
            decoder = new g721();
        } else {
            throw new IOException("No valid decoder found");
        }

        //
        // Sample rate is taken from the suffix of the format name
        //

        if (this.format.endsWith(",4000")) {
            sampleRate = 4000;
        } else if (this.format.endsWith(",8000")) {
            sampleRate = 8000;
        } else {
            throw new IOException("No valid sample rate found");
        }
    }

    public int read() throws IOException {
        throw new IOException("read() not yet implemented");
    }

    public int read(byte b[]) throws IOException {
        throw new IOException("read(byte b[] not yet implemented");
    }

    /**
     * Shared by every instance and only ever grown, so successive reads reuse one array.
     */
    static byte   rawBuf[] = null;

    public int read(byte buf[], int off, int len) throws IOException {
        int numBytes, 
        i = 0, 
        j = 0, 
        ch,
        retries = 128, databits, databuffer;

        // Each input byte holds 8 bits and len output bytes last len/8000 seconds, so the input
        // needed is sampleRate × bits × len / 64000 bytes, and it must be whole. Example: g721 at
        // 8000 with len 1024 needs 8000×4×1024/64000 = 512 bytes.
        if (sampleRate * decoder.bitsPerSample() * len % 64000 != 0)
            throw new IOException("compressed fractional read");

        numBytes = sampleRate * decoder.bitsPerSample() * len / 64000;

        if (rawBuf == null || rawBuf.length < numBytes) {
            rawBuf = new byte[numBytes];
        }

        //
        // Read until numBytes have arrived, giving up after too many empty reads
        //

        for (i=0; i<numBytes; ) {
            // -1 ends the read even after a partial fill, and each zero-length read uses one of
            // 128 retries.
            int bytesRead = in.read(rawBuf, i, numBytes - i);
            if (bytesRead == -1) 
                return -1;
            if (bytesRead == 0) {
                if (--retries == 0) 
                    throw new IOException("Too many retries");
            } else {
                i += bytesRead;
            }
        }

        databits = decoder.bitsPerSample();
        databuffer = 0;
        i = j = 0; 

        //
        // Push bits into buffer and decode each packed code into the output bytes
        //

	while (j < numBytes) {
            // databuffer holds i unused bits, and codes are taken most significant bit first. With
            // 3-bit codes, one byte yields two codes and leaves 2 bits, which join the next byte
            // to make 10.
            databuffer = (databuffer << 8) | (rawBuf[j++] & 0xFF);
	    i += 8;
            while (i >= databits) {
                ch = (databuffer >> (i-databits)) & ((1 << databits) - 1);
                i -= databits;
                // Masking off the consumed bits keeps databuffer below 2^i, so the next shift
                // stays small.
                databuffer &= (1 << i) - 1;
                // 1 selects u-law output
                buf[off++] = (byte)decoder.decoder(ch, 1);

                //
                // Convert 4K samples to 8K
                //

                if (sampleRate == 4000) {
                    // The new sample moves up one slot and its old slot gets the linear average
                    // with the sample before. So A then B at the array start become A, A, (A+B)/2,
                    // B.
                    buf[off] = buf[off - 1];
                    if (off >= 2) {
                        buf[off - 1] = g711.linear2ulaw((g711.ulaw2linear(buf[off - 2]) + 
                            g711.ulaw2linear(buf[off])) / 2);
                    }
                    off++;
                }
            }
	}
        return len;
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }            

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        controls.setData("closed");
        client.forceStop();
        in.close();
    }

    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        in.reset();
    }

    public boolean markSupported() {
        return in.markSupported();
    }
}
