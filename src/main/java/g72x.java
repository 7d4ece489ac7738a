//
// g72x
//
// State and common routines of the CCITT G.721, G.723 and G.726 ADPCM
// coders: the adaptive quantizer, the quantizer scale factor with its
// speed control, tone and transition detection, the two-pole six-zero
// adaptive predictor and the synchronous coding adjustment. An encoder
// and a decoder fed the same codes keep equal states.
//

public abstract class g72x {

    int     yl;		// locked (steady state) scale factor
    short   yu;		// unlocked (non-steady state) scale factor
    short   dms;		// short term average of fi
    short   dml;		// long term average of fi
    short   ap;		// speed control: 0 slow (voice) to 256 fast (data)
    short   a[] = new short[2];	// pole predictor coefficients
    short   b[] = new short[6];	// zero predictor coefficients
    short   pk[] = new short[2];	// signs of the last two dqsez
    short   dq[] = new short[6];	// last six dq, 4-bit exponent 6-bit mantissa
    short   sr[] = new short[2];	// last two sr, in the same floating form
    boolean td;		// a tone (data signal) is suspected

    public g72x() {
        // yl holds yu with 6 more fraction bits: 34816 >> 6 = 544, so step_size() starts at 544
        // whatever ap is.
        yl = 34816;
        yu = 544;
        for (int i = 0; i < 6; i++)
            dq[i] = 32;
        sr[0] = sr[1] = 32;
    }

    public abstract int encoder(int sample, int in_coding);

    public abstract int decoder(int code, int out_coding);

    public abstract int bitsPerSample();

    //
    // Number of significant bits of a non-negative value.
    //

    static int exponent(int val) {
        return 32 - Integer.numberOfLeadingZeros(val);
    }

    //
    // Floating form of a magnitude: 4-bit exponent, 6-bit mantissa and
    // 0x400 taken off when value is negative.
    //

    static short floating(int value, int mag) {
        int exp = exponent(mag);
        // A nonzero mantissa is 32 to 63. mag 5 gives exp 3 and (5 << 6) >> 3 = 40, so f = 192 +
        // 40 = 232.
        int f = (mag == 0) ? 0x20 : (exp << 6) + ((mag << 6) >> exp);

        // f is below 0x400, so the low 10 bits still read as f and only the sign of the short
        // marks a negative value.
        return (short)((value < 0) ? f - 0x400 : f);
    }

    //
    // Multiplies a predictor coefficient by a value in floating form.
    //

    static int fmult(int an, int srn) {
        int anmag = (an > 0) ? an : ((-an) & 0x1FFF);
        int anexp = exponent(anmag) - 6;
        // The magnitude is normalized to a 6-bit mantissa, 32 to 63, like the one in srn.
        int anmant = (anmag == 0) ? 32 : (anexp >= 0) ? anmag >> anexp : anmag << -anexp;
        int wanexp = anexp + ((srn >> 6) & 0xF) - 13;
        // This multiplies two 6-bit mantissas; adding 0x30 rounds before 4 bits are dropped.
        int wanmant = (anmant * (srn & 077) + 0x30) >> 4;
        int retval = (wanexp >= 0) ? ((wanmant << wanexp) & 0x7FFF) : (wanmant >> -wanexp);

        // srn is negative exactly when its value is, so the xor gives the sign of the product.
        return ((an ^ srn) < 0) ? -retval : retval;
    }

    //
    // Signal estimate of the six-zero section, twice its value.
    //

    int predictor_zero() {
        int sezi = 0;

        for (int i = 0; i < 6; i++)
            sezi += fmult(b[i] >> 2, dq[i]);
        return sezi;
    }

    //
    // Signal estimate of the two-pole section, twice its value.
    //

    int predictor_pole() {
        return fmult(a[1] >> 2, sr[1]) + fmult(a[0] >> 2, sr[0]);
    }

    //
    // Quantizer scale factor: yu and yl mixed by the speed control.
    //

    int step_size() {
        if (ap >= 256)
            return yu;
        // yl >> 6 puts yl on the scale of yu. With ap 128, ap >> 2 = 32 of 64, so each counts for
        // half.
        return (yl >> 6) + (yu - (yl >> 6)) * (ap >> 2) / 64;
    }

    //
    // Quantizes the difference d with scale factor y against the size
    // decision levels of table. Returns the code: magnitude index, with
    // negative differences mirrored above size.
    //

    int quantize(int d, int y, short table[], int size) {
        int dqm = Math.abs(d);
        int exp = exponent(dqm >> 1);
        // exp is one less than the bit length of dqm, so the leading one lands on bit 7 and the
        // mask drops it. That leaves a log with 7 fraction bits.
        int mant = ((dqm << 7) >> exp) & 0x7F;
        int dln = (exp << 7) + mant - (y >> 2);	// log of d, normalized by y
        int i = 0;

        while (i < size && dln >= table[i])
            i++;
        // Positive indices run 1 to size, and negative ones run down from 2*size+1. Below the
        // first level both signs give 2*size+1, which is 15 when size is 7.
        if (d < 0)
            return (size << 1) + 1 - i;
        return (i == 0) ? (size << 1) + 1 : i;
    }

    //
    // Returns the difference dq from its normalized log magnitude dqln
    // and the scale factor y. A negative dq is returned as its magnitude
    // minus 0x8000.
    //

    int reconstruct(int sign, int dqln, int y) {
        int dql = dqln + (y >> 2);
        int dq;

        if (dql < 0)
            return (sign != 0) ? -0x8000 : 0;
        // This is the antilog, with the leading one restored above the 7-bit fraction. dql = 7 <<
        // 7 gives (128 << 7) >> 7 = 128.
        dq = ((128 + (dql & 127)) << 7) >> (14 - ((dql >> 7) & 15));
        return (sign != 0) ? dq - 0x8000 : dq;
    }

    //
    // Updates the state after one code: y is the scale factor used, wi
    // and fi the code's scale factor multiplier and speed value, dq the
    // quantized difference, sr the reconstructed signal and dqsez the
    // pole prediction difference.
    //

    void update(int code_size, int y, int wi, int fi, int dq, int sr, int dqsez) {
        int   pk0 = (dqsez < 0) ? 1 : 0;
        int   mag = dq & 0x7FFF;
        int   ylint = yl >> 15, ylfrac = (yl >> 10) & 0x1F;
        // tr needs mag above three quarters of thr2. At the cap of 31 << 10, that is 23808.
        int   thr2 = (ylint > 9) ? 31 << 10 : (32 + ylfrac) << ylint;
        short a2p = 0;

        // A large difference while a tone is suspected is a transition.
        boolean tr = td && mag > ((thr2 + (thr2 >> 1)) >> 1);

        // yu moves 1/32 of the way from y toward wi and is kept within 544 to 5120.
        yu = (short)Math.max(544, Math.min(5120, y + ((wi - y) >> 5)));
        // yl tracks 64 times yu with a 1/64 leak, matching the >> 6 in step_size().
        yl += yu + ((-yl) >> 6);

        if (tr) {
            a[0] = a[1] = 0;
            java.util.Arrays.fill(b, (short)0);
        } else {
            int pks1 = pk0 ^ pk[0];

            a2p = (short)(a[1] - (a[1] >> 7));
            if (dqsez != 0) {
                int fa1 = (pks1 != 0) ? a[0] : -a[0];

                // The a1 term adds at most -256 to 255.
                a2p += (fa1 < -8191) ? -0x100 : (fa1 > 8191) ? 0xFF : fa1 >> 5;
                a2p += ((pk0 ^ pk[1]) != 0) ? -0x80 : 0x80;
                a2p = (short)Math.max(-12288, Math.min(12288, a2p));
            }
            a[1] = a2p;

            a[0] -= a[0] >> 8;
            if (dqsez != 0)
                a[0] += (pks1 == 0) ? 192 : -192;
            // a1 is kept within 15360 - a2 of zero on either side.
            a[0] = (short)Math.max(a2p - 15360, Math.min(15360 - a2p, a[0]));

            for (int i = 0; i < 6; i++) {
                // 5-bit codes leak b by 1/512, all others by 1/256.
                b[i] -= b[i] >> ((code_size == 5) ? 9 : 8);
                if (mag != 0)
                    b[i] += ((dq ^ this.dq[i]) >= 0) ? 128 : -128;
            }
        }

        // The shifts must come after the updates above, which pair b[i] with the previous dq[i]
        // and use the previous pk.
        System.arraycopy(this.dq, 0, this.dq, 1, 5);
        this.dq[0] = floating(dq, mag);
        this.sr[1] = this.sr[0];
        this.sr[0] = floating(sr, Math.abs(sr) & 0x7FFF);
        pk[1] = pk[0];
        pk[0] = (short)pk0;

        // Weak sample-to-sample correlation suggests a tone.
        td = !tr && a2p < -11776;

        dms += (fi - dms) >> 5;
        // dml tracks 4 * fi, so dms << 2 is on its scale. A gap of an eighth of dml speeds
        // adaptation up.
        dml += ((fi << 2) - dml) >> 7;
        if (tr)
            ap = 256;
        else if (y < 1536 || td || Math.abs((dms << 2) - dml) >= (dml >> 3))
            ap += (0x200 - ap) >> 4;
        else
            ap += (-ap) >> 4;
    }

    //
    // Synchronous coding adjustment: sp is the u-law or A-law code of
    // sr. When sp would not quantize back to code i, it is moved one
    // step toward the value that does, so that coders in tandem give
    // the same codes. sign is the code's sign bit and qtab the decision
    // levels of the quantizer, sign - 1 of them.
    //

    int tandem_adjust_ulaw(int sr, int se, int y, int i, int sign, short qtab[]) {
        return tandem_adjust(g711.linear2ulaw(pcm(sr)) & 0xFF, false, se, y, i, sign, qtab);
    }

    int tandem_adjust_alaw(int sr, int se, int y, int i, int sign, short qtab[]) {
        return tandem_adjust(g711.linear2alaw(pcm(sr)) & 0xFF, true, se, y, i, sign, qtab);
    }

    static int pcm(int sr) {
        // sr is 14-bit. Clipped, 8191 << 2 = 32764 keeps the G.711 input within 16 bits.
        return Math.max(-8192, Math.min(8191, sr)) << 2;
    }

    static int linear(int code, boolean alaw) {
        return alaw ? g711.alaw2linear((byte)code) : g711.ulaw2linear((byte)code);
    }

    int tandem_adjust(int sp, boolean alaw, int se, int y, int i, int sign, short qtab[]) {
        // sp is 0 to 255 because of the & 0xFF, which is the range the search below covers.
        int id = quantize((short)((linear(sp, alaw) >> 2) - se), y, qtab, sign - 1);

        if (id == i)
            return sp;

        // Biased by the sign bit, codes order as their differences do. k is -1 to
        // look for the next lower value, 1 for the next higher.
        int k = ((id ^ sign) > (i ^ sign)) ? -1 : 1;
        int s = k * linear(sp, alaw), sd = sp;

        for (int c = 0; c < 256; c++) {
            int v = k * linear(c, alaw);

            // This keeps the nearest value beyond sp in direction k. The strict < keeps the lowest
            // code among equal values, and sp comes back when nothing lies beyond it.
            if (v > s && (sd == sp || v < k * linear(sd, alaw)))
                sd = c;
        }
        return sd;
    }
}
