// Stand-in for android-gif-drawable: the served build decodes through a native library that can't load here.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
