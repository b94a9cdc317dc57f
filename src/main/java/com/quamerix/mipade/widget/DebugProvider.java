/*
 * Supplies a submenu for an action bar item, inflated from the debug_action_provider menu each
 * time the submenu is prepared, with itself registered as the click listener of each item. Clicks
 * are reported as not handled.
 */
package com.quamerix.mipade.widget;

import android.content.Context;
import android.view.ActionProvider;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import com.quamerix.mipade.R;

public class DebugProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener, PopupMenu.OnMenuItemClickListener {

	
	private final Context context;
	public DebugProvider(Context context) {
		super(context);
		this.context = context;
		
	}


	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		super.onPrepareSubMenu(subMenu);
		
		// Clearing first keeps repeated preparations from stacking duplicate items.
		subMenu.clear();

        MenuInflater inflater = new MenuInflater(context);
        inflater.inflate(R.menu.debug_action_provider, subMenu);
         
        for(int i = 0; i < subMenu.size(); i++) {
        	subMenu.getItem(i).setOnMenuItemClickListener(this);
        }
        
       
	}


	@Override
	public boolean hasSubMenu() {
		return true;
	}


	/**
	 * Returning null supplies no custom action view.
	 */
	@Override
	public View onCreateActionView() {
		
		return null;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		
		item.getItemId();
		
		return false;
	}

}
