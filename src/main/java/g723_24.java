/*
 * CCITT G.723 24 kbit/s ADPCM codec.
 */

public class g723_24 extends g72x {
    
    /* Maps G.723_24 code word to reconstructed scale factor normalized log magnitude values. */

    final static short _dqlntab[] = {  -2048, 135, 273, 373, 373, 273, 135, -2048
    }; 

    /* Maps G.723_24 code word to log of scale factor multiplier. */

    final static short _witab[] = {  -128, 960, 4384, 18624, 18624, 4384, 960, -128
    }; 

    /* Maps G.723_24 code words to a set of values whose long and short
       term averages are computed and then compared to give an indication how stationary
       (steady state) the signal is. */

    final static short _fitab[] = {
        0, 0x200, 0x400, 0xE00, 0xE00, 0x400, 0x200, 0
    };

    /**
     * Decision levels for the magnitude of the 3-bit code. Codes 4 to 7 carry sign bit 4.
     */
    final static short qtab_723_24[] = {
        8, 218, 331
    };

    //
    // g723_24_encoder()
    //
    // Encodes a linear PCM, A-law or u-law input sample and returns its 3-bit code.
    // returns -1 if invalid input coding value.
    //

    public int encoder(int sample, int in_coding) {

        int	 sezi, sez, se, sl, sei, d, y, i, dq, sr, dqsez;

        // linearize input sample to 14-bit PCM

        switch (in_coding) {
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
	// Size 3 matches the three decision levels above.
	i = (short)quantize(d, y, qtab_723_24, 3);	// i = ADPCM code

	/*
          * Reconstruct the difference signal using the inverse quantizer
          * i is the ADPCM code
          * y is yl
          */

	dq = (short)reconstruct(i & 4, _dqlntab[i], y);

	// For a negative dq the low 14 bits hold the magnitude.
	sr = (short)((dq < 0) ? (se - (dq & 0x3FFF)) : (se + dq)); // reconstructed sig

	dqsez = (short)(sr + sez - se);		// pole prediction diff.

        // This _witab is already scaled, unlike G.721's, so it is passed unshifted.
        update(3, y, _witab[i], _fitab[i], dq, sr, dqsez);

	return (i);
    }

    //
    // g723_24_decoder()
    //
    // Description:
    //
    // Decodes a 3-bit CCITT G.723_24 ADPCM code and returns
    // the resulting 16-bit linear PCM, A-law or u-law sample value.
    // -1 is returned if the output coding is unknown.
    //

    public int decoder(int i, int out_coding) {
	
	int	 sezi, sei, sez, se, y, sr, dq, sample_dqsez;

        // Masking keeps i inside the 8-entry tables.
        i &= 0x07;	// mask to get proper bits

	sezi = (short)predictor_zero();
	sez = (short)(sezi >> 1);
	sei = (short)(sezi + predictor_pole());
	se = (short)(sei >> 1);			// se = estimated signal

	y = (short)step_size();			// adaptive quant

	dq = (short)reconstruct(i & 4, _dqlntab[i], y); 

	sr = (short)((dq < 0) ? (se - (dq & 0x3FFF)) : (se + dq)); // reconst. signal

	// Must use the same expression as the encoder, so both predictors update identically.
	sample_dqsez = (short)(sr + sez - se);		// pole prediction diff.

	update(3, y, _witab[i], _fitab[i], dq, sr, sample_dqsez);

        switch (out_coding) {
        case 1:		// u-law
            // Sign bit 4 and the 3-entry table match those the encoder quantizes with.
            return (tandem_adjust_ulaw(sr, se, y, i, 4, qtab_723_24));
        case 2:		// A-law
            return (tandem_adjust_alaw(sr, se, y, i, 4, qtab_723_24));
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
        // At 8000 samples per second this gives 24 kbit/s. Codes do not fit a byte evenly, so
        // DecodeStream carries leftover bits across bytes.
        return 3;
    }
}
