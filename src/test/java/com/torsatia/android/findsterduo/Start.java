package com.torsatia.android.findsterduo;

import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubServer.obj;

import android.accounts.AccountManager;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.activity.IntroActivity;
import com.torsatia.android.findsterduo.activity.PermissionsActivity;
import com.torsatia.android.findsterduo.activity.auth.SignInActivity;
import com.torsatia.android.findsterduo.activity.auth.SplashActivity;
import com.torsatia.android.findsterduo.utils.DevPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Shared set-up of the start tests and the launcher: the stand-in server with an account and its
 * pet, the API setting pointed at it, the host's account part, and the screens run as Android runs
 * them (a started screen opens on top; a finished one closes, its result going to its caller).
 */
public class Start {

    public static final String EMAIL = "alex@example.com";
    public static final String PASSWORD = "walkies123";

    public final StubServer server;
    public final JsonObject user;
    /** Whether each screen is printed as it opens. */
    public boolean print;
    private final LinkedList<ActivityController<? extends Activity>> screens = new LinkedList<>();
    private final Map<Activity, IntentForResult> callers = new HashMap<>();
    private final Map<Activity, Activity> callerOf = new HashMap<>();

    public Start() throws IOException {
        server = new StubServer();
        new DevPreferences().setApiBaseUrl(server.url());
        user = server.addUser(EMAIL, PASSWORD);
        user.addProperty("first_name", "Alex");
        user.addProperty("last_name", "Reed");
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        JsonObject hub = server.put("guardians", obj("user_id", user.get("id"), "uid", "hub-1", "mac", "C0:FF:EE:00:00:10",
                "secret", "00112233", "fw_version", "2.1.0-57", "created_at", now, "updated_at", now));
        server.put("findsters", obj("name", "Biscuit", "owner", user.get("id"), "guardian", hub.get("id"), "uid", "pet-1",
                "mac", "C0:FF:EE:00:00:01", "color", "#1E88E5", "fw_version", "2.1.0-57", "pet_type", 0, "created_at", now, "updated_at", now));
        // the device's part: a keyboard chosen, and the authenticator the manifest declares
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        shadowOf(AccountManager.get(app)).addAuthenticator(app.getString(R.string.account_type));
    }

    /** Opens the launcher's entry, as the launcher does. */
    public Activity launch() {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class), null);
        return top();
    }

    /** The device turns: Android recreates the top screen, which is returned. */
    public Activity rotate() {
        screens.getFirst().recreate();
        return top();
    }

    /** Opens what a tapped notification holds, as Android does. */
    public Activity tap(Intent intent) {
        open(intent, null);
        return top();
    }

    /** Types into the sign-in form and taps log in, as a user does. */
    public void signIn(String email, String password) {
        Activity a = until(SignInActivity.class);
        a.findViewById(R.id.sign_in_log_in_segue).performClick();
        ((TextView) a.findViewById(R.id.sign_in_email_edittext)).setText(email);
        ((TextView) a.findViewById(R.id.sign_in_password_edittext)).setText(password);
        a.findViewById(R.id.sign_in_login_button).performClick();
    }

    /** Pages through the first-run intro to its end. */
    public void intro() {
        Activity a = until(IntroActivity.class);
        while (a.findViewById(R.id.intro_done).getVisibility() != View.VISIBLE) {
            a.findViewById(R.id.intro_next).performClick();
            step();
        }
        a.findViewById(R.id.intro_done).performClick();
    }

    /** Opens the home screen's drawer and taps the row of the tab (DrawerAdapter's ids). */
    public void drawer(int tab) {
        Activity home = until(HomeActivity.class);
        ((DrawerLayout) home.findViewById(R.id.home_drawer_layout)).openDrawer(GravityCompat.START);
        step();
        home.findViewById(R.id.home_drawer_list).findViewWithTag(tab).performClick();
        step();
        if (print) System.out.println("drawer " + tab + ": " + describe(home));
    }

    /** The user taps the home screen's requirements banner, turns each one on, allows each system prompt, and closes it. */
    public void permissions() {
        until(HomeActivity.class).findViewById(R.id.home_base_permissions_layout).performClick();
        Activity a = until(PermissionsActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        a.findViewById(R.id.requirements_close).performClick();
    }

    /** The user taps the avatar and picks a gallery image in the system chooser. */
    public static void pickPhoto(Activity a, int avatar) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(avatar).performClick();
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/external/images/media/8");
        shadowOf(a.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** The fragment the home screen shows. */
    public Fragment fragment() {
        return ((FragmentActivity) until(HomeActivity.class)).getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.getFirst().get();
    }

    public <T extends Activity> T until(Class<T> screen) {
        return screen.cast(until(screen::isInstance));
    }

    /** Lets the app run, as time passes, until the top screen is the one wanted. */
    public Activity until(Predicate<Activity> wanted) {
        long end = System.currentTimeMillis() + 30000;
        while (!wanted.test(step())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still on " + describe(top()));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return top();
    }

    /** 100 ms of the app's time: posted work runs, started screens open, finished ones close. */
    private Activity step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        IntentForResult started;
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            open(started.intent, started.requestCode >= 0 ? started : null);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            if (c.get().isFinishing()) close(c);
        }
        return top();
    }

    private void open(Intent intent, IntentForResult forResult) {
        Activity below = top();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            if (below != null && !below.isFinishing()) screens.getFirst().pause();
            screens.addFirst(c);
            if (forResult != null) {
                callers.put(c.get(), forResult);
                callerOf.put(c.get(), below);
            }
            c.setup();
            if (print) System.out.println("-> " + describe(c.get()));
            if (below != null && !below.isFinishing()) screens.get(1).stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As Android closes a finished screen: the one below comes back (with the result it asked for) before it stops. */
    private void close(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        boolean wasTop = a == top();
        screens.remove(c);
        Activity caller = callerOf.remove(a);
        IntentForResult request = callers.remove(a);
        if (wasTop) c.pause();
        if (wasTop && !screens.isEmpty()) screens.getFirst().restart();
        if (caller != null && !caller.isFinishing()) {
            shadowOf(caller).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        if (wasTop && !screens.isEmpty()) {
            screens.getFirst().resume();
            if (print) System.out.println("<- " + describe(top()));
        }
        c.stop().destroy();
    }

    /** The screen as a user sees it: its class and the texts shown, with a dialog's on top. */
    public static String describe(Activity activity) {
        if (activity == null) return "(no screen)";
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = activity.getClass().getSimpleName() + " " + texts;
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            shown += " dialog " + dialogTexts;
        }
        return shown;
    }

    public static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView t && t.getText().length() > 0) out.add(t.getText().toString());
        if (view instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
        return out;
    }
}
