package com.quamerix.mipade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActKiosk;
import com.quamerix.mipade.activity.ActKioskTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KioskUtilsTest {

	private StandInServer server;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(8765);
		// start() hands back the same running server to every test, so requests from earlier tests
		// are still recorded; clearing here makes recorded("login").get(0) this test's own
		// request.
		server.clear();
		Context ctx = RuntimeEnvironment.getApplication();
		// The credential keys asserted below ("username_1", "password", ...) are read from these
		// preferences.
		prefs = ctx.getSharedPreferences(ctx.getPackageName(), 0);
	}

	/** The kiosk of a catalogue with its account list opened from the menu. */
	private static ActKiosk account(String catalogue) {
		final ActKiosk k = ActKioskTest.kiosk(catalogue, "en");
		shadowOf(k).clickMenuItem(2);
		// The list becomes visible only after asynchronous work, so the main looper is run until
		// it shows or 10 s pass.
		Host.idleUntil(() -> k.getLstAccount().getVisibility() == View.VISIBLE, 10000);
		return k;
	}

	private static String rows(ActKiosk k) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < k.getLstAccount().getAdapter().getCount(); i++)
			b.append(((KioskUtils.SubscriptionItem) k.getLstAccount().getAdapter().getItem(i)).title).append('\n');
		return b.toString();
	}

	private static String shown() {
		return Host.dialog() == null ? "" : Host.text(Host.dialog().getWindow().getDecorView());
	}

	private static void tap(ActKiosk k, int row) {
		// The row index serves as both position and id; the view may be null.
		k.getLstAccount().performItemClick(null, row, row);
	}

	/** Fills the login dialog, once shown, and presses OK. */
	private static void login(String user, String pass) {
		// Waits for the dialog that has the username field, since the latest dialog may still be
		// an error alert.
		Host.idleUntil(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.txt_username) != null, 5000);
		AlertDialog d = (AlertDialog) Host.dialog();
		((EditText) d.findViewById(R.id.txt_username)).setText(user);
		((EditText) d.findViewById(R.id.txt_password)).setText(pass);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Not logged in, the account list offers login, the two links, the in-app offers and the support lines; the links open the browser. */
	@Test
	public void accountListShowsLoginLinksAndSupport() {
		ActKiosk k = account("1");
		// Row indices used by tap: 1 login, 2 offers, 3 forgot, 4 the "Subscriptions" header, 5
		// sub_weekly, 6 sub_monthly.
		assertEquals("Digital subscription\nLog in with your subscription\nSubscription offers\nForgot your password?\n"
			+ "Subscriptions\nsub_weekly\nsub_monthly\nsub_quarterly\nsub_half_yearly\nsub_yearly\n"
			+ "Support\nsupport@example.com\n+00 000 000 000\nNeed help? Contact us.\n", rows(k));
		tap(k, 2);
		Intent view = shadowOf(k).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:8765/offers", view.getDataString());
		tap(k, 3);
		assertEquals("http://127.0.0.1:8765/forgot", shadowOf(k).getNextStartedActivity().getDataString());
	}

	/** A wrong login is refused and asked again; a good one is stored for the catalogue and the list shows logout. */
	@Test
	public void loginWrongThenGood() throws Exception {
		server.setUsers("demo=demo");
		final ActKiosk k = account("1");
		tap(k, 1);
		login("demo", "wrong");
		assertTrue(Host.idleUntil(() -> shown().contains("Invalid username or password."), 10000));
		assertNull(prefs.getString("username_1", null));
		// The login request carries the kiosk's catalogue id.
		assertEquals("1", StandInServer.param(server.recorded("login").get(0), "id_catalogue"));

		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login("demo", "demo");
		assertTrue(Host.idleUntil(() -> k.getLstAccount().getVisibility() == View.VISIBLE, 10000));
		assertEquals("demo", prefs.getString("password_1", null));
		assertTrue(rows(k).endsWith("Log out\n"));
	}

	/** Stored credentials are checked first: good ones give the logged-in list and logout removes them; refused ones are removed; without a catalogue the global keys serve. */
	@Test
	public void storedCredentialsCheckedAndLogout() throws Exception {
		server.setUsers("demo=demo");
		prefs.edit().putString("username_1", "demo").putString("password_1", "demo").commit();
		ActKiosk k = account("1");
		assertTrue(rows(k).endsWith("Log out\n"));
		// The last row is "Log out".
		tap(k, k.getLstAccount().getAdapter().getCount() - 1);
		assertEquals(View.GONE, k.getLstAccount().getVisibility());
		assertNull(prefs.getString("username_1", null));

		// With a null catalogue the unsuffixed keys are used; "old" does not match the user
		// "demo", so the login is refused and the keys are removed.
		prefs.edit().putString("username", "demo").putString("password", "old").commit();
		// Drops the first kiosk's login, so get(0) below is the request made without a catalogue.
		server.clear();
		k = account(null);
		assertNull(StandInServer.param(server.recorded("login").get(0), "id_catalogue"));
		assertTrue(rows(k).contains("Log in with your subscription"));
		assertNull(prefs.getString("username", null));
	}

	/** A priced row asks billing for a buy intent; the stand-in answers unpaid and the app alerts. A bought subscription authorizes without the login service. */
	@Test
	public void purchaseAnswersUnpaidAndBoughtSubscriptionCounts() {
		ActKiosk k = account("1");
		// Row 6 is sub_monthly, a priced row.
		tap(k, 6);
		assertTrue(shown().contains("RESPONSE_CODE = 3"));
		assertNull(shadowOf(k).getNextStartedActivity());

		// This is a static hook, so it is reset in finally; otherwise later tests would see a
		// purchase.
		IInAppBillingService.Stub.setPurchasedForTest("sub_monthly");
		try {
			k = account("1");
			assertTrue(rows(k).startsWith("Subscriptions\nSubscription active until "));
			tap(k, 1);
			assertTrue(shown().contains("Active subscription"));
			// An active subscription authorizes without sending any request to the login service.
			assertTrue(server.recorded("login").isEmpty());
		} finally {
			IInAppBillingService.Stub.setPurchasedForTest(null);
		}
	}
}
