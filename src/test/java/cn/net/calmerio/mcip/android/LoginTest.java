/*
 * Robolectric tests of the login screen against the local server: correct credentials, wrong
 * password and empty password, and a stored live session that skips the form. Each test starts
 * from the cleared database and BaseData that AppTestBase sets up. A successful login is judged by
 * the activity finishing, the next activity, BaseData, and the session row saved in the xUtils
 * database.
 */
package cn.net.calmerio.mcip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.CoreActivity;
import cn.net.calmerio.mcip.android.activity.LoginActivity;
import cn.net.calmerio.mcip.android.application.MyApplication;
import cn.net.calmerio.mcip.android.db.Users;
import cn.net.calmerio.mcip.android.entity.BaseData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

public class LoginTest extends AppTestBase {

	/**
	 * Fills both fields and presses the button through click, which waits out xUtils' click
	 * interval before pressing.
	 */
	private LoginActivity submit(String userid, String upass) throws InterruptedException {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((TextView) login.findViewById(R.id.textNumber)).setText(userid);
		((TextView) login.findViewById(R.id.textPass)).setText(upass);
		click(login.findViewById(R.id.btnLogin));
		return login;
	}

	@Test
	public void studentLogsInAndReachesTheMainScreen() throws Exception {
		LoginActivity login = submit("1000000001", "123456");
		// The login answer arrives asynchronously, so the test runs the looper until the activity
		// has finished before reading what it started.
		waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(CoreActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1000000001", BaseData.getUserid());
		// The live session is taken to be the row whose uexittime is 0; its token must match the
		// one kept in BaseData.
		Users session = x.getDb(((MyApplication) RuntimeEnvironment.getApplication()).getDaoConfig())
				.selector(Users.class).where("uexittime", "=", 0).findFirst();
		assertEquals(BaseData.getToken(), session.getUtoken());

		// Opening the main screen with the intent login started shows that the session alone is
		// enough: the title shows a week such as "第3周".
		CoreActivity core = Robolectric.buildActivity(CoreActivity.class, next).setup().get();
		assertTrue(((TextView) core.findViewById(R.id.text_title)).getText().toString().matches("第\\d+周"));
	}

	@Test
	public void wrongPasswordStaysOnTheForm() throws Exception {
		// A wrong password is rejected with a toast; no finish happens and the token stays null
		// from the fresh state.
		LoginActivity login = submit("1000000001", "654321");
		assertEquals("学号/工号或密码错误", toast());
		assertFalse(login.isFinishing());
		assertNull(BaseData.getToken());
	}

	@Test
	public void emptyFieldStaysOnTheForm() throws Exception {
		// An empty password gives a different message from a wrong one.
		LoginActivity login = submit("1000000001", "");
		assertEquals("请输入学号/工号和密码", toast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void liveSessionOpensTheMainScreenWithoutTheForm() throws Exception {
		// login only fills BaseData, so a session row with the same token is saved by hand to
		// mimic an earlier sign-in.
		login("1000000002");
		Users session = new Users();
		session.setUserid("1000000002");
		session.setUtoken(BaseData.getToken());
		x.getDb(((MyApplication) RuntimeEnvironment.getApplication()).getDaoConfig()).save(session);
		// Clearing the user id means the last assertion can only pass if the activity itself
		// restores it from the stored row.
		BaseData.setUserid(null);

		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// With a live row in the database the activity starts the main screen and finishes during
		// setup, without waiting for input.
		assertTrue(login.isFinishing());
		assertEquals(CoreActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1000000002", BaseData.getUserid());
	}
}
