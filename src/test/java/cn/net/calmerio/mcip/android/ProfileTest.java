package cn.net.calmerio.mcip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.CoreActivity;
import cn.net.calmerio.mcip.android.activity.PersonalCenterActivity;
import cn.net.calmerio.mcip.android.entity.BaseData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class ProfileTest extends AppTestBase {

	/** the user's row as the server keeps it */
	private static JSONObject user() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://203.0.113.10/mcip/rest/get?path="
					+ URLEncoder.encode("users?userid=eq." + BaseData.getUserid(), StandardCharsets.UTF_8)).openConnection();
			c.setRequestProperty("userid", BaseData.getUserid());
			c.setRequestProperty("token", BaseData.getToken());
			try (InputStream in = c.getInputStream()) {
				return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data").getJSONObject(0);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** the screen that the activity started last */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void personalCenterShowsTheUsersData() throws Exception {
		login("1000000001");
		CoreActivity core = Robolectric.buildActivity(CoreActivity.class).setup().get();
		core.findViewById(R.id.civ_title_avatar).performClick();
		PersonalCenterActivity center = next(core, PersonalCenterActivity.class);
		waitFor(() -> text(center, R.id.textName).length() > 0);
		assertEquals("小张", text(center, R.id.textName));
		assertEquals("男", text(center, R.id.textSex));
		assertEquals(String.valueOf(Period.between(LocalDate.of(2003, 5, 12), LocalDate.now()).getYears()), text(center, R.id.textAge));
		assertEquals("软件工程1班", text(center, R.id.textClass));
		assertEquals("计算机学院", text(center, R.id.textCollege));
		assertEquals("江苏", text(center, R.id.textProvince));
		assertEquals("南京", text(center, R.id.textCity));
		assertEquals("好好学习", text(center, R.id.textSignature));
		assertEquals(View.GONE, center.findViewById(R.id.btnFaceCollect).getVisibility());
	}

	/** opens the personal center and waits for the user's data */
	private static PersonalCenterActivity center() throws Exception {
		PersonalCenterActivity center = Robolectric.setupActivity(PersonalCenterActivity.class);
		waitFor(() -> text(center, R.id.textName).length() > 0);
		return center;
	}

	/** takes the photo with the camera and crops it on the system crop screen */
	private static void collectFace(Activity center) throws Exception {
		center.findViewById(R.id.btnFaceCollect).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(center).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertNull(camera.intent.getComponent());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = new FileOutputStream(photo.getPath())) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(center).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(center).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(photo, crop.intent.getData());
		shadowOf(center).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void faceCollectionRegistersTheFaceOnce() throws Exception {
		login("1000000002");
		PersonalCenterActivity center = center();
		assertEquals(View.VISIBLE, center.findViewById(R.id.btnFaceCollect).getVisibility());
		collectFace(center);
		assertEquals("采集人脸成功", toast());
		assertEquals(View.GONE, center.findViewById(R.id.btnFaceCollect).getVisibility());
		waitFor(() -> user().getIntValue("ustate") == 0);

		// the server forgets the face, the face service does not
		StubServer.reset();
		ShadowToast.reset();
		login("1000000002");
		PersonalCenterActivity again = center();
		collectFace(again);
		assertEquals("error:userid已经被注册！", toast());
		assertEquals(View.VISIBLE, again.findViewById(R.id.btnFaceCollect).getVisibility());
	}
}
