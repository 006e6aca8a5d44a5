/*
 * Shows the signed-in user's profile and lets a user who has not yet enrolled register their face.
 * Creation sets the avatar, shows a progress HUD and fetches the user row through a GET proxy. The
 * xUtils callback parses the reply into personData in onFinished and posts 257 on success or 258
 * on failure to a Handler, which fills the text views and dismisses the HUD. A visible collect
 * button launches the camera; the photo is cropped, downscaled, rotated and JPEG-encoded, then
 * sent to the face service for registration. A successful "reg" reply hides the button and sends
 * an update setting ustate to 0.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.PersonCenterData;
import cn.net.calmerio.mcip.android.kit.CommonKit;
import cn.net.calmerio.mcip.android.view.CircleImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.face.util.FaceUtil;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_personal_center)
public class PersonalCenterActivity extends BaseActivity {
    private static final String TAG = PersonalCenterActivity.class.getSimpleName();

    /**
     * Recreated on every beginTask call; both HTTP callbacks post to it in onFinished, so a
     * request must not start before beginTask has assigned it.
     */
    private Handler handler;
    private ZProgressHUD progressHUD;
    /**
     * Shared by both request setters; each setter replaces it, so a request has to be sent before
     * the next setter call overwrites it.
     */
    private RequestParams params;

    //人脸识别工具类
    private FaceRequest mFaceRequest;
    private Bitmap mImage = null;
    /**
     * JPEG bytes of the cropped, downscaled and rotated photo, handed to the face request.
     */
    private byte[] mImageData = null;
    /**
     * Target file the camera writes into; null until the collect button has been tapped once.
     */
    private File mPictureFile;

    /**
     * Request code passed to the camera intent and matched again in onActivityResult.
     */
    private final int REQUEST_CAMERA_IMAGE = 1;

    private PersonCenterData personData;
    /**
     * Copied from personData in filldata; 0 hides the face-collect button and divider.
     */
    private int ustate;

    @ViewInject(R.id.img_avatar)
    private CircleImageView imgAvatar;

    /**
     * Static handle to the avatar view of the most recently initialised instance, exposed through
     * getImgHead so other code can change the picture; onDestroy clears it only while it still
     * points at this instance's view.
     */
    private static CircleImageView imgHead;

    @ViewInject(R.id.textName)
    private TextView textName;
    @ViewInject(R.id.textSex)
    private TextView textSex;
    @ViewInject(R.id.textAge)
    private TextView textAge;
    @ViewInject(R.id.textClass)
    private TextView textClass;
    @ViewInject(R.id.textCollege)
    private TextView textCollege;
    @ViewInject(R.id.textProvince)
    private TextView textProvince;
    @ViewInject(R.id.textCity)
    private TextView textCity;
    @ViewInject(R.id.textSignature)
    private TextView textSignature;

    @ViewInject(R.id.btnFaceCollect)
    private Button collectFace;

    @ViewInject(R.id.divider)
    private View divider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // Uses the cached avatar bitmap when one exists, otherwise the bundled head drawable.
        if (BaseData.getUpic() != null) {
            imgAvatar.setImageBitmap(BaseData.getUpic());
        } else {
            imgAvatar.setImageResource(R.drawable.head);
        }
        imgHead = imgAvatar;

        //初始化人脸识别的请求
        mFaceRequest = new FaceRequest(this);

        beginTask();
    }


    @SuppressLint("HandlerLeak")
    private void beginTask() {
        progressHUD = ZProgressHUD.getInstance(this);
        progressHUD.show();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only 257 and 258 are acted on; a message with any other what value, such as the
                // default 0, leaves the views and the HUD unchanged.
                if (msg.what == 258 || msg.what == 257) {
                    // On a failed first load personData is still null, so filling is skipped;
                    // after an earlier success a failure redisplays the previously parsed data.
                    if (personData != null) {
                        filldata();
                    }
                    progressHUD.dismiss();
                }
            }
        };
        getInfo();
    }

    /**
     * -----------初始化GET请求的参数，封装-------------
     *
     * @param path 访问REST服务器的路径，不包括前面的ip地址及前缀
     */
    private void setGetRequestInfo(String path) {
        // The REST path travels as a body parameter to a fixed proxy endpoint, with userid and
        // token headers read from BaseData at call time.
        this.params = new RequestParams("http://203.0.113.10/mcip/rest/get");
        this.params.addHeader("userid", BaseData.getUserid());
        this.params.addHeader("token", BaseData.getToken());
        this.params.addBodyParameter("path", path);
    }

    /**
     * -----------初始化PATCH请求的参数，封装-------------
     *
     * @param data 要修改的数据，格式为json
     */
    private void setPatchRequestInfo(String data) {
        this.params = new RequestParams("http://203.0.113.10/mcip/rest/patch");
        this.params.addHeader("userid", BaseData.getUserid());
        this.params.addHeader("token", BaseData.getToken());
        // The row filter is built by substituting the current userid for the _userid placeholder,
        // e.g. userid 42 gives users?userid=eq.42.
        this.params.addBodyParameter("path", "users?userid=eq._userid".replace("_userid", BaseData.getUserid()));
        this.params.addBodyParameter("data", data);
    }

    /**
     * 获取个人信息
     */
    private void getInfo() {
        // The select list includes ustate, which filldata uses to decide whether the face-collect
        // button is shown.
        setGetRequestInfo("users?select=userid,unickname,upic,usex,ubirthday,uprovince,ucity,ucollege,uclass,ustate,udescription&userid=eq._userid".replace("_userid", BaseData.getUserid()));
        x.http().get(params, new Callback.CommonCallback<String>() {
            // result and isSuccess are kept on the callback so onFinished, which runs after
            // success, error or cancellation, can decide what to post.
            private String result = null;
            private boolean isSuccess = false;

            @Override
            public void onSuccess(String result) {
                this.result = result;
                isSuccess = true;

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
                Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException ce) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "http取消：" + ce.getLocalizedMessage());
            }

            @Override
            public void onFinished() {
                // Parsing is done here rather than in onSuccess; both branches post a message, so
                // the HUD opened in beginTask gets dismissed on either outcome.
                Message msg = handler.obtainMessage();
                if (isSuccess) {
                    parseJson(result);
                    msg.what = 257;
                } else {
                    msg.what = 258;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 完成人脸采集后，更改state
     */
    private void faceCollectSucceed() {
        // Produces the body {"ustate":0}, marking the user as enrolled.
        setPatchRequestInfo("{\"ustate\":_ustate}".replace("_ustate", "0"));
        x.http().get(params, new Callback.CommonCallback<String>() {
            private boolean isSuccess;

            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
                Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException ce) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "http取消：" + ce.getLocalizedMessage());
            }

            @Override
            public void onFinished() {
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
            }
        });
    }


    //解析数据
    private void parseJson(String json) {
        // Expects an object whose "data" field is a JSON array of users; only the first element is
        // kept, and a missing or empty array leaves personData as it was.
        JSONObject jsonobject = JSONObject.parseObject(json);
        String ary = jsonobject.getString("data");
        List<PersonCenterData> list = JSON.parseArray(ary, PersonCenterData.class);
        if (list != null && !list.isEmpty()) {
            personData = list.get(0);
        }
    }

    //填充数据
    private void filldata() {
        this.textName.setText(personData.getUnickname());
        // Age is derived from the stored birthday by CommonKit rather than stored on the server.
        this.textAge.setText(CommonKit.getAgeByBirthday(personData.getUbirthday()));
        this.textCity.setText(personData.getUcity());
        this.textClass.setText(personData.getUclass());
        this.textCollege.setText(personData.getUcollege());
        this.textProvince.setText(personData.getUprovince());
        // usex 1 shows 男; any other value, including 0, shows 女.
        this.textSex.setText(personData.getUsex() == 1 ? "男" : "女");
        this.textSignature.setText(personData.getUdescription());
        ustate = personData.getUstate();

        // ustate 0 hides the button and its divider; any other value shows both again, which
        // matters when beginTask reruns after editing.
        if (ustate == 0) {
            this.collectFace.setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);
        } else {
            this.collectFace.setVisibility(View.VISIBLE);
            this.divider.setVisibility(View.VISIBLE);
        }
    }

    @Event(R.id.btnEditInfo)
    private void intoEditInfo(View view) {
        // Reuses the incoming intent, so its extras are passed on; request code 277 makes
        // onActivityResult rerun beginTask whatever the result code is.
        Intent intent = this.getIntent();
        intent.setClass(this, EditProfileActivity.class);
        this.startActivityForResult(intent, 277);

    }

    @Event(R.id.btnFaceCollect)
    private void goCollectFace(View view) {
        // The file name uses the current time in whole seconds, so two taps within the same second
        // target the same path.
        mPictureFile = new File(Environment.getExternalStorageDirectory(), "picture" + System.currentTimeMillis() / 1000 + ".jpg");
        // 启动图像捕获intent
        Intent mIntent = new Intent();
        mIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the image to mPictureFile, which the camera branch
        // of onActivityResult then reads back.
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPictureFile));
        mIntent.putExtra("orientation", 0);
        this.startActivityForResult(mIntent, REQUEST_CAMERA_IMAGE);
    }

    @Event(R.id.img_back)
    private void backforward(View view) {
        this.finish();
    }

    @Event(R.id.img_more)
    private void onMoreClick(View view) {
        Intent intent = this.getIntent();
        intent.setClass(this, SystemSettingActivity.class);
        this.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly and consumes the key event.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA_IMAGE && resultCode == RESULT_OK) {
            if (mPictureFile == null) {
                Toast.makeText(this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
            } else {
                String fileSrc = mPictureFile.getAbsolutePath();
                // Cropping is handed to FaceUtil; the cropped image comes back through the
                // request-code-3 branch below.
                FaceUtil.cropPicture(this, Uri.fromFile(new File(fileSrc)));
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            //获取剪裁后的图片数据
            Bitmap bmp = data.getParcelableExtra("data");
            // The bitmap is written to FaceUtil's image path only when present; the decode below
            // reads that path either way.
            if (bmp != null) {
                FaceUtil.saveBitmapToFile(this, bmp);
            }
            // 解析位图
            String fileSrc = FaceUtil.getImagePath(this);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, this decode fills only outWidth and outHeight and
            // returns no bitmap.
            options.inJustDecodeBounds = true;
            mImage = BitmapFactory.decodeFile(fileSrc, options);
            // Keeps the longer side near 1024 px: a 3000x2000 image gives max(2.93, 1.95) = 2.93,
            // ceil 3, so inSampleSize 3; an 800x600 image gives ceil(0.78) = 1.
            options.inSampleSize = Math.max(1, (int) Math.ceil(Math.max(
                    (double) options.outWidth / 1024f,
                    (double) options.outHeight / 1024f)));
            options.inJustDecodeBounds = false;
            mImage = BitmapFactory.decodeFile(fileSrc, options);
            if (mImage == null) {
                Toast.makeText(this, "图片信息无法正常获取！", Toast.LENGTH_SHORT).show();
            } else {
                // Rotation is skipped when FaceUtil reports 0 degrees, keeping the decoded bitmap
                // as it is.
                int degree = FaceUtil.readPictureDegree(fileSrc);
                if (degree != 0)
                    mImage = FaceUtil.rotateImage(degree, mImage);
                //剪裁后的图片数据byte[]形式
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 80 keeps the upload small; these bytes are what the face service
                // registers.
                mImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                mImageData = baos.toByteArray();

                //开始注册
                progressHUD.show();
                // auth_id 使用当前用户的userid
                mFaceRequest.setParameter("auth_id", BaseData.getUserid());
                // sst 操作的服务类型，此处为注册
                mFaceRequest.setParameter("sst", "reg");
                // 发送请求
                mFaceRequest.sendRequest(mImageData, mRequestListener);
            }
        } else if (requestCode == 277) {
            Log.i(TAG, "进入");
            // Reloads the profile after returning from the edit screen, showing the HUD again.
            beginTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imgHead == imgAvatar) {
            imgHead = null;
        }
    }

    /**
     * 获取头像的静态方法，用于动态更改头像
     *
     * @return CircleImageView
     */
    public static CircleImageView getImgHead() {
        // Returns null before any instance has initialised and after the owning instance is
        // destroyed.
        return imgHead;
    }

    /**
     * 请求监听器
     */
    private RequestListener mRequestListener = new RequestListener() {
        // 请求事件
        @Override
        public void onEvent(int eventType, Bundle params) {

        }

        // 请求消息
        @Override
        public void onBufferReceived(byte[] buffer) {
            if (progressHUD.isShowing())
                progressHUD.dismiss();
            String result;
            try {
                // The reply is decoded as UTF-8 and parsed with fastjson; only replies whose sst
                // is "reg" are acted on.
                result = new String(buffer, "utf-8");
                Log.d("FaceDemo", result);
                JSONObject object = JSONObject.parseObject(result);
                String type = object.getString("sst");
                if ("reg".equals(type)) {
                    register(object);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
            }
        }

        // 请求会话结束，error为null表示请求成功
        @Override
        public void onCompleted(SpeechError error) {
            if (progressHUD.isShowing())
                progressHUD.dismiss();
            // A null error means the session ended normally; the outcome itself was already
            // handled in onBufferReceived.
            if (error != null) {
                switch (error.getErrorCode()) {
                    // Error code 10121 gets its own message saying the userid is already
                    // registered; every other code shows the SDK's plain description.
                    case 10121:
                        Toast.makeText(PersonalCenterActivity.this, "error:userid已经被注册！", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(PersonalCenterActivity.this, error.getPlainDescription(true), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        /**
         * 注册回调
         */
        private void register(JSONObject obj) throws JSONException {
            // Nonzero ret is a failure; ret 0 counts as success only when rst equals "success". On
            // success the button is hidden locally before the ustate update is sent.
            int ret = obj.getIntValue("ret");
            if (ret != 0) {
                Toast.makeText(PersonalCenterActivity.this, "采集人脸失败，请重试", Toast.LENGTH_SHORT).show();
            } else if ("success".equals(obj.get("rst"))) {
                collectFace.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                faceCollectSucceed();
                Toast.makeText(PersonalCenterActivity.this, "采集人脸成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PersonalCenterActivity.this, "采集人脸失败，请重试", Toast.LENGTH_SHORT).show();

            }
        }
    };
}
