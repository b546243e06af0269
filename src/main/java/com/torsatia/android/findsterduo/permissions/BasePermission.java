package com.torsatia.android.findsterduo.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torsatia.android.findsterduo.utils.PermissionUtils;

/**
 * Asks for one runtime permission and calls back granted or denied. A permission already held is
 * reported at once. No activity forwards permission results, so a headless fragment added to the
 * activity (which must be a FragmentActivity) asks and receives the answer itself.
 */
public abstract class BasePermission {

    private final Activity activity;
    private final Callback callback;

    public BasePermission(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    protected abstract String getPermission();

    public boolean hasPermission() {
        return PermissionUtils.hasPermission(getPermission());
    }

    public void requestPermission() {
        if (hasPermission()) {
            callback.permissionGranted(getPermission());
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permission = getPermission();
        fragment.callback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, "permission_" + getPermission()).commitNow();
        fragment.requestPermissions(new String[]{getPermission()}, 1);
    }

    public interface Callback {
        void permissionGranted(String permission);

        void permissionDenied(String permission);
    }

    /**
     * Removes itself once the answer is in. Recreated by the system after the host died, it has
     * no callback and only removes itself.
     */
    public static class RequestFragment extends Fragment {
        String permission;
        Callback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback == null) {
                return;
            }
            // An interrupted request comes back with no results and counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.permissionGranted(permission);
            } else {
                callback.permissionDenied(permission);
            }
        }
    }
}
