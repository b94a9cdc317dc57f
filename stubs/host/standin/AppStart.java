package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start (README): the host's part only. Starts the stand-in web service on loopback and the
 * app from its launcher activity under Robolectric, then follows the screens it opens, printing
 * each one's visible text and saving a PNG of it under target/screens/.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private Dialog shown;

	@Test
	public void start() throws Exception {
		StandInServer.start(8765);
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(cls, launch).setup().get();
		for (int n = 1; screen != null && n <= 4; n++) {
			Host.idleUntil(() -> false, 3000);
			show(n, screen);
			screen = Host.awaitNext(screen, 10000);
		}
	}

	private void show(int n, Activity screen) throws Exception {
		String name = screen.getClass().getSimpleName();
		System.out.println("== screen " + n + ": " + name + " ==");
		System.out.print(Host.text(screen.getWindow().getDecorView()));
		Dialog d = Host.dialog();
		if (d != null && d != shown) {
			shown = d;
			System.out.println("-- dialog --");
			System.out.print(Host.text(d.getWindow().getDecorView()));
		}
		File png = new File("target/screens/" + n + "-" + name + ".png");
		Host.snapshot(screen, png);
		System.out.println("(saved " + png + ")");
	}
}
