/*
 * Decodes the image named by the intent's data URI and shows it, then on btnCrop cuts the largest
 * centred square and writes it as JPEG to the file path of EXTRA_OUTPUT. Read and write failures
 * both end the screen through finishWithError, so the caller sees Crop.RESULT_ERROR.
 */
package cn.net.calmerio.mcip.android.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.BaseActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 裁剪界面：显示源图片(Intent的data)，完成时把居中的正方形区域写入EXTRA_OUTPUT指定的文件URI地址。
 * 结果：RESULT_OK(EXTRA_OUTPUT为输出文件的路径，ImageView按路径读取)，取消时RESULT_CANCELED，出错时Crop.RESULT_ERROR(extra "error")。
 */
@ContentView(R.layout.activity_crop_image)
public class CropImageActivity extends BaseActivity {
	@ViewInject(R.id.cropImage)
	private ImageView cropImage;

	/**
	 * Kept after onCreate so onDone can crop without decoding the image again.
	 */
	private Bitmap source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			source = BitmapFactory.decodeStream(in);
			if (source == null) {
				// decodeStream returns null for data it cannot decode; raising IOException sends
				// that case down the same error path as a failed read.
				throw new IOException("无法读取图片");
			}
			cropImage.setImageBitmap(source);
		} catch (IOException e) {
			finishWithError(e);
		}
	}

	@Event(R.id.btnCrop)
	private void onDone(View view) {
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The side is the shorter edge: for 1200x800 it is 800, giving a left offset of
		// (1200-800)/2 = 200 and a top offset of 0.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
		try (OutputStream out = new FileOutputStream(output.getPath())) {
			// Quality 90 on the 0-100 JPEG scale.
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			finishWithError(e);
			return;
		}
		// Returned as a scheme-less URI built from the file path, not the output URI that came in.
		setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(output.getPath())));
		finish();
	}

	/**
	 * 取消：未设置结果即返回RESULT_CANCELED
	 */
	@Event(R.id.btnCancel)
	private void onCancel(View view) {
		finish();
	}

	private void finishWithError(Throwable e) {
		setResult(Crop.RESULT_ERROR, new Intent().putExtra("error", e));
		finish();
	}
}
