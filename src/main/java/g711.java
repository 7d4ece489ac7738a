//
// CCITT G.711 conversions between 16-bit linear PCM and the 8-bit
// u-law and A-law codes. A code holds a sign bit, a 3-bit segment
// (the exponent) and a 4-bit step within the segment.
//

public class g711 {

    //
    // ulaw2linear()
    //
    // u-law codes are stored inverted; the magnitude is biased by 0x84.
    //

    public static int ulaw2linear(byte u_val) {
        // The mask drops the byte's sign extension, and the complement undoes the stored
        // inversion.
        int u = ~u_val & 0xFF;
        // Code 0x80 gives u 0x7F, which is segment 7, step 15: (120 + 132) << 7 = 32256, which is
        // 32124 once the bias is taken off.
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);

        return ((u & 0x80) != 0) ? (0x84 - t) : (t - 0x84);
    }

    //
    // linear2ulaw()
    //
    // Magnitudes above 32635 are clipped so the biased value stays in
    // segment 7.
    //

    public static byte linear2ulaw(int pcm_val) {
        int mask = (pcm_val < 0) ? 0x7F : 0xFF;
        // 32635 + 132 = 32767, so pcm has at most 15 bits and seg stays at 7 or below.
        int pcm = Math.min(Math.abs(pcm_val), 32635) + 0x84;
        int seg = 24 - Integer.numberOfLeadingZeros(pcm);	// 0 to 7

        return (byte)(((seg << 4) | ((pcm >> (seg + 3)) & 0x0F)) ^ mask);
    }

    //
    // alaw2linear()
    //
    // A-law codes have their even bits inverted; each step decodes to
    // the middle of its interval.
    //

    public static int alaw2linear(byte a_val) {
        int a = (a_val ^ 0x55) & 0xFF;
        int seg = (a & 0x70) >> 4;
        int t = ((a & 0x0F) << 4) + 8;

        if (seg > 0)
            t = (t + 0x100) << (seg - 1);
        return ((a & 0x80) != 0) ? t : -t;
    }

    //
    // linear2alaw()
    //
    // A negative sample is coded by its one's complement, so -1 and 0
    // share a magnitude. Segments 0 and 1 have the same step size.
    //

    public static byte linear2alaw(int pcm_val) {
        int mask = (pcm_val < 0) ? 0x55 : 0xD5;
        int pcm = (pcm_val < 0) ? ~pcm_val : pcm_val;
        // Below 256 this is zero or negative, so 0 to 255 all fall in segment 0.
        int seg = Math.max(0, 24 - Integer.numberOfLeadingZeros(pcm));

        // Segments 0 and 1 both shift by 4. 32767 gives segment 7, step 15, and 0x7F ^ 0xD5 =
        // 0xAA.
        return (byte)(((seg << 4) | ((pcm >> (Math.max(seg, 1) + 3)) & 0x0F)) ^ mask);
    }
}
