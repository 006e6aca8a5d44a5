package cn.net.calmerio.mcip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.net.calmerio.mcip.android.application.MyApplication;
import cn.net.calmerio.mcip.android.db.Users;
import cn.net.calmerio.mcip.android.entity.BaseData;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.FaceRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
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
		StubServer.start();
		StubServer.reset();
		// the face service stand-in keeps the registered faces in the process
		Field faces = FaceRequest.class.getDeclaredField("faces");
		faces.setAccessible(true);
		((Map<?, ?>) faces.get(null)).clear();
		// xUtils keeps the first Application of the JVM; each test has its own
		Field app = x.Ext.class.getDeclaredField("app");
		app.setAccessible(true);
		app.set(null, RuntimeEnvironment.getApplication());
		x.getDb(((MyApplication) RuntimeEnvironment.getApplication()).getDaoConfig()).delete(Users.class);
		BaseData.setUserid(null);
		BaseData.setToken(null);
		BaseData.setUpic(null);
	}

	/** Logs in through the server's login call and keeps the session in BaseData. */
	protected static void login(String userid) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://203.0.113.10/mcip/user/login").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("userid=" + userid + "&upass=123456").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			JSONObject result = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("60000", result.getString("code"));
			BaseData.setUserid(userid);
			BaseData.setToken(result.getJSONObject("data").getString("token"));
		}
	}

	/** Runs the main looper, where xUtils answers, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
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
}
