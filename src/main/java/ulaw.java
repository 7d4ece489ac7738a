//
// The uncompressed "ulaw" stream: each 8-bit code is a u-law sample,
// converted to or from the requested coding. No ADPCM state is used.
//

public class ulaw extends g72x {

    //
    // Returns the u-law code of a u-law, A-law or linear sample, or -1
    // for an unknown input coding.
    //

    public int encoder(int sample, int in_coding) {
        switch (in_coding) {
        case 1:		// u-law
            // Bits above the low 8 are dropped.
            return (sample & 0xFF);
        case 2:		// A-law
            // An A-law code is converted through its linear value.
            return (g711.linear2ulaw(g711.alaw2linear((byte)sample)) & 0xFF);
        case 3:		// linear
            return (g711.linear2ulaw(sample) & 0xFF);
        default:
            return (-1);
        }
    }

    //
    // Returns the u-law code i as u-law, A-law or linear, or -1 for an
    // unknown output coding.
    //

    public int decoder(int i, int out_coding) {
        switch (out_coding) {
        case 1:		// u-law
            return (i & 0xFF);
        case 2:		// A-law
            return (g711.linear2alaw(g711.ulaw2linear((byte)i)) & 0xFF);
        case 3:		// linear
            // Linear output is 16-bit, at most 32124 in magnitude.
            return (g711.ulaw2linear((byte)i));
        default:
            return (-1);
        }
    }

    public int bitsPerSample() {
        return 8;
    }
}
