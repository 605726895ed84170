package com.tellalio.instantheartrate.dsp;

import java.util.ArrayList;

/**
 * Finds the beats of the pulse wave sample by sample. The signal less its mean over the last
 * BASELINE_MS, averaged over the last SMOOTH_MS, rises above the hysteresis level and falls below
 * its negative once a beat; the top between the two is a peak. The time from the previous peak is
 * a valid RR when it lies within MIN_RR..MAX_RR and within RR_TOLERANCE of the mean of the run of
 * valid intervals before it (of its last BPM_INTERVALS), or of the interval before it when no run
 * is going. Once MIN_RUN valid intervals follow each other, the BPM comes from the mean of their
 * last BPM_INTERVALS. loadSamples and processAll run the same detection over a batch.
 */
public class HRProcessorRealTime implements HRProcessorI {

    static final int BASELINE_MS = 1500;
    static final int SMOOTH_MS = 150;
    /** The hysteresis level: a quarter of the recent swing, at least MIN_AMPLITUDE. */
    static final double MIN_AMPLITUDE = 30;
    static final double HYSTERESIS = 0.25;
    static final int MIN_RR = 300;
    static final int MAX_RR = 2000;
    static final double RR_TOLERANCE = 0.12;
    static final int MIN_RUN = 5;
    static final int BPM_INTERVALS = 5;

    HRListener listener = null;
    Sample[] loaded = new Sample[0];

    ArrayList<Sample> raw = new ArrayList<Sample>();
    ArrayList<Sample> detrended = new ArrayList<Sample>();
    ArrayList<Sample> samples = new ArrayList<Sample>();
    ArrayList<Sample> peaks = new ArrayList<Sample>();
    ArrayList<Sample> peaksGood = new ArrayList<Sample>();
    ArrayList<Sample> rr = new ArrayList<Sample>();
    ArrayList<Sample> bpm = new ArrayList<Sample>();
    ArrayList<Sample> zeroCross = new ArrayList<Sample>();

    int baselineStart, smoothStart, swingStart;
    double baselineSum, smoothSum;
    boolean above;
    Sample top, lastPeak;
    long lastInterval;
    int run;

    public synchronized void reset() {
        raw.clear();
        detrended.clear();
        samples.clear();
        peaks.clear();
        peaksGood.clear();
        rr.clear();
        bpm.clear();
        zeroCross.clear();
        baselineStart = smoothStart = swingStart = 0;
        baselineSum = smoothSum = 0;
        above = false;
        top = lastPeak = null;
        lastInterval = 0;
        run = 0;
    }

    public void addSample(long timeMs, int value) {
        process(timeMs, value);
    }

    synchronized void process(long t, double v) {
        raw.add(sample(t, v));
        baselineSum += v;
        while (t - raw.get(baselineStart).t > BASELINE_MS)
            baselineSum -= raw.get(baselineStart++).v;

        double d = v - baselineSum / (raw.size() - baselineStart);
        detrended.add(sample(t, d));
        smoothSum += d;
        while (t - detrended.get(smoothStart).t > SMOOTH_MS)
            smoothSum -= detrended.get(smoothStart++).v;

        Sample s = sample(t, smoothSum / (detrended.size() - smoothStart));
        samples.add(s);
        while (t - samples.get(swingStart).t > BASELINE_MS)
            swingStart++;
        double min = s.v, max = s.v;
        for (int i = swingStart; i < samples.size(); i++) {
            min = Math.min(min, samples.get(i).v);
            max = Math.max(max, samples.get(i).v);
        }
        double level = Math.max(MIN_AMPLITUDE, HYSTERESIS * (max - min) / 2);

        if (!above && s.v > level) {
            above = true;
            top = s;
            zeroCross.add(s);
        } else if (above && s.v > top.v) {
            top = s;
        } else if (above && s.v < -level) {
            above = false;
            onPeak(top);
        }
    }

    void onPeak(Sample peak) {
        peaks.add(peak);
        if (lastPeak != null) {
            long interval = peak.t - lastPeak.t;
            long expected = run > 0 ? Math.round(mean(Math.min(run, BPM_INTERVALS))) : lastInterval;
            boolean valid = interval >= MIN_RR && interval <= MAX_RR
                    && Math.abs(interval - expected) <= RR_TOLERANCE * expected;
            lastInterval = interval;
            if (valid) {
                run++;
                peaksGood.add(peak);
                rr.add(sample(peak.t, interval));
                if (listener != null)
                    listener.onValidRR(peak.t, (int) interval);
                if (run >= MIN_RUN)
                    updateBpm(peak.t);
            } else {
                run = 0;
            }
        }
        lastPeak = peak;
    }

    /** The mean of the last n valid intervals. */
    double mean(int n) {
        double sum = 0;
        for (int i = rr.size() - n; i < rr.size(); i++)
            sum += rr.get(i).v;
        return sum / n;
    }

    void updateBpm(long t) {
        int value = (int) Math.round(60000 / mean(Math.min(run, BPM_INTERVALS)));
        bpm.add(sample(t, value));
        if (listener != null)
            listener.onHRUpdate(value, (int) (t - raw.get(0).t), peaksGood.size());
    }

    static Sample sample(long t, double v) {
        Sample s = new Sample();
        s.t = t;
        s.v = v;
        return s;
    }

    @Override
    public void loadSamples(Sample[] samples) {
        loaded = samples;
    }

    @Override
    public void processAll() {
        reset();
        for (Sample s : loaded)
            process(s.t, s.v);
    }

    /** The detrended, smoothed signal that the peaks and zero crossings are found on. */
    @Override
    public synchronized Sample[] getSamples() {
        return samples.toArray(new Sample[0]);
    }

    @Override
    public synchronized Sample[] getPeaks() {
        return peaks.toArray(new Sample[0]);
    }

    /** Each valid interval in ms, at the time of the peak that ends it. */
    @Override
    public synchronized Sample[] getRR() {
        return rr.toArray(new Sample[0]);
    }

    @Override
    public synchronized Sample[] getBpm() {
        return bpm.toArray(new Sample[0]);
    }

    /** The upward crossings, where the signal rises above the hysteresis level. */
    @Override
    public synchronized Sample[] getZeroCross() {
        return zeroCross.toArray(new Sample[0]);
    }

    @Override
    public synchronized Sample[] getPeaksGood() {
        return peaksGood.toArray(new Sample[0]);
    }

    @Override
    public void setHrListener(HRListener lst) {
        listener = lst;
    }
}
