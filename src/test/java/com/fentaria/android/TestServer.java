/*
 * Holds the one ApiServer every test class shares in this JVM, started on first use, along with
 * helpers that drive the app the way a user would. get must run before any screen is built,
 * because it sets the system property the app reads for its base URL. mineTab logs in through the
 * login screen and taps the mine tab. openFrom then opens a screen over that tab with the proper
 * lifecycle. waitFor runs the main looper until a condition holds or ten seconds pass.
 */
package com.fentaria.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fentaria.android.activity.HomePageActivity;
import com.fentaria.android.activity.LoginActivity;

import apiserver.ApiServer;
import apiserver.State;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The API server stand-in for the tests: one per run, on a free port that the app is pointed at. */
public final class TestServer {

    /**
     * Static and never stopped here, so state piles up across tests; tests that need exact counts
     * make a new user.
     */
    private static ApiServer server;

    public static synchronized ApiServer get() throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port, and the chosen base URL is then published
            // through the property.
            server = ApiServer.start(0);
            System.setProperty("api.base.url", server.baseUrl());
        }
        return server;
    }

    /** Adds a user with no card, packet or real name to the server, for tests that change an account. */
    public static State.User newUser() throws IOException {
        State.User user = new State.User();
        synchronized (get().state) {
            user.id = server.state.newId();
            user.name = "user" + user.id;
            user.mobile = "1350000" + user.id;
            user.password = State.TEST_PASSWORD;
            server.state.users.put(user.id, user);
        }
        return user;
    }

    /** Opens LoginActivity, types the name and password and taps the login button. */
    public static LoginActivity enterLogin(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtv_act_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.edtv_act_login_pw)).setText(password);
        login.findViewById(R.id.btn_act_login).performClick();
        return login;
    }

    /** Logs in through LoginActivity, as a user does, and waits until the screen closes. */
    public static void login(String name, String password) throws Exception {
        LoginActivity login = enterLogin(name, password);
        // The login screen only closes on success, so a refused login ends in waitFor's timeout.
        waitFor(login::isFinishing);
    }

    /** Logs in, opens HomePageActivity and taps the mine tab, as a user reaches the account's screens. */
    public static HomePageActivity openMineTab(String name, String password) throws Exception {
        return mineTab(name, password).get();
    }

    /** As openMineTab, keeping the home screen's controller so that the next screen can come up over it. */
    public static ActivityController<HomePageActivity> mineTab(String name, String password) throws Exception {
        login(name, password);
        // Built after logging in so the home screen starts with the user already set.
        ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
        home.get().findViewById(R.id.rb_mine).performClick();
        return home;
    }

    /** Taps a view and brings up the screen it starts, with the screen beneath paused and stopped, as Android does. */
    public static <T extends Activity> T openFrom(ActivityController<? extends Activity> beneath, int view, Class<T> screen) {
        // The screen beneath is paused before the new one is created and stopped after it is set
        // up, following Android's order.
        beneath.get().findViewById(view).performClick();
        Intent started = shadowOf(beneath.get()).getNextStartedActivity();
        beneath.pause();
        T opened = Robolectric.buildActivity(screen, started).setup().get();
        beneath.stop();
        return opened;
    }

    /** Runs the main looper, as the app's HTTP callbacks need, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to ten seconds, every 20 ms. Each round idles the main looper so callbacks
        // posted from the HTTP threads run, then checks the condition on the test thread.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out waiting for the app");
    }
}
