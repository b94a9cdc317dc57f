/*
 * Checks under Robolectric that a DebugProvider set on a popup-menu item fills the item's submenu
 * with exactly two entries, mnu_debug_info then mnu_debug_log, even when the item's action runs
 * twice.
 */
package com.quamerix.mipade.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.quamerix.mipade.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugProviderTest {

	/** Each time the menu opens the item, the provider fills its submenu from the debug menu, once. */
	@Test
	public void fillsSubmenuFromDebugMenu() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Menu menu = new PopupMenu(a, new View(a)).getMenu();
		MenuItem item = menu.add("Debug");
		item.setActionProvider(new DebugProvider(a));
		// The second call makes the size check catch a submenu that gets filled again on each
		// open.
		menu.performIdentifierAction(item.getItemId(), 0);
		menu.performIdentifierAction(item.getItemId(), 0);
		Menu sub = item.getSubMenu();
		assertEquals(2, sub.size());
		assertEquals(R.id.mnu_debug_info, sub.getItem(0).getItemId());
		assertEquals(R.id.mnu_debug_log, sub.getItem(1).getItemId());
	}
}
