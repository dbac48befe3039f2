package vellemex.timetracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import timetrackingws.WorklogService;
import vellemex.timetracking.Activities.LoginActivity;
import vellemex.timetracking.Activities.WorkTimeActivity;

/** Test base: a fresh web-service stand-in for each test, with the app's service URLs pointed at it. */
public abstract class WithService {

    protected WorklogService service;
    protected Context context;

    @Before
    public void startService() throws Exception {
        context = RuntimeEnvironment.getApplication();
        service = new WorklogService(new File("stubs/data.json"), 0);
        settings().edit().putString("life_url", service.url()).putString("test_url", service.url()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    protected android.content.SharedPreferences settings() {
        return context.getSharedPreferences("Setttings", Context.MODE_PRIVATE);
    }

    /** Lets the main looper run until the service's replies have been handled. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the credentials into a new login screen and taps login; returns the screen. */
    protected LoginActivity typeLogin(String account, String user, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((TextView) login.findViewById(R.id.account)).setText(account);
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Waits for the login screen to open the work screen, and opens it as the app does. */
    protected WorkTimeActivity workScreenFrom(LoginActivity login) {
        Intent next = nextStarted(WorkTimeActivity.class);
        return Robolectric.buildActivity(WorkTimeActivity.class, next).setup().get();
    }

    /** Waits until the app starts the given activity, passing over the other intents it starts. */
    protected Intent nextStarted(Class<?> activity) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(activity.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
