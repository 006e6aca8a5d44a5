/*
 * Lets the user pick an image, crop it, preview it and upload it as the new avatar. Picking starts
 * Crop, and onActivityResult routes the pick to beginCrop, which writes the crop to a timestamped
 * file in a Temp cache folder; the cropped URI is then shown in mImageView. Confirming compresses
 * the shown bitmap, encodes it as Base64 PNG and sends it in a patch of the user's row. On a 60000
 * reply it updates the local Users record, BaseData and the avatar views held by other screens,
 * then the handler either closes the screen or shows a retry toast. The Temp folder is deleted in
 * onDestroy.
 */
package cn.net.calmerio.mcip.android.activity;

import Decoder.BASE64Encoder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.application.MyApplication;
import cn.net.calmerio.mcip.android.cropimage.Crop;
import cn.net.calmerio.mcip.android.cropimage.FileUtils;
import cn.net.calmerio.mcip.android.db.Users;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.NoticeItem;
import cn.net.calmerio.mcip.android.fragment.HomeFragment;
import cn.net.calmerio.mcip.android.fragment.NoticeFragment;
import cn.net.calmerio.mcip.android.kit.CommonKit;

import com.alibaba.fastjson.JSON;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.xutils.DbManager;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 修改头像Activity。
 * 
 */
@ContentView(R.layout.activity_change_head_portrait)
public class ChangeHeadPortraitActivity extends BaseActivity {
	private static final String TAG = ChangeHeadPortraitActivity.class.getSimpleName();
	// 展示图片容器
	@ViewInject(R.id.imgNewHeadPortrait)
	private ImageView mImageView;

	@ViewInject(R.id.btnPickImg)
	private Button btnPickImg;

	// 上传后的图片数据(base64格式)
	String imagecode = "";
	// 临时文件地址
	private File mTempDir;
	// http请求参数
	private RequestParams params;
	// Handler工具用于与线程通信
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Crop output files go in this folder, which is removed again in onDestroy.
		mTempDir = new File(getExternalCacheDir(), "Temp");
		if (!mTempDir.exists()) {
			mTempDir.mkdirs();
		}

	}

	/**
	 * 选取图片
	 * 
	 * @param v
	 */
	@Event(R.id.btnPickImg)
	private void pickImage(View v) {
		Crop.pickImage(this);
	}

	/**
	 * 取消修改上次保存的图片
	 * 
	 * @param v
	 */
	@Event(R.id.btnCancelNewHeadPortrait)
	private void cancel(View v) {
		finish();
	}

	/**
	 * 确认修改图片
	 * 
	 * @param v
	 */
	@Event(R.id.btnSureNewHeadPortrait)
	private void confirm(View v) {
		if (mImageView.getDrawable() == null) {
			finish();// 未选取新图片时直接返回
		} else {
			saveImage();
		}
	}

	/**
	 * 获取到图片再裁剪
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		// RESULT_ERROR is let through so handleCrop can show the crop error. A cancelled pick or
		// crop does nothing.
		if (resultCode == RESULT_OK || resultCode == Crop.RESULT_ERROR) {
			if (requestCode == Crop.REQUEST_PICK) {
				beginCrop(result.getData());
			} else if (requestCode == Crop.REQUEST_CROP) {
				handleCrop(resultCode, result);
			}
		}
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			mImageView.setImageURI(Crop.getOutput(result));
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 开始裁剪图片
	 * 
	 * @param source
	 *            为图片所在的URI地址
	 */
	private void beginCrop(Uri source) {
		// The millisecond timestamp gives each crop its own file name inside the Temp folder.
		String fileName = "Temp_" + System.currentTimeMillis();
		File tmpFile = new File(mTempDir, fileName);
		Uri outputUri = Uri.fromFile(tmpFile);
		new Crop(source).output(outputUri).setCropType(true).start(this);
	}

	/**
	 * 上传修改的头像
	 */
	@SuppressLint("HandlerLeak")
	private void saveImage() {
		/**
		 * 显示进度框
		 */
		final ZProgressHUD progressHUD = ZProgressHUD.getInstance(this);
		progressHUD.show();

		// Both codes dismiss the progress box. 257 closes the screen, while 258 keeps it open for
		// another try.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 257) {
					finish();
				} else if (msg.what == 258) {
					Toast.makeText(ChangeHeadPortraitActivity.this, "修改失败，请重试", Toast.LENGTH_SHORT).show();
				}
				progressHUD.dismiss();
			};
		};

		// 获取本地数据库SQLite管理者
		MyApplication app = (MyApplication) this.getApplication();
		DbManager.DaoConfig dao = app.getDaoConfig();
		DbManager db = x.getDb(dao);

		// The cast requires a BitmapDrawable in mImageView. The bitmap passes through
		// CommonKit.comp before PNG encoding.
		Bitmap image = CommonKit.comp(((BitmapDrawable) mImageView.getDrawable()).getBitmap());
		// 用于缓冲输出数据
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 将bitmap压缩成PNG编码，质量为100%存储
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// 获取二进制数组
		byte[] buf = baos.toByteArray();
		// base64编码
		BASE64Encoder encoder = new BASE64Encoder();
		// Kept in a field because onFinished writes the same text to the local row and to the
		// notice items.
		imagecode = encoder.encode(buf);

		// 利用post请求更新服务器上的数据库的字段的图片信息
		String jsonData = "{\"upic\":_upic}".replace("_upic", JSON.toJSONString(imagecode));
		setPatchRequestInfo(jsonData);

		x.http().post(params, new CommonCallback<String>() {
			private boolean isSuccess;

			@Override
			public void onCancelled(CancelledException ce) {
				Log.i(TAG, "http取消：" + ce.getLocalizedMessage());
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
			}

			@Override
			public void onFinished() {
				// isSuccess defaults to false, so only a 60000 reply reaches the local update;
				// error and cancel paths send 258.
				Message msg = handler.obtainMessage();
				if (isSuccess) {
					msg.what = 257;
					// 服务器保存成功后，将新头像保存到本地SQLite数据库
					Users users;
					try {
						// Takes the first Users row for this user whose uexittime is 0. If none
						// matches, only the server copy changes.
						users = db.selector(Users.class).where("userid", "=", BaseData.getUserid()).and("uexittime", "=", 0).findFirst();
						if (users != null) {
							users.setUheadportrait(imagecode);
							// BaseData gets the bitmap from the view, not the one passed through
							// comp, while the row stores the encoded text.
							BaseData.setUpic(((BitmapDrawable) mImageView.getDrawable()).getBitmap());
							db.update(users);
						}
					} catch (DbException e) {
						Log.e(TAG, "插入头像至本地数据库失败：" + e.getLocalizedMessage());
					}
					// Runs even when the local row was missing or its update failed.
					updateGlobalHeadImg();
				} else {
					msg.what = 258;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "通信结果为：" + result);
				isSuccess = "60000".equals(JSON.parseObject(result).getString("code"));
			}
		});
	}

	/**
	 * 设置patch请求的参数
	 * 
	 * @param jsonStr
	 *            以json的方式指定修改的数据
	 */
	private void setPatchRequestInfo(String jsonStr) {
		params = new RequestParams("http://203.0.113.10/mcip/rest/patch");
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", "users?userid=eq._userid".replace("_userid", BaseData.getUserid()));
		params.addBodyParameter("data", jsonStr);
	}

	/**
	 * 修改成功后修改其他Activity或Fragment内的提醒头像
	 */
	private void updateGlobalHeadImg() {
		// Each target is a static reference exposed by another screen and is null-checked before
		// use.
		if (CoreActivity.getHeadImg() != null) {
			CoreActivity.getHeadImg().setImageDrawable(mImageView.getDrawable());
		}
		if (HomeFragment.getHeadImg() != null) {
			HomeFragment.getHeadImg().setImageDrawable(mImageView.getDrawable());
		}
		// Every notice item gets the new Base64 picture, then the adapter redraws the list.
		if (NoticeFragment.getNoticeAdapter() != null && NoticeFragment.getOutNoticeItems() != null) {
			for (NoticeItem item : NoticeFragment.getOutNoticeItems()) {
				item.setUpic(imagecode);
			}
			NoticeFragment.getNoticeAdapter().notifyDataSetChanged();
		}
		if (PersonalCenterActivity.getImgHead() != null) {
			PersonalCenterActivity.getImgHead().setImageDrawable(mImageView.getDrawable());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the whole Temp folder, together with every crop file made while this screen was
		// open.
		if (mTempDir.exists()) {
			FileUtils.deleteFile(mTempDir);
		}
	}

	/**
	 * 触发返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
