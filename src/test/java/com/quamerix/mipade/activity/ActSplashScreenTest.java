/*
 * Checks the launch path: the launcher intent must resolve to ActSplashScreen. On start, that
 * activity shows a dialog, stores a push token and the app version in its "ActSplashScreen"
 * preferences, reports the token through the server's registerDevice call, and then starts
 * ActIntro. The test waits up to 10 seconds for that report, and only then reads the preferences
 * and the next started activity.
 */
package com.quamerix.mipade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActSplashScreenTest {

	/** The launcher shows the Play services dialog, stores and reports the push token, then opens the intro. */
	@Test
	public void launcherRegistersTokenAndOpensIntro() throws Exception {
		StandInServer server = StandInServer.start(8765);
		server.clear();
		Context ctx = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry, so this also checks which
		// activity the manifest declares as launcher.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(ActSplashScreen.class.getName(), launch.getComponent().getClassName());

		Activity splash = Robolectric.buildActivity(ActSplashScreen.class, launch).setup().get();
		assertNotNull(Host.dialog());

		// The preferences are read only after the registerDevice request arrives; read earlier,
		// the token could still be the "" default.
		Host.idleUntil(() -> !server.recorded("registerDevice").isEmpty(), 10000);
		SharedPreferences prefs = ctx.getSharedPreferences("ActSplashScreen", Context.MODE_PRIVATE);
		String token = prefs.getString("gcm_reg_id", "");
		assertFalse(token.isEmpty());
		// The default is 0, so this assertion also proves the app_version key was written.
		assertEquals(1, prefs.getInt("app_version", 0));
		List<String> reports = server.recorded("registerDevice");
		// The token sent in the first registerDevice request must be the same one that was stored.
		assertEquals(token, StandInServer.param(reports.get(0), "token"));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActIntro.class.getName(), next.getComponent().getClassName());
	}
}
