/*
 * Runs complete logins against the WorklogService that WithService starts for each test. The tests
 * then check what the app stored in its "Credentials" and settings preferences and which screen it
 * opened next. Most tests go through typeLogin, which taps login on a fresh screen, and
 * workScreenFrom, which waits for the start intent of WorkTimeActivity. The service replies arrive
 * asynchronously, so every check that needs them waits with waitFor. Logout is driven through the
 * menu and its confirmation dialog.
 */
package vellemex.timetracking.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vellemex.timetracking.R;

/** Login, test-server mode, auto-login, admin login and logout against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends WithService {

    /**
     * The same preferences file that the login screen reads its saved credentials from.
     */
    private SharedPreferences credentials() {
        return context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);
    }

    @Test
    public void workerLogsInAndCredentialsAreSaved() {
        // loggedInWorker logs in worker 17 and waits for the first log load, so the title and the
        // stored values are final at this point.
        WorkTimeActivity work = loggedInWorker();

        assertEquals("Anna Berger", title(work));
        assertEquals("vellemex", credentials().getString("account", ""));
        assertEquals("17", credentials().getString("user", ""));
        assertEquals("anna", credentials().getString("password", ""));
        assertTrue(settings().getBoolean("autoLoginEnabled", false));
        assertEquals("17", settings().getString("workerId", ""));
    }

    @Test
    public void wrongPasswordShowsTheServiceMessage() {
        LoginActivity login = typeLogin("vellemex", "17", "falsch");
        TextView error = login.findViewById(R.id.error_message);

        // The reply is handled on the main looper, which waitFor keeps running until the error
        // text has been set.
        waitFor(() -> error.getText().length() > 0);
        assertEquals("Benutzer oder Passwort falsch", error.getText().toString());
        // A refused login must save nothing, so the account read back is still the default "".
        assertEquals("", credentials().getString("account", ""));
    }

    @Test
    public void plusAccountUsesTheTestServerAndIsShownAtTheNextStart() {
        // nothing answers at the life URL: the login can only pass through the test URL
        settings().edit().putString("life_url", "http://127.0.0.1:1/timetracking2ws/").commit();

        // The login has already chosen its mode when the work screen starts; setup only creates
        // the work screen so its requests run too.
        workScreenFrom(typeLogin("+vellemex", "17", "anna")).setup();

        // The leading "+" selects test mode. LIFE_MODE becomes false and the account is saved
        // without the "+", yet the next login screen shows it with the "+" again.
        assertFalse(settings().getBoolean(SettingsActivity.LIFE_MODE, true));
        assertEquals("vellemex", credentials().getString("account", ""));
        LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("+vellemex", ((TextView) next.findViewById(R.id.account)).getText().toString());
    }

    @Test
    public void savedCredentialsLogInWithoutATap() {
        credentials().edit().putString("account", "vellemex").putString("user", "18").putString("password", "ben").commit();
        settings().edit().putBoolean("autoLoginEnabled", true).commit();

        // Saved credentials together with autoLoginEnabled make the login screen log in as it is
        // created, with no typing and no tap.
        WorkTimeActivity work = workScreenFrom(Robolectric.setupActivity(LoginActivity.class)).setup().get();

        waitFor(() -> work.workLogLoaded);
        assertEquals("Ben Krause", title(work));
    }

    @Test
    public void adminLoginShowsNoWorkTimes() {
        // An empty user id with the admin password is the admin login case.
        WorkTimeActivity work = workScreenFrom(typeLogin("vellemex", "", "chef")).setup().get();

        waitFor(() -> work.workersLoaded && work.costCentersLoaded);
        // idle lets the toast that follows the loads be posted before it is read.
        idle();
        assertEquals("Login als Admin", title(work));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bitte loggen Sie sich mit einem Anwenderaccount ein"));
        // For an admin no work log is requested, so the list stays empty and workLogLoaded stays
        // false.
        assertTrue(work.workTimes.isEmpty());
        assertFalse(work.workLogLoaded);
    }

    @Test
    public void logoutTurnsAutoLoginOffAndOpensTheLoginScreen() {
        WorkTimeActivity work = loggedInWorker();

        shadowOf(work).clickMenuItem(R.id.logout);
        // Logout first asks for confirmation, and only the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        // The read defaults to true, so the wait ends only once the app has actually written
        // false.
        waitFor(() -> !settings().getBoolean("autoLoginEnabled", true));
        nextStarted(LoginActivity.class);
    }
}
