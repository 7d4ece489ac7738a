/*
 * Description:
 *
 * These routines implement the CCITT G.723_40 (40Kbps) ADPCM algorithm
 *
 * g723_40_encoder(), g723_40_decoder()
 */

public class g723_40 extends g72x {
    
    /* 
     * Maps G.723_40 code word to reconstructed scale factor
     * normalized log magnitude values.
     */

    final static short _dqlntab[] = {
        -2048,	-66,	28,	104,	169,	224,	274,	318,
        358,	395,	429,	459,	488,	514,	539,	566,
        566,	539,	514,	488,	459,	429,	395,	358,
        318,	274,	224,	169,	104,	28,	-66,	-2048
    };
    
    /* 
     * Maps G.723_40 code word to log of scale factor multiplier.
     */

    final static short _witab[] = {
        448,	448,	768,	1248,	1280,	1312,	1856,	3200,
        4512,	5728,	7008,	8960,	11456,	14080,	16928,	22272,
        22272,	16928,	14080,	11456,	8960,	7008,	5728,	4512,
        3200,	1856,	1312,	1280,	1248,	768,	448,	448
    };

    /*  
     * Maps G.723_40 code words to a set of values whose long and short
     * term averages are computed and then compared to give an indication
     * how stationary (steady state) the signal is.
     */

    final static short _fitab[] = {
        0,	0,	0,	0,	0,	0x200,	0x200,	0x200,
        0x200,	0x200,	0x400,	0x600,	0x800,	0xA00,	0xC00,	0xC00,
        0xC00,	0xC00,	0xA00,	0x800,	0x600,	0x400,	0x200,	0x200,
        0x200,	0x200,	0x200,	0,	0,	0,	0,	0
    };

    /**
     * Fifteen decision levels for the 16 magnitudes of the 5-bit code, with 0x10 as the sign bit.
     */
    final static short qtab_723_40[] = {
        -122, -16, 68, 139, 198, 250, 298, 339,
        378, 413, 445, 475, 502, 528, 553
    };

    /*
     * g723_40_encoder()
     *
     * Encodes a linear input sample and returns its 5-bit code.
     * Returns -1 if the input coding value is invalid.
     */

    public int encoder(int sample, int in_coding) {

        int	 sezi, sez, se, sl, sei, d, y, i, dq, sr, dqsez;

        switch (in_coding) {	// linearize input sample to 14-bit PCM
        case 1:		// u-law
            sl = g711.ulaw2linear((byte)sample) >> 2;
            break;
        case 2:		// A-law
            sl = g711.alaw2linear((byte)sample) >> 2;
            break;
        case 3:		// linear
            sl = sample >> 2;	// 14-bit dynamic range
            break;
        default:
            return (-1);
        }

	sezi = (short)predictor_zero();
	sez = (short)(sezi >> 1);
	sei = (short)(sezi + predictor_pole());
	se = (short)(sei >> 1);                 // se = estimated signal

	d = (short)(sl - se);			// d = estimation difference

	/* quantize difference signal */

	y = (short)step_size();			// yl = quantizer parameter 
	// Size 15 matches the table length.
	i = (short)quantize(d, y, qtab_723_40, 15);	

	/*
	 * Reconstruct the difference signal using the inverse quantizer
	 * i is the ADPCM code
	 * y is the yl
	 * _dqlntab[i] is dq in log domain
	 */

	dq = (short)reconstruct(i & 0x10, _dqlntab[i], y);
	// Here the magnitude of a negative dq is taken from the low 15 bits, not 14 as in the other
	// codecs.
	sr = (short)((dq < 0) ? (se - (dq & 0x7FFF)) : (se + dq)); // reconstructed sig
	dqsez = (short)(sr + sez - se);		// pole prediction diff.
	// The update order matches the decoder's, which keeps the two predictor states equal.
	update(5, y, _witab[i], _fitab[i], dq, sr, dqsez);
	return (i);
    }

    //
    // Description:
    // Decodes a 5-bit CCITT G.723_40 ADPCM code and returns
    // the resulting 16-bit linear PCM, A-law or u-law sample value.
    // Returns -1 if the output coding is unknown.
    //

    public int decoder(int i, int out_coding) {

	int	 sez, se, y, sr, dq, sample_dqsez, sezi, sei;

        // Masking keeps i inside the 32-entry tables. Codes 16 to 31 mirror 0 to 15 with the sign
        // bit set.
        i &= 0x1f;	// mask to get proper bits

        sezi = (short)predictor_zero();
	sez = (short)(sezi >> 1);
	sei = (short)(sezi + predictor_pole());
	se = (short)(sei >> 1);			// se = estimated signal
        y = (short)step_size();			// adaptive quantizer

        dq = (short)reconstruct(i & 0x10, _dqlntab[i], y); // estimation diff.
        // Must use the encoder's 15-bit mask, so decoded samples follow the encoder's
        // reconstruction.
        sr = (short)((dq < 0) ? (se - (dq & 0x7FFF)) : (se + dq)); // reconst. signal

        sample_dqsez = (short)(sr + sez - se);		// pole prediction diff.
        update(5, y, _witab[i], _fitab[i], dq, sr, sample_dqsez);

        switch (out_coding) {
        case 1:		// u-law
            // Sign bit 0x10 and this table match the encoder's quantizer.
            return (tandem_adjust_ulaw(sr, se, y, i, 0x10, qtab_723_40));
        case 2:		// A-law
            return (tandem_adjust_alaw(sr, se, y, i, 0x10, qtab_723_40));
        case 3:		// linear
            return (sr << 2);	// sr was 14-bit dynamic range
        default:
            return (-1);
        }
    }

    //
    // Returns bit count per output waveform token
    //

    public int bitsPerSample() {
        // At 8000 samples per second this is 40 kbit/s, and eight codes fill exactly five bytes.
        return 5;
    }
}
