/*
 * Builds the intent for CropImageActivity: the source URI goes in as data and the output URI as
 * EXTRA_OUTPUT, then start launches it under REQUEST_CROP. The static helpers read the output URI
 * or the error back out of the returned intent, and pickImage starts the system picker under
 * REQUEST_PICK.
 */
package cn.net.calmerio.mcip.android.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 图片裁剪：选取图片，打开裁剪界面CropImageActivity，并取回裁剪结果。
 */
public class Crop {
	public static final int REQUEST_PICK = 9162;
	public static final int REQUEST_CROP = 6709;
	/**
	 * Result code CropImageActivity sets when reading or writing fails; the Throwable is in the
	 * "error" extra.
	 */
	public static final int RESULT_ERROR = 404;

	private final Intent cropIntent = new Intent();

	/**
	 * @param source
	 *            要裁剪的图片的URI地址
	 */
	public Crop(Uri source) {
		cropIntent.setData(source);
	}

	/**
	 * 裁剪结果保存的URI地址
	 */
	public Crop output(Uri output) {
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return this;
	}

	/**
	 * 裁剪类型：圆形(true)或方形；两者都裁剪出1:1的正方形图片
	 */
	public Crop setCropType(boolean isCircle) {
		return this;
	}

	/**
	 * 打开裁剪界面，结果以REQUEST_CROP返回
	 */
	public void start(Activity activity) {
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}

	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra("error");
	}

	/**
	 * 从相册等选取一张图片，结果以REQUEST_PICK返回
	 */
	public static void pickImage(Activity activity) {
		activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
	}
}
