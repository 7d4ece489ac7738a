/*
 * Implementation of the CCITT G.721 ADPCM coding algorithm
 * using integer arithmetic.
 */

public class g721 extends g72x {

    /**
     * Decision levels for the magnitude half of the 4-bit code, passed with size 7.
     */
    final static short   qtab_721[] = {
        -124, 80, 178, 246, 300, 349, 400
    };

    /*
    //
    // Maps G.721 code word to reconstructed scale factor normalized log
    // magnitude values.
    //
    */

    final static short   _dqlntab[] = {
        -2048,	4,	135,	213,	273,	323,	373,	425,
        425,	373,	323,	273,	213,	135,	4,	-2048
    };

    /* Maps G.721 code word to log of scale factor multiplier. */

    final static short   _witab[] = {
        -12,	18,	41,	64,	112,	198,	355,	1122,
        1122,	355,	198,	112,	64,	41,	18,	-12
    };

    /*
    //
    // Maps G.721 code words to a set of values whose long and short
    // term averages are computed and then compared to give an indication
    // how stationary (steady state) the signal is.
    //
    */

    final static short   _fitab[] = {
	0,	0,	0,	0x200,	0x200,	0x200,	0x600,	0xE00,
	0xE00,	0x600,	0x200,	0x200,	0x200,	0,	0,	0
    };

    //
    // g721_encoder()
    //
    // Encodes the input value of linear PCM, A-law or u-law data and
    // returns the resulting code.  -1 is returned for unknown input mode.
    //

    public int encoder(int sample, int in_coding) {
        // Encoder and decoder run the same predict, reconstruct and update steps, so their
        // predictor states stay equal code by code. Change both together.
        int	 sezi, sez, se, sl, sei, d, y, i, dq, sr, dqsez;

        /* Linearize input sample to 14-bit PCM. */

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
	sei = sezi + predictor_pole();
	se = (short)(sei >> 1);                 // se = estimated signal

	d = (short)(sl - se);			// d = estimation difference

	/* Quantize difference signal. */

	y = (short)step_size();			// yl = quantizer parameter 
	i = (short)quantize(d, y, qtab_721, 7);	// quantizer

	/* Reconstruct the difference signal using the inverse quantizer. */

	dq = (short)reconstruct(i & 8, _dqlntab[i], y);
	// For a negative dq the low 14 bits hold the magnitude, which is subtracted from the estimate.
	sr = (short)((dq < 0) ? (se - (dq & 0x3FFF)) : (se + dq)); // reconstructed sig
	dqsez = (short)(sr + sez - se);
	// This table is stored unscaled and shifted left 5 here, while the G.723 tables are passed as
	// stored.
	update(4, y, _witab[i] << 5, _fitab[i], dq, sr, dqsez);
	return (i);
    }

    //
    // g721_decoder()
    //
    // Description:
    //
    // Decodes a 4-bit code of G.721 encoded data of i and
    // returns the resulting linear PCM, A-law or u-law value.
    // return -1 for unknown out_coding value.
    //

    public int decoder(int i, int out_coding) {
        int	 sezi, sei, sez, se, y, sr, dq, sample_dqsez;

        // Codes 8 to 15 carry sign bit 8, and the tables mirror around it, so indices 0 to 15
        // cover every code.
        i &= 0x0f;	// mask to get proper bits

        sezi = (short)predictor_zero();
	sez = (short)(sezi >> 1);
        sei = (short)(sezi + predictor_pole());
	se = (short)(sei >> 1);			// se = estimated signal

        y = (short)step_size();			// adaptive quant

        dq = (short)reconstruct(i & 8, _dqlntab[i], y); // unquantize pred differ
        sr = (short)((dq < 0) ? (se - (dq & 0x3FFF)) : (se + dq)); // reconst. signal

        sample_dqsez = (short)(sr + sez - se);		// pole prediction diff.
        // The update runs for every code before output conversion, whatever out_coding is.
        update(4, y, _witab[i] << 5, _fitab[i], dq, sr, sample_dqsez);

        switch (out_coding) {

            case 1:		// u-law

                // Passes sign bit 8 and the same quantizer table the encoder uses.
                return (tandem_adjust_ulaw(sr, se, y, i, 8, qtab_721));

            case 2:		// A-law

                return (tandem_adjust_alaw(sr, se, y, i, 8, qtab_721));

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
        // At 8000 codes per second this is 32 kbit/s.
        return 4;
    }
}
