// Stand-in for ppicas' CustomTypeface: no registry here serves it.
package cat.ppicas.customtypeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Creates each inflated view (through AppCompat's inflater when the context is an AppCompat
 * activity, since this factory takes AppCompat's place) and gives a TextView the registered
 * typeface its customTypeface attribute (or style, or theme) names. The attribute is found by
 * name: aapt v1 numbers attrs 0x7f01xxxx, so the ids pinned in this package's R can't be kept.
 */
public class CustomTypefaceFactory implements LayoutInflater.Factory2 {
    private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};
    private final Context mContext;
    private final CustomTypeface mTypefaces;
    private final int[] mAttr = new int[1];

    public CustomTypefaceFactory(Context context, CustomTypeface typefaces) {
        mContext = context;
        mTypefaces = typefaces;
        mAttr[0] = context.getResources().getIdentifier("customTypeface", "attr", context.getPackageName());
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = mContext instanceof AppCompatActivity
                ? ((AppCompatActivity) mContext).getDelegate().createView(parent, name, context, attrs) : null;
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String prefix : name.indexOf('.') < 0 ? PREFIXES : new String[]{null}) {
            if (view != null) break;
            try {
                view = inflater.createView(name, prefix, attrs);
            } catch (ClassNotFoundException e) {
                view = null;
            }
        }
        if (view instanceof TextView && mAttr[0] != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, mAttr);
            String typeface = a.getString(0);
            a.recycle();
            if (typeface != null && mTypefaces.isRegistered(typeface)) {
                ((TextView) view).setTypeface(mTypefaces.getTypeface(typeface));
            }
        }
        return view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }
}
