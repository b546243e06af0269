/*
 * Checks the permission helpers built on BasePermission. A permission already held is reported as
 * granted with no system request. Otherwise a request is made, and the answer fed back through
 * onRequestPermissionsResult reaches the callback as granted or denied. LocationPermission reports
 * through its own callback, which carries no permission name. Answers are recorded as strings in
 * call order, so one list checks both outcome and order.
 */
package com.torsatia.android.findsterduo.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.droidparts.Injector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private FragmentActivity activity;
    /**
     * Each entry is "granted " or "denied " followed by the permission name.
     */
    private final List<String> answers = new ArrayList<>();
    private final BasePermission.Callback callback = new BasePermission.Callback() {
        @Override
        public void permissionGranted(String permission) {
            answers.add("granted " + permission);
        }

        @Override
        public void permissionDenied(String permission) {
            answers.add("denied " + permission);
        }
    };

    @Before
    public void setUp() {
        Injector.setUp(RuntimeEnvironment.getApplication());
        // A FragmentActivity is used because the test reads its support FragmentManager to check
        // that no fragments are left.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Answers the request Robolectric recorded last, reusing its request code and permission list
     * so the matching requester receives it. It passes exactly one result, so it suits
     * single-permission requests only.
     */
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void heldPermissionIsGrantedAtOnceWithoutAsking() {
        // Granted before the request, so requestPermission finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        new CameraPermission(activity, callback).requestPermission();

        assertEquals(List.of("granted " + Manifest.permission.CAMERA), answers);
        // Null means no system request was ever made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void askedPermissionIsReportedAsTheUserAnswers() {
        new StoragePermission(activity, callback).requestPermission();
        // Only the storage permission is requested, and nothing is reported until answer() runs.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(answers.isEmpty());
        answer(PackageManager.PERMISSION_GRANTED);

        // The second request becomes the last recorded one, so answer() goes to it.
        new ReadContactsPermission(activity, callback).requestPermission();
        answer(PackageManager.PERMISSION_DENIED);

        assertEquals(List.of("granted " + Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "denied " + Manifest.permission.READ_CONTACTS), answers);
        // Lets pending fragment removals run before the fragment list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the asking fragments are gone", activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void locationAnswersThroughItsOwnCallback() {
        LocationPermission.Callback location = new LocationPermission.Callback() {
            @Override
            public void permissionGranted() {
                answers.add("granted");
            }

            @Override
            public void permissionDenied() {
                answers.add("denied");
            }
        };
        LocationPermission permission = new LocationPermission(activity, location);
        permission.requestPermission();
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("denied"), answers);

        // After the grant, the same helper sees the permission as held and reports granted at
        // once, without another answer() call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(permission.hasPermission());
        permission.requestPermission();
        assertEquals(List.of("denied", "granted"), answers);
    }
}
