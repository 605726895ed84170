/*
 * Tests HRProcessorRealTime in two ways: loading all samples at once and calling processAll, or
 * feeding them one at a time through addSample while a listener records callbacks. Real data is
 * taken from samples/pulse.csv through CameraSensor. Synthetic data is 400 samples, 33 ms apart,
 * built from a wave function. The real-time run must report exactly as many RR intervals and bpm
 * updates as the batch run on the same samples, ending on the same values. Flat, noisy and
 * alternating-interval signals must yield no bpm.
 */
package com.tellalio.instantheartrate.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HRProcessorRealTimeTest {

    /** The samples file's first 13 s: a clean pulse at about 72 per minute. */
    static Sample[] pulse72() throws Exception {
        List<Sample> samples = new ArrayList<Sample>();
        // Keeps only rows whose time is below 14000 ms.
        for (long[] tv : CameraSensor.read(new File("samples/pulse.csv")))
            if (tv[0] < 14000)
                samples.add(HRProcessorRealTime.sample(tv[0], tv[1]));
        return samples.toArray(new Sample[0]);
    }

    static HRProcessorRealTime batch(Sample[] samples) {
        HRProcessorRealTime processor = new HRProcessorRealTime();
        processor.loadSamples(samples);
        processor.processAll();
        return processor;
    }

    /** A signal at 33 ms steps whose value at time t is given by wave. */
    interface Wave {
        double at(long t);
    }

    static Sample[] signal(Wave wave) {
        // 400 samples at 33 ms cover about 13.2 s.
        Sample[] samples = new Sample[400];
        for (int i = 0; i < samples.length; i++)
            samples[i] = HRProcessorRealTime.sample(i * 33, -150000 + wave.at(i * 33));
        return samples;
    }

    @Test
    public void batchFindsPeaksRrAndBpm() throws Exception {
        Sample[] samples = pulse72();
        HRProcessorRealTime processor = batch(samples);
        assertTrue(processor.getPeaks().length >= 14);
        assertTrue(processor.getPeaksGood().length >= 12);
        // Each peak is paired with one zero crossing.
        assertEquals(processor.getPeaks().length, processor.getZeroCross().length);
        assertEquals(processor.getSamples().length, samples.length);
        double sum = 0;
        for (Sample rr : processor.getRR())
            sum += rr.v;
        // A pulse of 72 per minute means an RR interval of 60000 / 72 ≈ 833 ms; the allowed error
        // is 15 ms.
        assertEquals(833, sum / processor.getRR().length, 15);
        Sample[] bpm = processor.getBpm();
        assertEquals(72, bpm[bpm.length - 1].v, 2);
    }

    @Test
    public void realTimeReportsWhatTheBatchFinds() throws Exception {
        final List<Integer> rrs = new ArrayList<Integer>();
        final List<int[]> updates = new ArrayList<int[]>();
        HRProcessorRealTime processor = new HRProcessorRealTime();
        processor.setHrListener(new HRListener() {
            public void onValidRR(long timestamp, int rr) {
                rrs.add(rr);
            }

            public void onHRUpdate(int bpm, int length, int beats) {
                updates.add(new int[]{bpm, length, beats});
            }
        });
        // A sample added before reset must be cleared, or the callback counts would drift from the
        // batch run.
        processor.addSample(5, 0);
        processor.reset();
        Sample[] samples = pulse72();
        for (Sample s : samples)
            processor.addSample(s.t, (int) s.v);

        HRProcessorRealTime batch = batch(samples);
        assertEquals(batch.getRR().length, rrs.size());
        assertEquals(batch.getBpm().length, updates.size());
        int[] last = updates.get(updates.size() - 1);
        Sample lastBpm = batch.getBpm()[updates.size() - 1];
        assertEquals(lastBpm.v, last[0], 0);
        // The length reported is measured from the first sample, not from zero.
        assertEquals(lastBpm.t - samples[0].t, last[1]);
        assertEquals(batch.getPeaksGood().length, last[2]);
    }

    @Test
    public void flatNoisyOrIrregularSignalsGiveNoBpm() {
        assertEquals(0, batch(signal(t -> 0)).getPeaks().length);

        // Seed 1 makes the noise the same on every run.
        final Random random = new Random(1);
        assertEquals(0, batch(signal(t -> random.nextGaussian() * 60)).getBpm().length);

        // Beats 600 and 1000 ms apart in turn: peaks, but no two intervals agree.
        HRProcessorRealTime irregular = batch(signal(t -> 300 * Math.exp(-Math.pow((t % 1600 < 800 ? t % 1600 : t % 1600 - 600) - 400, 2) / 10000.0)));
        assertTrue(irregular.getPeaks().length >= 8);
        assertEquals(0, irregular.getBpm().length);
    }
}
