package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Shows an image fetched from its URL off the main thread, corners rounded by the radius in pixels. */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance() {
        return instance;
    }

    public void display(ImageView view, String url, int cornerRadius) {
        view.setTag(url);
        new Thread(() -> {
            Bitmap bitmap;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                AppLogger.getInstance().debug("image " + url + " failed: " + e);
                return;
            }
            if (bitmap == null) {
                return;
            }
            Bitmap shown = cornerRadius > 0 ? round(bitmap, cornerRadius) : bitmap;
            mainHandler.post(() -> {
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(shown);
                }
            });
        }).start();
    }

    private static Bitmap round(Bitmap bitmap, int radius) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return rounded;
    }
}
