/*
 * Tests the coders and the G.711 conversions from outside: a two-tone signal goes through a new
 * encoder and decoder for each coder and coding, and its signal-to-noise ratio is measured.
 * Decoded u-law and A-law codes are coded again and must give the same codes. Unknown codings must
 * give -1, and fixed G.711 values and whole-code round trips are checked. Each coder instance
 * keeps its own adaptive state, so each pairing gets new instances.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodecTest {

    // The least signal-to-noise ratio in dB for each coder, a few dB below what it gives.
    static final Object CODERS[][] = {
        {g721.class, 30}, {g723_24.class, 24}, {g723_40.class, 34}, {ulaw.class, 34}
    };

    static g72x coder(Object kind) throws Exception {
        // Makes a new instance through the no-argument constructor, so the paired encoder and
        // decoder start from the same initial state.
        return (g72x)((Class<?>)kind).getDeclaredConstructor().newInstance();
    }

    static int tone(int t) {
        // Adds 440 Hz at amplitude 8000 and 1234 Hz at amplitude 3000, sampled at 8000 Hz, so the
        // sum stays within 11000.
        return (int)(8000 * Math.sin(2 * Math.PI * 440 * t / 8000) + 3000 * Math.sin(2 * Math.PI * 1234 * t / 8000));
    }

    // coding: 1 u-law, 2 A-law, 3 linear
    static int sample(int linear, int coding) {
        return (coding == 1) ? g711.linear2ulaw(linear) & 0xFF : (coding == 2) ? g711.linear2alaw(linear) & 0xFF : linear;
    }

    static int linear(int sample, int coding) {
        return (coding == 1) ? g711.ulaw2linear((byte)sample) : (coding == 2) ? g711.alaw2linear((byte)sample) : sample;
    }

    @Test
    public void aToneComesBackCloseToItselfInEachCoding() throws Exception {
        for (Object c[] : CODERS) {
            for (int coding = 1; coding <= 3; coding++) {
                g72x encoder = coder(c[0]), decoder = coder(c[0]);
                double signal = 0, noise = 0;

                for (int t = 0; t < 4000; t++) {
                    int out = linear(decoder.decoder(encoder.encoder(sample(tone(t), coding), coding), coding), coding);

                    // Leaves out the first 200 samples (25 ms) while the scale factor and
                    // predictor adapt. Noise is measured against the linear tone, not the
                    // law-coded input, so G.711 rounding counts as noise too.
                    if (t >= 200) {
                        signal += Math.pow(tone(t), 2);
                        noise += Math.pow(tone(t) - out, 2);
                    }
                }
                double snr = 10 * Math.log10(signal / noise);
                assertTrue(c[0] + " coding " + coding + ": " + snr + " dB", snr > (Integer)c[1]);
            }
        }
    }

    @Test
    public void reencodingTheDecodedLawGivesTheSameCodes() throws Exception {
        for (Object c[] : CODERS) {
            // Runs only for u-law and A-law. reencoder's state follows encoder's only while each
            // code matches, so the codes are compared at every sample.
            for (int coding = 1; coding <= 2; coding++) {
                g72x encoder = coder(c[0]), decoder = coder(c[0]), reencoder = coder(c[0]);

                for (int t = 0; t < 4000; t++) {
                    int code = encoder.encoder(sample(tone(t), coding), coding);
                    assertEquals(c[0] + " coding " + coding + " at " + t, code,
                        reencoder.encoder(decoder.decoder(code, coding), coding));
                }
            }
        }
    }

    @Test
    public void anUnknownCodingGivesMinusOne() throws Exception {
        for (Object c[] : CODERS) {
            assertEquals(-1, coder(c[0]).encoder(0, 4));
            assertEquals(-1, coder(c[0]).decoder(0, 0));
        }
    }

    @Test
    public void g711KnownCodesAndRoundTrips() {
        // For u-law 0x80: inverting gives 0x7F, which has segment 7 and step 15, so ((15 << 3) +
        // 0x84) << 7 = 32256, and taking off the bias 0x84 leaves 32124. u-law 0xFF and 0x7F both
        // decode to 0.
        assertArrayEquals(new int[] {32124, -32124, 0, 0, 8, -8, 32256, -32256},
            new int[] {g711.ulaw2linear((byte)0x80), g711.ulaw2linear((byte)0x00), g711.ulaw2linear((byte)0xFF),
                       g711.ulaw2linear((byte)0x7F), g711.alaw2linear((byte)0xD5), g711.alaw2linear((byte)0x55),
                       g711.alaw2linear((byte)0xAA), g711.alaw2linear((byte)0x2A)});
        assertArrayEquals(new byte[] {(byte)0xFF, 0x7F, (byte)0x80, 0x00, (byte)0xD5, 0x55, (byte)0xAA, 0x2A},
            new byte[] {g711.linear2ulaw(0), g711.linear2ulaw(-1), g711.linear2ulaw(32767), g711.linear2ulaw(-32768),
                        g711.linear2alaw(0), g711.linear2alaw(-1), g711.linear2alaw(32767), g711.linear2alaw(-32768)});
        for (int code = 0; code < 256; code++) {
            if (code != 0x7F)	// u-law -0 comes back as +0
                assertEquals(code, g711.linear2ulaw(g711.ulaw2linear((byte)code)) & 0xFF);
            assertEquals(code, g711.linear2alaw(g711.alaw2linear((byte)code)) & 0xFF);
        }
    }
}
