package com.caltato.cozyou.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caltato.cozyou.MainActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.RegisterActivity;
import com.caltato.cozyou.SettagActivity;
import com.caltato.cozyou.WelcomeActivity;
import com.caltato.cozyou.model.LogoutHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.common.AppUtils;
import app.common.CryptoUtils;
import app.common.HttpRequests;
import app.net.AppSession;
import app.net.LoginSession;
import okhttp3.OkHttpClient;
import stubserver.StubServer;

/**
 * Base of the app's Robolectric tests: one in-process replacement server for the JVM (System property
 * cozyou.server points the app at it), waiting for the app's background work, following the Activities the app
 * starts, and signing up through the app's own RegisterActivity → SettagActivity → MainActivity flow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PASSWORD = "secret123";
    private static final long TIMEOUT_MS = 15000;
    private static final AtomicInteger phoneCounter = new AtomicInteger((int) (System.nanoTime() % 1000) * 1000);
    private static StubServer server;

    @Before
    public void startServer() throws Exception {
        // Robolectric binds the app's own services in-process (MusicService / MusicSimpleService).
        System.setProperty("robolectric.bindRealServices", "true");
        server();
        resetSession();
    }

    /**
     * Each test runs as a new process would: fresh prefs (Robolectric) and a fresh LoginSession (its statics outlive
     * one test in the same sandbox, so the previous test's user would still be in memory).
     */
    private static void resetSession() throws Exception {
        for (String name : new String[]{"tsex", "year", "star", "registerTime", "fresh"}) {
            Field field = LoginSession.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String name : new String[]{"visitor", "guider"}) {
            Field field = LoginSession.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, Boolean.FALSE);
        }
        Constructor<LoginSession> constructor = LoginSession.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = LoginSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        AppSession.clearAccount();
    }

    /**
     * Lets the test's own background work (AsyncTasks, HTTP calls) finish inside the test, so that it does not
     * land in the next test's main looper with this test's (gone) application (up to 3 s).
     */
    @After
    public void drainBackgroundWork() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Field clientField = HttpRequests.class.getDeclaredField("client");
        clientField.setAccessible(true);
        OkHttpClient client = (OkHttpClient) clientField.get(null);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && client.dispatcher().runningCallsCount() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
    }

    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.start(0, null);
        }
        System.setProperty("cozyou.server", server.url());
        return server;
    }

    /** The network drops: the app's server address points at a closed port until server() is called again. */
    public static void networkDown() {
        System.setProperty("cozyou.server", "http://127.0.0.1:1");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone number no other test of this JVM uses (the server keeps its accounts for the whole run). */
    public static String newPhone() {
        return String.format("139%08d", phoneCounter.incrementAndGet());
    }

    /** Runs what is due on the main looper, then sleeps briefly, until the condition holds (fails after 15 s). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + TIMEOUT_MS + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's clock run ahead (posted delays, countdowns). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The Activity intent the app started most recently, or null (waits until one is started). */
    public static Intent waitForStartedActivity() {
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until the app starts an Activity of the given class (skipping others) and creates it. */
    public static <T extends Activity> T follow(Class<T> type) {
        while (true) {
            Intent intent = waitForStartedActivity();
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The app's start: CozyouApplication is already running; the launcher Activity is WelcomeActivity. */
    public static WelcomeActivity startApp() {
        return launch(WelcomeActivity.class);
    }

    /**
     * Screens that drop a tap within 1 s of the previous one (AppUtils.isFastClick, real clock) take the next tap
     * as a first one.
     */
    public static void allowClick() {
        try {
            Field last = AppUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root whose text is exactly the given text, or null. */
    public static View findByText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The SMS code the server sent to this phone (the app sends the phone encoded). */
    public static String smsCode(String phone) throws IOException {
        return server().lastSmsCode(CryptoUtils.encrypt(app(), phone));
    }

    /** Register screen: phone and password typed, code requested and typed in from the server's SMS hook. */
    public static RegisterActivity fillRegisterForm(String phone) throws IOException {
        RegisterActivity register = launch(RegisterActivity.class);
        type(register, R.id.register_phone, phone);
        type(register, R.id.register_password, PASSWORD);
        click(register, R.id.getcode);
        type(register, R.id.vericode, smsCode(phone));
        return register;
    }

    /** First profile in SettagActivity: name, birth year, sex, constellation, then "next". */
    public static void fillProfile(SettagActivity settag, String name, String year) {
        type(settag, R.id.register_name, name);
        type(settag, R.id.register_year, year);
        click(settag, R.id.sex_rb_2);
        click(settag, R.id.star_rb_3);
        click(settag, R.id.next);
    }

    /**
     * Signs up as a user does: register with phone, password and SMS code, fill the first profile, and returns the
     * MainActivity the app opens (the session is then signed in with a profile).
     */
    public static MainActivity signUp(String phone) throws IOException {
        // a second account on this device: the user signs out first (Settings → exit), as the app expects
        if (LoginSession.getInstance().isLoggedIn()) {
            LogoutHelper.logout();
        }
        RegisterActivity register = fillRegisterForm(phone);
        click(register, R.id.sign_up_button);
        SettagActivity settag = follow(SettagActivity.class);
        fillProfile(settag, "用户" + phone.substring(7), "1998");
        return follow(MainActivity.class);
    }

    public static MainActivity signUp() throws IOException {
        return signUp(newPhone());
    }
}
