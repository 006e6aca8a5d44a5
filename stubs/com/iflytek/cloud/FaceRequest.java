package com.iflytek.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iFlytek face service (MSC SDK FaceRequest). The service state, the faces
 * registered per auth_id, lives in this process. "sst"="reg" stores the face of "auth_id" (error
 * 10121 if that id has one); "sst"="verify" compares the image with the stored face: both scaled
 * to a 16x16 grey grid, the same face when the mean difference is under 32 of 255.
 * Answers come on the main thread: onBufferReceived(JSON) then onCompleted(null), or onCompleted(error).
 */
public class FaceRequest {
    private static final int GRID = 16, THRESHOLD = 32;
    private static final Map<String, int[]> faces = new HashMap<>();
    private final Map<String, String> params = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FaceRequest(Context context) {
    }

    public void setParameter(String key, String value) {
        params.put(key, value);
    }

    public void sendRequest(byte[] image, final RequestListener listener) {
        final String sst = params.get("sst");
        final String id = params.get("auth_id");
        final int[] face = grid(image);
        handler.post(() -> {
            String json;
            if ("reg".equals(sst)) {
                if (faces.containsKey(id)) {
                    listener.onCompleted(new SpeechError(10121, "auth_id already registered"));
                    return;
                }
                faces.put(id, face);
                json = "{\"sst\":\"reg\",\"ret\":0,\"rst\":\"success\"}";
            } else {
                json = "{\"sst\":\"verify\",\"ret\":0,\"rst\":\"success\",\"verf\":" + same(faces.get(id), face) + "}";
            }
            listener.onBufferReceived(json.getBytes(StandardCharsets.UTF_8));
            listener.onCompleted(null);
        });
    }

    /** the image scaled to a GRID x GRID grey grid */
    private static int[] grid(byte[] image) {
        Bitmap small = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(image, 0, image.length), GRID, GRID, true);
        int[] pixels = new int[GRID * GRID];
        small.getPixels(pixels, 0, GRID, 0, 0, GRID, GRID);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
        }
        return pixels;
    }

    private static boolean same(int[] stored, int[] face) {
        if (stored == null) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < face.length; i++) {
            sum += Math.abs(stored[i] - face[i]);
        }
        return sum / face.length < THRESHOLD;
    }
}
