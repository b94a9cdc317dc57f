/*
 * Base activity that, on creation, builds a PathUtils, hands it to a new KioskUtils, and starts
 * in-app billing binding through KioskUtils, then unbinds on destruction. A static
 * ServiceConnection stores the bound billing interface in a static field, so every instance reads
 * the same service through getService. That service is null until connected and again after a
 * disconnect. The remaining accessors and hooks return null or do nothing here, giving subclasses
 * defaults to override.
 */
package com.quamerix.mipade.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.android.vending.billing.IInAppBillingService;
import com.dd.plist.NSDictionary;
import com.quamerix.mipade.util.AlertUtils;
import com.quamerix.mipade.util.KioskUtils;
import com.quamerix.mipade.util.PathUtils;

import java.util.ArrayList;

public abstract class ActBase0 extends ActDebug
		implements KioskUtils.KioskClientActivity {

	private KioskUtils kioskUtils;
	private PathUtils pathUtils;

	private static IInAppBillingService mService;
	
	public void initKioskFinished() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// pathUtils is built first because KioskUtils receives it in its constructor.
		pathUtils = new PathUtils(this);
		kioskUtils = new KioskUtils(this, pathUtils);

		// Binding starts only after both helpers are assigned, so getPathUtils and getKioskUtils
		// already return them by then.
		kioskUtils.doInAppBinding();

		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// kioskUtils is assigned only in onCreate, so this unbinding depends on onCreate having
		// run for the same instance.
		kioskUtils.doInAppUnbinding();
	}

	public ListView getLstBookmarks() {
		return null;
		
	}	
	
	public void hideBookmarks() {
		
	}

	
	public void hideSummaries() {
		
	}

	public void hideKeyboard(View txtSearch) {
	}
	
	public ProgressBar getPbarLoading() {
		return null;
	}
	
	
	public String getCatalogueId() {
		return null;
		
	}

	public String getLang() {
		return null;
		
	}
	
	public String getMagazinePath( String catalog_id ){
		return null;
	
	}
	
	public PathUtils getPathUtils() {
		return pathUtils;
	}

	public KioskUtils getKioskUtils() {
		return kioskUtils;
	}

	public IInAppBillingService getService() {
		return mService;
	}

	public ServiceConnection getServiceConn() {
		return mServiceConn;
	}

	
	public ArrayList<NSDictionary> getAllItems() {
		return null;
	}
	
	public void alert(int titleId, int messageId) {
		new AlertUtils(this).alert( titleId, messageId );
	}

	
	public void enableSubMenus(boolean b) {		
	}

	public ListView getLstAccount(){
		return null;
		
	}
	
	
	public SearchView getTxtSearch(){
		return null;
		
	}
	
	public View getLblDownloadedChecked() {
		return null;
		
	}
	
	public View getLblAllChecked() {
		return null;
		
	}

	

	/**
	 * Being static, this connection and mService are shared by all instances; asInterface wraps
	 * the raw binder in the billing interface, and a disconnect resets it to null.
	 */
	private static ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
}
