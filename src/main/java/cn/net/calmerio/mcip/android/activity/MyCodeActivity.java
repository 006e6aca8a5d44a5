/*
 * Shows the current user id as text and as a QR code, drawing ZXing's module matrix into a 400x400
 * black-and-white bitmap. If encoding fails, only the text appears and the error is logged.
 */
package cn.net.calmerio.mcip.android.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.BaseData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/** 我的二维码：内容为用户的学号/工号 */
@ContentView(R.layout.activity_my_code)
public class MyCodeActivity extends BaseActivity {

	private static final String TAG = MyCodeActivity.class.getSimpleName();
	/**
	 * Width and height in pixels passed to the encoder, which scales the code's modules up to this
	 * size.
	 */
	private static final int SIZE = 400;

	@ViewInject(R.id.imgCode)
	private ImageView imgCode;
	@ViewInject(R.id.textCode)
	private TextView textCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		textCode.setText(BaseData.getUserid());
		try {
			BitMatrix matrix = new QRCodeWriter().encode(BaseData.getUserid(), BarcodeFormat.QR_CODE, SIZE, SIZE);
			// 400x400 gives 160,000 pixels; the loop fills them row by row, so index y*SIZE+x
			// matches createBitmap's row width of SIZE.
			int[] pixels = new int[SIZE * SIZE];
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					// A set bit in the matrix is a dark module of the code.
					pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			imgCode.setImageBitmap(Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888));
		} catch (WriterException e) {
			Log.e(TAG, "生成二维码失败：" + e.getLocalizedMessage());
		}
	}

	@Event(R.id.btnBack)
	private void onBackClick(View view) {
		finish();
	}
}
