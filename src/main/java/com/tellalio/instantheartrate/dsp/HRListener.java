/*
 * Callbacks for heart-rate updates and timestamped valid RR intervals.
 */
package com.tellalio.instantheartrate.dsp;

public interface HRListener {	
	
	public void onHRUpdate(int bpm, int length, int beats);
	
	public void onValidRR(long timeStamp, int rr);
	
}
