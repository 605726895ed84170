/*
 * Heart-rate processor contract: load Sample arrays, run processAll, read derived peak, RR, bpm
 * and zero-crossing series, and set an HRListener.
 */
package com.tellalio.instantheartrate.dsp;

public interface HRProcessorI {
	
	public void loadSamples(Sample[] samples);
	
	public Sample[] getSamples();
	
	public Sample[] getPeaks();
	
	public Sample[] getRR();
	
	public Sample[] getBpm();
	
	public Sample[] getZeroCross();
	
	public Sample[] getPeaksGood();
	
	public void setHrListener(HRListener lst);
	
	public void processAll();
}
