package cn.mivevex.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.mivevex.doctor.db.DrugsDBService;
import cn.mivevex.doctor.db.MessageRecordsDBService;
import cn.mivevex.doctor.db.MessagesDBService;
import cn.mivevex.doctor.mode.DrugList;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.mode.MessageRecords;
import cn.mivevex.doctor.view.LoginActivity;
import cn.mivevex.doctor.db.DbUtilsHelper;
import cn.mivevex.doctor.utils.LoginUtils;

/** Starts a fresh backend stand-in for each test and points the JVM's HTTP proxy at it, as the app is run here. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected BackendServer server;
	/** Gives answers that the stand-in never gives: see answerEveryRequestWith. */
	private HttpServer canned;
	private volatile String cannedBody;

	@Before
	public void startServer() throws Exception {
		server = BackendServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// The app keeps these for the process; each test is a fresh process with a fresh database.
		DbUtilsHelper.db = null;
		LoginUtils.userManager = null;
		LoginUtils.chatManager = null;
		LoginUtils.recordsDBService = null;
		LoginUtils.messageDBService = null;
		Field messageId = LoginUtils.class.getDeclaredField("messageId");
		messageId.setAccessible(true);
		messageId.setInt(null, 0);
	}

	@After
	public void stopServer() {
		server.stop();
		if (canned != null) {
			canned.stop(0);
		}
	}

	/** From now on every request of the app gets this JSON body (HTTP 200), whatever it asks. */
	protected void answerEveryRequestWith(String body) throws IOException {
		cannedBody = body;
		if (canned == null) {
			canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			canned.createContext("/", ex -> {
				byte[] bytes = cannedBody.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				ex.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(bytes);
				}
			});
			canned.start();
		}
		System.setProperty("http.proxyPort", String.valueOf(canned.getAddress().getPort()));
	}

	/**
	 * Logs the seeded doctor 13800000001 in through the login screen, as a user does, and waits for the sync: the
	 * 4 conversations, then their 11 messages, and the drug table.
	 */
	protected void logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText("13800000001");
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.login_button).performClick();
		MessageRecordsDBService records = new MessageRecordsDBService(login);
		MessagesDBService messages = new MessagesDBService(login);
		DrugsDBService drugs = new DrugsDBService(login);
		idleUntil(() -> login.isFinishing() && records.count(MessageRecords.class, 1) == 4 && messages.count(Message.class) == 11
				&& drugs.isExist(DrugList.class) && !drugs.findAll(DrugList.class).isEmpty());
	}

	/** Runs the step with the stand-in out of reach (the proxy on a closed port) until the app reports the failure. */
	protected static void offline(Runnable step) {
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		ShadowToast.reset();
		step.run();
		idleUntil(() -> "网络错误，请稍后重试".equals(Toasts.latest()));
		System.setProperty("http.proxyPort", port);
	}

	/** Runs the main looper until the condition holds: network answers arrive on other threads. */
	protected static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
