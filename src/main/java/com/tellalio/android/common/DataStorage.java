/*
 * Keeps one process-wide recorder of timestamped integer samples. On end, it writes them as
 * "timestamp,value" CSV lines into an hrData folder under the app's external files directory, and
 * can offer the file through a share chooser. The order of calls is get to create the instance,
 * then start or startIfNotRunning to allocate the list, then add or the static AddSample, then
 * end. AddSample does nothing before get, and add drops samples until start has run.
 */
package com.tellalio.android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class DataStorage {

    private static final String LOG_TAG = "DataStorage";
    
	private boolean isRunning;
    
    private ArrayList<Sample> samples;
    /**
     * The instance keeps the Context from the first get call; Context arguments to later get calls
     * are ignored.
     */
    private static DataStorage instance = null;
    private Context context;
	
    private DataStorage(Context context){
    	this.isRunning = false;
    	this.context = context;
    }
    
    public static DataStorage get(Context context){
    	if(instance == null)
    		instance = new DataStorage(context);
    		
    	return instance;
    }
    
    public static boolean hasInstance(){
    	return instance != null;
    }
    
    /**
     * Returns true whenever the instance exists, even if start has not run and add therefore drops
     * the sample.
     */
    public static boolean AddSample(long timestamp, int sample){
    	if(instance == null)
    		return false;
    	
    	instance.add(timestamp, sample);
    	return true;
    }
    
    public void start(){
    	Log.i(LOG_TAG, "start");
    	this.isRunning = true;
    	// Each start replaces the list, so samples from an earlier run are discarded.
    	this.samples = new ArrayList<Sample>(1000);
    }
    
    public void startIfNotRunning(){
    	if(! this.isRunning)
    		this.start();
    }
    
    public String end(boolean saveFile){
    	return end(saveFile, null);
    }
    
    public String end(boolean saveFile, String identifier){
    	return end(saveFile, identifier, false);
    }
    
    public String end(boolean saveFile, String identifier, boolean share){

    	this.isRunning = false;
    	
    	// Nothing is written and "" is returned when no samples exist or saving was not requested.
    	if(samples == null || samples.size() == 0 || saveFile == false)
    		return "";
    	
    	Log.i(LOG_TAG, "end");
    	// The identifier is normalised to a leading underscore: "rest" becomes "_rest", "_rest"
    	// stays, null becomes "". The name is then like "<millis>_rest_measurement.csv".
    	if (identifier == null)
    		identifier = "";
    	else if (! identifier.startsWith("_"))
			identifier = "_" + identifier;
    	File f = new File( context.getExternalFilesDir(null) + "/hrData");

    	File file = new File(f, System.currentTimeMillis() + 
    			identifier + "_" + "measurement.csv");
    	
    	if (! f.exists())
    		f.mkdir();
    	try 
		{            	         
			// The file is opened in append mode; the millisecond prefix makes each name distinct
			// per call.
			FileOutputStream os = new FileOutputStream(file,true);    		 
			OutputStreamWriter osw = new OutputStreamWriter(os);		 

			try {
				osw.write(Sample.toCSV(samples));
			} finally {
				osw.close();
			}

            if(share)
            	{
            	Intent intent = new Intent();
            	intent .setAction(Intent.ACTION_SEND);
            	intent .setType("text/plain");

            	intent .putExtra(Intent.EXTRA_SUBJECT, "Heart Rate Recording");
            	intent .putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+file.getAbsolutePath()));
	    			 
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            	Intent chooser = Intent.createChooser(intent , "Using what? :D");
            	
            	// FLAG_ACTIVITY_NEW_TASK is needed because the stored Context is not necessarily
            	// an Activity.
            	chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	this.context.startActivity(chooser);
            }
            
		} 
		catch(Exception e)
		{
			// On any failure the collected samples are cleared and "" is returned. On success they
			// remain in the list.
			e.printStackTrace();
			this.samples.clear();
			return "";
		}
    	
    	
    	return file.getAbsolutePath();
    }    

    public boolean isRunning(){
    	return this.isRunning;
    }

    public void add(long timestamp, int sample){
    	if(this.samples != null){
    		this.samples.add(new Sample(timestamp, sample));
    	}
    }        
    
    public static class Sample {

    	public final long timestamp;
    	public final int value;

    	public Sample(long timestamp, int value){

    		this.timestamp = timestamp;
    		this.value = value;
    	}
    	
    	/**
    	 * Writes one line per sample, e.g. (1000, 72) becomes "1000,72\n". An empty list gives "".
    	 */
    	public static String toCSV(ArrayList<Sample> samples){
    		StringBuilder str = new StringBuilder();
    		
    		for(Sample sample : samples)
    			str.append(sample.timestamp).append(",").append(sample.value).append("\n");
    			
    		return str.toString();
    	}
    }
}
