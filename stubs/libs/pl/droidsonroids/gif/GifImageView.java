// Stand-in for android-gif-drawable: the served build decodes through a native library that can't load here.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class GifImageView extends AppCompatImageView {
    public GifImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public void setImageResource(int resId) { setImageDrawable(new GifDrawable(getResources(), resId)); }
}
