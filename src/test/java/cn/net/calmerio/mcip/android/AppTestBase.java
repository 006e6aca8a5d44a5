package cn.net.calmerio.mcip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.net.calmerio.mcip.android.activity.CoreActivity;
import cn.net.calmerio.mcip.android.application.MyApplication;
import cn.net.calmerio.mcip.android.db.Users;
import cn.net.calmerio.mcip.android.entity.BaseData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.FaceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import server.StubServer;

/** Starts the server stand-in with its seed data and gives each test a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void freshState() throws Exception {
		// Runs before every test. reset brings back the seed data so tests never see each other's
		// writes.
		StubServer.start();
		StubServer.reset();
		// the face service stand-in keeps the registered faces in the process
		Field faces = FaceRequest.class.getDeclaredField("faces");
		// The face library keeps registered faces in a static map, so they outlive a test unless
		// it is cleared.
		faces.setAccessible(true);
		((Map<?, ?>) faces.get(null)).clear();
		// xUtils keeps the first Application of the JVM; each test has its own
		Field app = x.Ext.class.getDeclaredField("app");
		app.setAccessible(true);
		// Points xUtils at this test's Application. Otherwise it keeps the first one and that
		// one's database.
		app.set(null, RuntimeEnvironment.getApplication());
		// Stored sessions are deleted so the login screen does not skip its form.
		x.getDb(((MyApplication) RuntimeEnvironment.getApplication()).getDaoConfig()).delete(Users.class);
		// BaseData is static and outlives each test.
		BaseData.setUserid(null);
		BaseData.setToken(null);
		BaseData.setUpic(null);
	}

	/** Logs in through the server's login call and keeps the session in BaseData. */
	protected static void login(String userid) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://203.0.113.10/mcip/user/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Values are not URL-encoded, so userid must be plain letters and digits.
			out.write(("userid=" + userid + "&upass=123456").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			JSONObject result = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// Any other code fails the test here.
			assertEquals("60000", result.getString("code"));
			BaseData.setUserid(userid);
			BaseData.setToken(result.getJSONObject("data").getString("token"));
		}
	}

	/** Runs the main looper, where xUtils answers, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// xUtils posts its answers to the main looper, which runs only when idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a toast and returns its text. */
	protected static String toast() throws InterruptedException {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in and opens the main screen. */
	protected static CoreActivity core(String userid) throws Exception {
		login(userid);
		return Robolectric.buildActivity(CoreActivity.class).setup().get();
	}

	/** Clicks as a user does: xUtils drops an @Event click within 300 ms of the one before; answers that came meanwhile reach their views first. */
	protected static void click(View v) throws InterruptedException {
		Thread.sleep(310);
		// Idles the looper once, so pending answers reach their views before the click.
		waitFor(() -> true);
		v.performClick();
	}

	/** Taps the list's or grid's item as a user does: xUtils drops an item click within 300 ms of the one before. */
	protected static void tap(AdapterView<?> list, int position) throws InterruptedException {
		Thread.sleep(310);
		// Unlike click, pending answers are not delivered first. The view is null and the id is 0.
		list.performItemClick(null, position, 0);
	}

	/** The text of the TextView with that id under root. */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Calls rest/<call> of the server as the logged-in user and returns its data. */
	protected static Object rest(String call, String path, String data) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://203.0.113.10/mcip/rest/" + call).openConnection();
		// The session travels in headers, so login must have run first.
		c.setRequestProperty("userid", BaseData.getUserid());
		c.setRequestProperty("token", BaseData.getToken());
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("path=" + URLEncoder.encode(path, StandardCharsets.UTF_8) + "&data=" + URLEncoder.encode(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			// Only the data member is returned. The answer's code is not checked.
			return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("data");
		}
	}

	/** A step of a test. */
	protected interface Step {
		void run() throws Exception;
	}

	/** Runs the step while the server can't be reached: the proxy points at a closed port. */
	protected static void unreachable(Step step) throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Requests go through the proxy named by http.proxyPort. Port 1 is closed, so every
		// request fails to connect.
		System.setProperty("http.proxyPort", "1");
		try {
			step.run();
		} finally {
			// Restored even when the step throws, so later tests reach the server again.
			System.setProperty("http.proxyPort", port);
		}
	}

	/** The rows that rest/get gives for the path. */
	protected static List<JSONObject> rows(String path) throws IOException {
		// The answer's data must be a JSON array.
		return ((JSONArray) rest("get", path, "")).toJavaList(JSONObject.class);
	}
}
