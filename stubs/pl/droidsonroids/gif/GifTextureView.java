// Stand-in for an animated GIF view whose native library cannot load on this JVM: it shows the
// still image its layout gives it (android:src), which has no playback speed to change.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifTextureView extends ImageView {

    public GifTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpeed(float factor) {
    }
}
