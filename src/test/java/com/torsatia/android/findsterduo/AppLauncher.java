package com.torsatia.android.findsterduo;

import com.torsatia.android.findsterduo.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * "Start the app": launches it as Android does, against the stand-in server with a seeded account
 * and pet, signs in with that account and goes to the home screen, printing each screen reached.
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
            start.signIn(Start.EMAIL, Start.PASSWORD);
            start.intro();
            start.permissions();
            start.until(HomeActivity.class);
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
