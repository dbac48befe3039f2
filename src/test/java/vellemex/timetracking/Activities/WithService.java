/*
 * Base class for the screen tests. Before each test it starts a WorklogService from
 * stubs/data.json and writes its URL into both "life_url" and "test_url", so every request the app
 * makes reaches that service. The helpers run Robolectric's paused main looper by hand: idle runs
 * whatever is queued, and waitFor repeats idle until a condition holds. typeLogin, workScreenFrom
 * and loggedInScreen build on these to go from a fresh login screen to a loaded work screen.
 * Subclasses read the same settings file through settings().
 */
package vellemex.timetracking.Activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import timetrackingws.WorklogService;
import vellemex.timetracking.Classes.WorkTime;
import vellemex.timetracking.R;

/**
 * Test base: a fresh web-service stand-in for each test, with the app's service URLs pointed at it.
 * The stand-ins stay up until the run ends, each on its own port, so a late request of an earlier test
 * does not fail on a closed one.
 */
public abstract class WithService {

    protected WorklogService service;
    protected Context context;

    @Before
    public void startService() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The data file path is relative to the working directory, so the tests must run from the
        // project root.
        service = new WorklogService(new File("stubs/data.json"), 0);
        // Life mode and test mode both reach the same service. Tests that need to tell the two
        // apart overwrite one of these keys.
        settings().edit().putString("life_url", service.url()).putString("test_url", service.url()).commit();
    }

    protected SharedPreferences settings() {
        return context.getSharedPreferences("Setttings", Context.MODE_PRIVATE);
    }

    /**
     * Robolectric's paused main looper runs nothing by itself; this runs everything queued on it
     * now.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the service's replies have been handled. */
    public static void waitFor(BooleanSupplier done) {
        // A 30-second limit; once past it the assertion inside the loop fails the test.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                // The short sleep gives the HTTP threads time to post their replies before the
                // next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than being swallowed.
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

    /** Waits for the login screen to start the work screen; the returned controller opens it. */
    protected ActivityController<WorkTimeActivity> workScreenFrom(LoginActivity login) {
        // nextStarted waits for the intent, and buildActivity only wraps it; the caller still has
        // to call setup to create the screen.
        return Robolectric.buildActivity(WorkTimeActivity.class, nextStarted(WorkTimeActivity.class));
    }

    /** Logs worker 17 in through the login screen and waits for the work screen's first load. */
    protected ActivityController<WorkTimeActivity> loggedInScreen() {
        ActivityController<WorkTimeActivity> screen = workScreenFrom(typeLogin("vellemex", "17", "anna"));
        WorkTimeActivity work = screen.get();
        // setup creates the screen, and creation starts the log load. reloadAfter waits until the
        // screen has replaced its list.
        reloadAfter(work, screen::setup);
        // The cost-center list must hold more than one entry, meaning the service's cost centers
        // have arrived beyond the first choice that the spinner shows.
        waitFor(() -> work.costCenters.size() > 1);
        return screen;
    }

    protected static String title(WorkTimeActivity work) {
        return work.getSupportActionBar().getTitle().toString();
    }

    protected WorkTimeActivity loggedInWorker() {
        return loggedInScreen().get();
    }

    /** Runs the action, then waits until the work log has been reloaded from the service. */
    protected static void reloadAfter(WorkTimeActivity work, Runnable action) {
        // This keeps the reference, not a copy, so the wait below ends only when the screen
        // assigns a new list object.
        ArrayList<WorkTime> before = work.workTimes;
        action.run();
        // The wait also requires inputTriggered to be false again, so a list replaced while input
        // is still in progress does not end the wait.
        waitFor(() -> work.workTimes != before && !work.inputTriggered);
    }

    /** Waits until the app starts the given activity, passing over the other intents it starts. */
    protected Intent nextStarted(Class<?> activity) {
        // A one-element array so the lambda can pass the found intent out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each call removes the next recorded start intent, so intents for other activities
            // are dropped for good while waiting.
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
