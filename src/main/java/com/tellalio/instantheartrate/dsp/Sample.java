/*
 * Holds one measurement: its time in t and its value in v.
 */
package com.tellalio.instantheartrate.dsp;

public class Sample {
    public long t = 0L;
    public double v = 0.0;
}
