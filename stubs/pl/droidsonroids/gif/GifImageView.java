// Stand-in for android-gif-drawable's GifImageView (see GifDrawable here): an ImageView that layouts name; it shows the drawables it is given.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
