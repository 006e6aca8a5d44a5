/*
 * Launches the camera app to take a photo into a fixed cache file, then reads a QR code from that
 * photo with ZXing and returns its text to the caller. onCreate picks the file and starts the
 * camera once. onActivityResult runs decode when the camera reports success and turns the outcome
 * into this activity's own result before finishing.
 */
package cn.net.calmerio.android.scancode.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

/**
 * 扫描二维码：由相机应用拍照，再识别照片中的二维码，结果放在 extra "result" 中返回
 */
public class CaptureActivity extends Activity {

	private static final int REQUEST_CODE_CAMERA = 1;

	/**
	 * Rebuilt in every onCreate from the same path, so onActivityResult reads the file the camera
	 * was told to write even after the activity is recreated.
	 */
	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File dir = getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache directory is the fallback.
		photo = new File(dir != null ? dir : getCacheDir(), "scancode.jpg");
		// 界面重建时相机已经打开，不再重复打开
		if (savedInstanceState == null) {
			// Removes any earlier shot so decode never reads a photo left from a previous scan.
			photo.delete();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, REQUEST_CODE_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked; this activity starts only the one camera request.
		String text = resultCode == RESULT_OK ? decode() : null;
		if (text != null) {
			setResult(RESULT_OK, new Intent().putExtra("result", text));
		} else {
			// The toast appears only when a photo was taken but held no readable code; a cancelled
			// camera returns without one.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
			}
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/** 识别照片中的二维码，没有时返回 null */
	private String decode() {
		Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One ARGB int per pixel, row by row, as RGBLuminanceSource expects; a 4000x3000 photo
		// needs 12,000,000 ints.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
