/*
 * Feeds packed codes through DecodeStream and checks the bytes it reads back. Codes of 3, 4, 5 and
 * 8 bits must be unpacked and decoded to u-law, and a 4000 Hz stream must give two output bytes
 * for each input byte. A 7-byte read of 3-bit codes must throw, and an unknown codec or rate is
 * refused when the stream is built.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;

public class DecodeStreamTest {

    static DecodeStream stream(String format, byte packed[]) throws IOException {
        return new DecodeStream(new ByteArrayInputStream(packed), format, new PlayControls(null, "", "hidden"), null);
    }

    // Packs codes of the given width, most significant bit first.
    static byte[] pack(int codes[], int bits) {
        // The length is codes.length * bits / 8, truncated, which is exact for 800 codes of any
        // width used here. Bit n of the stream is bit bits-1-n%bits of code n/bits and is set at
        // bit 7-n%8 of byte n/8, so the 4-bit codes 0xA and 0x3 give the byte 0xA3.
        byte packed[] = new byte[codes.length * bits / 8];

        for (int n = 0; n < codes.length * bits; n++)
            if ((codes[n / bits] >> (bits - 1 - n % bits) & 1) != 0)
                packed[n / 8] |= 0x80 >> (n % 8);
        return packed;
    }

    @Test
    public void codesOfEachWidthAreUnpackedAcrossByteBorders() throws Exception {
        Object formats[][] = {{"ulaw,8000", new ulaw()}, {"g721,8000", new g721()},
                              {"g723.24,8000", new g723_24()}, {"g723.40,8000", new g723_40()}};
        Random random = new Random(1);

        for (Object f[] : formats) {
            g72x decoder = (g72x)f[1];
            int codes[] = new int[800];
            byte expected[] = new byte[800], out[] = new byte[800];

            for (int i = 0; i < codes.length; i++)
                codes[i] = random.nextInt(1 << decoder.bitsPerSample());
            // Takes expected from a separate new decoder, fed the same codes in order, with u-law
            // output (coding 1).
            for (int i = 0; i < codes.length; i++)
                expected[i] = (byte)decoder.decoder(codes[i], 1);
            assertEquals(800, stream((String)f[0], pack(codes, decoder.bitsPerSample())).read(out, 0, 800));
            assertArrayEquals((String)f[0], expected, out);
        }
    }

    @Test
    public void a4000HzStreamIsDoubledByInterpolation() throws Exception {
        byte in[] = {(byte)0x80, (byte)0xFF, 0x00, (byte)0xA0}, out[] = new byte[8];

        stream("ulaw,4000", in).read(out, 0, 8);
        // The inputs decode to 32124, 0, -32124 and 7932 (0xA0 has segment 5 and step 15). Each
        // input follows the midpoint of itself and the sample before it, and the first follows
        // itself: (32124 + 0) / 2 = 16062 and (-32124 + 7932) / 2 = -12096.
        assertArrayEquals(new byte[] {in[0], in[0], g711.linear2ulaw(16062), in[1],
                                      g711.linear2ulaw(-16062), in[2], g711.linear2ulaw((-32124 + 7932) / 2), in[3]}, out);
    }

    @Test
    public void aFractionalReadThrowsAndTheEndGivesMinusOne() throws Exception {
        DecodeStream stream = stream("g723.24,8000", new byte[3]);

        try {
            // Seven 3-bit codes take 21 bits, which ends inside the third byte. The next read
            // still returns all eight codes, so the refused read consumed none.
            stream.read(new byte[7], 0, 7);
            throw new AssertionError("no exception");
        } catch (IOException e) {
            assertEquals("compressed fractional read", e.getMessage());
        }
        assertEquals(8, stream.read(new byte[8], 0, 8));
        assertEquals(-1, stream.read(new byte[8], 0, 8));
    }

    @Test
    public void anUnknownCodecOrRateIsRefused() {
        String cases[][] = {{"pcm,8000", "No valid decoder found"}, {"g721,16000", "No valid sample rate found"}};

        for (String c[] : cases) {
            try {
                stream(c[0], new byte[800]);
                throw new AssertionError(c[0]);
            } catch (IOException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
