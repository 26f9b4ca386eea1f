/*
 * Walks the app under Robolectric with native graphics, starting from the launcher activity and
 * following each activity it starts in turn, and renders each screen to a PNG. A backend server is
 * started on a free port, and the JVM's HTTP proxy properties send the app's requests to it. Each
 * pass builds the activity from the pending intent and runs the main looper until that activity
 * starts another one or five seconds pass. It then draws the decor view into a bitmap and takes
 * the started intent as the next one. The walk stops when no activity is started or after ten
 * screens, and then the server is stopped.
 */
package cn.mivevex.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * Starts the app as Robolectric hosts it: the server stand-in on a local port with the network pointed at it, then
 * the manifest's launcher activity and every screen it goes on to. Each screen is printed and saved as
 * target/screens/N-Name.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Port 0 asks for any free port; server.port() gives the one chosen.
		BackendServer server = BackendServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.out.println("server stand-in on 127.0.0.1:" + server.port());
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int n = 1; intent != null && n <= 10; n++) {
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			long end = System.currentTimeMillis() + 5000;
			// Network answers arrive on other threads, so the looper clock is advanced in steps
			// while real time passes for them to come in.
			while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen " + n + ": " + activity.getClass().getName() + " -> " + png);
			intent = shadowOf(activity).getNextStartedActivity();
		}
		server.stop();
	}
}
