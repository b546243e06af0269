// Stand-in for ppicas' CustomTypeface: no registry here serves it.
package cat.ppicas.customtypeface;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Typefaces registered by name; an unknown name gives Typeface.DEFAULT. */
public class CustomTypeface {
    private static final CustomTypeface INSTANCE = new CustomTypeface();
    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    public static CustomTypeface getInstance() { return INSTANCE; }

    public void registerTypeface(String name, Typeface typeface) { mTypefaces.put(name, typeface); }

    public Typeface getTypeface(String name) {
        Typeface typeface = mTypefaces.get(name);
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    boolean isRegistered(String name) { return mTypefaces.containsKey(name); }
}
