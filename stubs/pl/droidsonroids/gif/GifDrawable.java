// Stand-in for android-gif-drawable's GifDrawable (the served library decodes GIFs in native code, which this host cannot load): shows the GIF's first frame, decoded by the platform; it does not animate.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;

    public GifDrawable(String filePath) throws IOException {
        super(Resources.getSystem(), frame(BitmapFactory.decodeFile(filePath), filePath));
    }

    public GifDrawable(File file) throws IOException {
        this(file.getPath());
    }

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(Resources.getSystem(), frame(decode(assets, assetName), assetName));
    }

    private static Bitmap decode(AssetManager assets, String assetName) throws IOException {
        try (InputStream in = assets.open(assetName)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static Bitmap frame(Bitmap bitmap, String source) throws IOException {
        if (bitmap == null) {
            throw new IOException("not a GIF image: " + source);
        }
        return bitmap;
    }

    /** One frame is shown, so every loop count ends on it. */
    public void setLoopCount(int loopCount) {
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
