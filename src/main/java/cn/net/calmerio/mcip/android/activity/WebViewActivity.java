/*
 * Shows a web page in a WebView, sending the user's id and token as request headers, and can run a
 * check-in flow on top of it. When started with the "rollcall" extra, it asks the server whether a
 * check-in is open and shows a notice bar. That bar's button opens a QR scanner, and the scanned
 * text is split on '#' and sent to the server. Depending on the server code and the advanced flag,
 * it then takes a photo with the system camera, crops and downscales it, and sends it to a face
 * verification request. On a match it posts the roll-call id back to the server. A shared Handler
 * dismisses the progress HUD after each HTTP call. rcid, isAdvanced and the picture file are kept
 * in the instance state so the flow can continue if the activity is recreated while the camera or
 * cropper is open.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.android.scancode.activity.CaptureActivity;
import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.WebInfo;
import cn.net.calmerio.mcip.android.entity.result.BaseResult;
import cn.net.calmerio.mcip.android.view.ProgressWebView;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.face.util.FaceUtil;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * webview
 */
@ContentView(R.layout.activity_web_view)
public class WebViewActivity extends BaseActivity {
    /**
     * Tag for every Log call in this class.
     */
    private static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Request code for CaptureActivity; its reply carries the scanned text in the "result" extra,
     * read in onActivityResult.
     */
    private final int ROLLCALL_REQUEST_CODE = 1;//点名处理返回码
    @ViewInject(R.id.webview_web)
    private ProgressWebView webView;

    @ViewInject(R.id.textTitle)
    private TextView textTitle;

    @ViewInject(R.id.layout_rollcall_notice)
    private RelativeLayout layoutRollcallNotice;

    /**
     * Shared by every HTTP call here; each call builds a new instance and overwrites this field
     * before posting.
     */
    private RequestParams params;
    /**
     * 原来点名界面
     */
    private boolean isRollcall;
    /**
     * 处理控件消息反馈
     */
    private Handler handler;
    /**
     * Shown on start and before each network or face request. It is dismissed by handler messages
     * 257/258, by onPageFinished, or by the face listener.
     */
    private ZProgressHUD progressHUD;

    /**
     * 进行人脸验证之前的二维码验证的返回信息
     */
    private long rcid;
    /**
     * Set from the third '#'-separated field of the QR text. When true, a 60000 or 60003 answer
     * from the scan check still leads on to face verification.
     */
    private boolean isAdvanced;

    /**
     * Request code for the system camera; the crop step returns under request code 3.
     */
    private final int REQUEST_CAMERA_IMAGE = 2; // 相机拍照

    /**
     * The camera writes its photo here. It is saved in the instance state, and being non-null on
     * recreation means the face flow was under way.
     */
    private File mPictureFile;

    private Bitmap mImage = null;
    /**
     * JPEG bytes at quality 80 that are sent to the face request.
     */
    private byte[] mImageData = null;
    /**
     * Created in validateFace, or again in onCreate after recreation; the request code 3 branch
     * uses it, so it must exist before the crop result arrives.
     */
    private FaceRequest mFaceRequest;
    private WebInfo webInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Precondition: the starting intent must carry a Serializable WebInfo under "webinfo"; its
        // url and title are used right away.
        webInfo = (WebInfo) bundle.getSerializable("webinfo");
        Log.i(TAG, webInfo.getUrl());
        if (savedInstanceState != null) {// 拍照或裁剪时界面被重建，接着人脸验证
            rcid = savedInstanceState.getLong("rcid");
            isAdvanced = savedInstanceState.getBoolean("isAdvanced");
            mPictureFile = (File) savedInstanceState.getSerializable("pictureFile");
            // The face request is not part of the saved state, so it is rebuilt, but only when a
            // photo file shows the face flow had started.
            if (mPictureFile != null) mFaceRequest = new FaceRequest(this);
        }
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putLong("rcid", rcid);
        outState.putBoolean("isAdvanced", isAdvanced);
        outState.putSerializable("pictureFile", mPictureFile);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        isRollcall = false;
        //显示进度条
        progressHUD = ZProgressHUD.getInstance(this);
        progressHUD.show();

        //handler 消息部分
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 258:
                    case 257:
                        if (progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        break;
                }
            }
        };

        // Only pages opened with the "rollcall" extra check for an open check-in and may show the
        // notice bar.
        if (getIntent().getBooleanExtra("rollcall", false)) {
            Log.i(TAG, "进入了点名页面");
            checkRollcall();
        }

        textTitle.setText(webInfo.getTitle());
        webView.getSettings().setJavaScriptEnabled(true);
        // These headers go only with this first load; later links pass through
        // shouldOverrideUrlLoading, which calls loadUrl(url) without them.
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("userid", BaseData.getUserid());
        extraHeaders.put("token", BaseData.getToken());
        webView.loadUrl(webInfo.getUrl(), extraHeaders);
        //覆盖WebViewClient 处理页面跳转
        webView.setWebViewClient(new MyWebViewClient());
    }

    /**
     * 检测是否进入签到页面
     */
    private void checkRollcall() {
        // Authenticated POST with no body; the reply code decides whether the notice bar is shown.
        params = new RequestParams("http://203.0.113.10/mcip/user/isRollcall");
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());

        x.http().post(params, new Callback.CommonCallback<String>() {

            // Obtained when the callback object is built; what stays 0 unless onSuccess or onError
            // sets it.
            Message msg = handler.obtainMessage();
            BaseResult resultJson;

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "通信成功，result：" + result);
                resultJson = JSONObject.parseObject(result, BaseResult.class);
                Log.i(TAG, "resultJson:" + resultJson.getCode());
                msg.what = 257;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
                msg.what = 258;
                Toast.makeText(x.app(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Log.e(TAG, "http请求取消");
            }

            @Override
            public void onFinished() {
                Log.i(TAG, "通信结束");
                // Sent once per call after onSuccess or onError, so the HUD shown in initView is
                // dismissed.
                handler.sendMessage(msg);
                if (resultJson != null) {
                    // Only this code shows the bar and any other code hides it; on an error
                    // resultJson stays null and the bar keeps its current visibility.
                    if (resultJson.getCode().equals("60009")) {//在签到时
                        layoutRollcallNotice.setVisibility(View.VISIBLE);
                    } else {
                        layoutRollcallNotice.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Event(R.id.ivBack)
    private void onBackClick(View view) {
        finish();
    }

    @Event(R.id.btBackRollcall)
    private void intoRollcall(View view) {
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        // The scanner's result comes back in onActivityResult under ROLLCALL_REQUEST_CODE.
        startActivityForResult(intent, ROLLCALL_REQUEST_CODE);
    }

    /**
     * 作用：拦截WebView进入应用程序
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Every link is loaded inside this WebView instead of an external app; returning true
         * tells the WebView the load was handled here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //传递url地址（）
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Dismisses the HUD shown in initView once a page has loaded, if the handler has not
            // done so already.
            if (progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
/**
 * 当 加载网页的 WebView 存在后退页面时，屏蔽系统返回键
 **/
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

            // Back first walks the WebView history; only with no history left does the activity
            // handle the key itself.
            webView.goBack();
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String fileSrc = null;
        // Any non-OK result is ignored for every request code, including a cancelled camera or
        // cropper.
        if (resultCode != RESULT_OK) {
            Log.w(TAG, "页面跳转返回结果不正常");
        } else if (requestCode == ROLLCALL_REQUEST_CODE) {
            parseRollcallCode(data.getStringExtra("result"));
        } else if (requestCode == REQUEST_CAMERA_IMAGE) {
            if (mPictureFile == null) {
                Toast.makeText(x.app(), "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            } else {
                fileSrc = mPictureFile.getAbsolutePath();
                // FaceUtil.cropPicture starts the crop step; its result arrives with request code
                // 3.
                FaceUtil.cropPicture(this, Uri.fromFile(new File(fileSrc)));
            }
        } else if (requestCode == 3) {
            // The cropper may return a bitmap in "data". If so it is saved first, and either way
            // the image path from FaceUtil is read next.
            Bitmap bmp = data.getParcelableExtra("data");
            if (null != bmp) {
                FaceUtil.saveBitmapToFile(x.app(), bmp);
            }

            fileSrc = FaceUtil.getImagePath(x.app());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the size is read and no pixels are decoded.
            options.inJustDecodeBounds = true;
            mImage = BitmapFactory.decodeFile(fileSrc, options);

            // 缩放,图片长宽超过1024的整数倍
            double multiple = Math.max(Math.ceil(Math.max(options.outWidth / 1024.0,
                    options.outHeight / 1024.0)), 1.0);
            // Example: a 2500x1800 photo gives max(2.44, 1.76) = 2.44, ceil gives 3, so
            // inSampleSize is 3, which BitmapFactory rounds down to 2. An 800x600 photo gives
            // 0.78, ceil gives 1, and the floor of 1.0 keeps it at 1.
            options.inSampleSize = (int) multiple;
            options.inJustDecodeBounds = false;
            mImage = BitmapFactory.decodeFile(fileSrc, options);

            if (mImage == null) {
                Toast.makeText(x.app(), "图片信息无法正常获取！", Toast.LENGTH_SHORT).show();
            } else {
                // Reads the picture's rotation from FaceUtil; a non-zero angle rotates the bitmap
                // before it is encoded.
                int degree = FaceUtil.readPictureDegree(fileSrc);
                if (degree != 0) {// 旋转照片角度，防止头像横着显示
                    mImage = FaceUtil.rotateImage(degree, mImage);
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                mImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                mImageData = baos.toByteArray();

                progressHUD.show();
                // The user id serves as auth_id and sst selects verify. The reply reaches
                // mRequestListener, which passes it to verify().
                mFaceRequest.setParameter("auth_id", BaseData.getUserid());
                mFaceRequest.setParameter("sst", "verify");
                mFaceRequest.sendRequest(mImageData, mRequestListener);
            }
        }
    }

    /**
     * 对二维码详细信息 筛选提取
     */
    private void parseRollcallCode(String info) {
        progressHUD.show();

        // Expected form is rcid#code#flag, e.g. "123#abc#1" gives rcid 123 and isAdvanced true;
        // any flag other than 1 gives false.
        String[] infos = info.split("#");
        try {
            rcid = Long.parseLong(infos[0]);
            String secondCode = infos[1];
            isAdvanced = Integer.parseInt(infos[2]) == 1;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {// 不是点名二维码
            progressHUD.dismiss();
            Toast.makeText(x.app(), "扫描二维码失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // The whole raw scan text is sent, not the parsed fields.
        validateCode(info);
    }

    /**
     * 服务器检验二维码信息
     */
    private void validateCode(String info) {
        params = new RequestParams("http://203.0.113.10/mcip/rollcall/getScancode");
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());
        params.addBodyParameter("info", info);

        x.http().post(params, new Callback.CommonCallback<String>() {

            Message msg = handler.obtainMessage();
            BaseResult resultJson;

            @Override
            public void onSuccess(String result) {
                resultJson = JSONObject.parseObject(result, BaseResult.class);
                msg.what = 257;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
                msg.what = 258;
                Toast.makeText(x.app(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                handler.sendMessage(msg);
                if (resultJson == null) {
                    return;
                }
                //60003,二维码签到成功  60004 需要验证人脸
                if (resultJson.getCode().equals("60000") || resultJson.getCode().equals("60003")) {
                    if (!isAdvanced) {
                        Toast.makeText(x.app(), "二维码验证成功！签到成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(x.app(), "二维码验证成功！请进行人脸验证", Toast.LENGTH_SHORT).show();
                        validateFace();
                    }
                } else if (resultJson.getCode().equals("60004")) {//是否需要人脸验证
                    Toast.makeText(x.app(), "二维码验证成功！请进行人脸验证", Toast.LENGTH_SHORT).show();
                    validateFace();
                } else {
                    Toast.makeText(x.app(), "扫描二维码失败，错误码：" + resultJson.getCode(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 调用相机拍摄进行人脸验证
     */
    private void validateFace() {
        // 拍照，保存照片
        mPictureFile = new File(Environment.getExternalStorageDirectory(), "picture"
                + System.currentTimeMillis() / 1000 + ".jpg");
        Intent mIntent = new Intent();
        // 指定开启系统相机的Action
        mIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size photo to mPictureFile, named from the current time in
        // seconds.
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPictureFile));
        mIntent.putExtra("orientation", 0);
        // A fresh face request is made for each attempt, before the camera starts.
        mFaceRequest = new FaceRequest(this);
        startActivityForResult(mIntent, REQUEST_CAMERA_IMAGE);
    }

    /**
     * 人脸验证请求的监听类
     */
    private RequestListener mRequestListener = new RequestListener() {
        @Override
        public void onEvent(int eventType, Bundle eventParams) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            // The reply has arrived, so the HUD shown before sendRequest is dismissed.
            if (progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            String result = null;
            try {
                // The buffer is decoded as UTF-8 JSON; only replies whose sst is "verify" go on to
                // verify().
                result = new String(buffer, "utf-8");

                Log.d("FaceDemo", result);
                JSONObject object = JSONObject.parseObject(result);
                // 获取sst
                String sst = object.getString("sst");
                if ("verify".equals(sst)) {
                    verify(object);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
            }
        }

        @Override
        public void onCompleted(SpeechError error) {
            if (progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            if (null != error) {
                // Error 10121 gets its own message; every other error shows the SDK's plain
                // description.
                switch (error.getErrorCode()) {
                    case 10121:
                        Toast.makeText(x.app(), "authid已经被注册，请更换后再试", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(x.app(), error.getPlainDescription(true), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    /**
     * 验证的结果
     */
    private void verify(JSONObject obj) throws JSONException {
        // A match needs ret 0, rst "success" and verf true; any other combination shows the same
        // failure toast.
        int ret = obj.getIntValue("ret");
        if (ret != 0) {
            Toast.makeText(x.app(), "验证人脸失败，请重试", Toast.LENGTH_SHORT).show();
        } else {
            if ("success".equals(obj.get("rst"))) {
                if (obj.getBoolean("verf")) {
                    verifyFaceSuccess();
                } else {
                    Toast.makeText(x.app(), "验证人脸失败，请重试", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(x.app(), "验证人脸失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 人脸验证成功后进行检测
     */
    private void verifyFaceSuccess() {
        Log.i(TAG, "人脸验证成功！");
        // Posts the rcid kept from the scanned code, so this step depends on parseRollcallCode
        // having run or on rcid being restored from the saved state.
        params = new RequestParams("http://203.0.113.10/mcip/rollcall/verifyFace");
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());
        params.addBodyParameter("rcid", String.valueOf(rcid));
        Log.i(TAG, "verifyFace的param:" + params.toJSONString());
        progressHUD.show();
        x.http().post(params, new Callback.CommonCallback<String>() {

            Message msg = handler.obtainMessage();
            BaseResult resultJson;

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "记录人脸验证结果成功");
                resultJson = JSONObject.parseObject(result, BaseResult.class);
                Log.i(TAG, "转化JSON结束，resultJson:" + resultJson.getMsg());
                msg.what = 257;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
                msg.what = 258;
                Toast.makeText(x.app(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                handler.sendMessage(msg);
                Log.i(TAG, "人脸验证成功记录结束");
                if (resultJson == null) {
                    return;
                }
                // Only 60000 counts as a completed check-in here; any other code is shown with the
                // failure toast.
                if (resultJson.getCode().equals("60000")) {
                    Log.i(TAG, "弹框");
                    Toast.makeText(x.app(), "人脸验证成功！签到成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(x.app(), "人脸验证失败，错误码：" + resultJson.getCode(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
