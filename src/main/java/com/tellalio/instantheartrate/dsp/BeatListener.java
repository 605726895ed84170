/*
 * Callbacks for a beat detector: beats with count and rate, start, stop, errors, samples and valid
 * RR intervals.
 */
package com.tellalio.instantheartrate.dsp;

public interface BeatListener {	
	
	public void onBeat(int countTotal, int bpm);
	
	public void onHBError();
	
	public void onHBStart();
	
	public void onHBStop();
	
	public void onCameraError();
	
	public void onSample(long timeStamp, float sample);
	
	public void onValidRR(long timeStamp, int rr);
}
