package com.torsatia.android.findsterduo.activity.auth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.torsatia.android.findsterduo.HostAccountManager;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.Start;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sign-up with a photo picked from the gallery and cropped, from the launcher's sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SignUpActivityTest {

    private Start start;

    @Before
    public void setUp() throws Exception {
        start = new Start();
    }

    @After
    public void tearDown() {
        start.server.close();
    }

    @Test
    public void signUpWithAPhotoUploadsIt() {
        start.launch();
        start.until(SignInActivity.class).findViewById(R.id.sign_in_create_account_segue).performClick();
        Activity a = start.until(SignUpActivity.class);
        Start.pickPhoto(a, R.id.sign_up_image);
        start.until(x -> a.findViewById(R.id.sign_up_placeholder).getBackground() == null);
        ((TextView) a.findViewById(R.id.sign_up_first_name)).setText("Sam");
        ((TextView) a.findViewById(R.id.sign_up_last_name)).setText("Lee");
        ((TextView) a.findViewById(R.id.sign_up_email)).setText("sam@example.com");
        ((TextView) a.findViewById(R.id.sign_up_password)).setText("sam-secret");
        a.findViewById(R.id.sign_up_create).performClick();
        start.until(x -> Start.describe(x).contains("Account created."));
        long id = start.server.list("users").stream().filter(u -> u.get("email").getAsString().equals("sam@example.com"))
                .findFirst().get().get("id").getAsLong();
        byte[] photo = start.server.file("profiles/" + id);
        Bitmap cropped = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(List.of(60, 60), List.of(cropped.getWidth(), cropped.getHeight()));
    }
}
