/*
 * Passes the name of each lifecycle and configuration callback of a YouTube player activity to dt,
 * after initializing Firebase in onCreate.
 */
package com.quamerix.mipade.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.firebase.FirebaseApp;

/**
 * Debug Activity
 *
 */
public class ActDebug extends YouTubeBaseActivity
{
    private static final String TAG = ActDebug.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        
        dt("onCreate");
    }
    
    @Override
    public void onStart() 
    {
    	super.onStart();
    	
    	dt("onStart");
    }
    
    @Override
	public void onResume()
    {
    	super.onResume();
    	
    	dt("onResume");
    }
    
    @Override
	public void onPause()
    {
    	super.onPause();
    	
    	dt("onPause");
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	dt("onSaveInstanceState");
    }
    
    @Override
	public void onStop()
    {
    	super.onStop();
    	
    	dt("onStop");
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	dt("onDestroy");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	dt("onConfigurationChanged");
    }

    /**
     * Formats with String.format and passes the text to dt(String). A call with one string and no
     * extra arguments, such as dt("onCreate"), binds to dt(String) directly, because Java prefers
     * the non-varargs overload, so its text is never run through format.
     */
    protected void dt(String format, Object... args)
    {
        dt(String.format(format, args));
    }

    /**
     * Produces no output here; subclasses can override it to record messages.
     */
    protected void dt(String message)
    {
    }
}
