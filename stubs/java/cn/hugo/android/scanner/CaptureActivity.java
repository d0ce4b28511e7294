/*
 * Stand-in for the QR scanner activity cn.hugo.android.scanner.CaptureActivity (a zxing camera
 * scanner library that no registry serves). The camera is a setting: system property
 * "scanner.image" names an image file (PNG/JPEG) standing for what the camera sees. On resume the
 * activity decodes a QR code in it with zxing core; on success it finishes with result code 1 and
 * the text in extra "result". Without a readable code it stays open showing so; back cancels
 * (RESULT_CANCELED).
 */
package cn.hugo.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
    public static final String IMAGE_PROPERTY = "scanner.image";
    public static final int RESULT_CODE_QR_SCAN = 1;
    private static final String TAG = "scanner-stub";

    private TextView mTvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        TextView tvTitle = new TextView(this);
        tvTitle.setText("扫一扫");
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(20);
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);
        mTvStatus = new TextView(this);
        mTvStatus.setText("将二维码放入框内，即可自动扫描");
        mTvStatus.setTextColor(Color.LTGRAY);
        mTvStatus.setGravity(Gravity.CENTER);
        mTvStatus.setPadding(0, 40, 0, 0);
        root.addView(mTvStatus);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String text = scan();
        if (text == null) {
            mTvStatus.setText("未发现二维码");
            return;
        }
        Log.d(TAG, "scanned: " + text);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", text);
        data.putExtras(bundle);
        setResult(RESULT_CODE_QR_SCAN, data);
        finish();
    }

    /** The text of the QR code in the camera image, or null when there is none. */
    private String scan() {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            Log.d(TAG, "no camera image (" + path + ")");
            return null;
        }
        Bitmap bitmap;
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            Log.w(TAG, "unreadable image " + path);
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (NotFoundException e) {
            try {
                Result result = reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
                return result.getText();
            } catch (NotFoundException e2) {
                return null;
            }
        }
    }
}
