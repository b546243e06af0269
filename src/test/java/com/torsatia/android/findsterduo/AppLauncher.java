package com.torsatia.android.findsterduo;

import com.torsatia.android.findsterduo.activity.auth.SignInActivity;
import com.torsatia.android.findsterduo.adapters.DrawerAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * "Start the app": launches it as Android does, against the stand-in server with a seeded account
 * and pet, signs in with that account (the Facebook button first: its stand-in cancels), goes
 * through the first-run intro and requirements to the home screen and switches tabs in its drawer,
 * printing each screen reached.
 */
public final class AppLauncher {

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = HostAccountManager.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Start start = new Start();
            start.print = true;
            System.out.println("server " + start.server.url() + ", account " + Start.EMAIL + " / " + Start.PASSWORD);
            start.launch();
            start.until(SignInActivity.class).findViewById(R.id.sign_in_login_facebook_button).performClick();
            System.out.println("Facebook (stand-in cancels): " + Start.describe(start.until(SignInActivity.class)));
            start.signIn(Start.EMAIL, Start.PASSWORD);
            start.intro();
            start.permissions();
            start.drawer(DrawerAdapter.FENCES_TAB);
            start.drawer(DrawerAdapter.DEVICES_TAB);
            start.server.close();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader());
            System.err.println(f.getTrace());
        }
        System.out.println("AppLauncher: " + (result.wasSuccessful() ? "reached the home screen" : "failed"));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
