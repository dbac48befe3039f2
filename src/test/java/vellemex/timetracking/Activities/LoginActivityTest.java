/*
 * Drives LoginActivity under Robolectric without any service behind it. Each test builds the
 * screen with setupActivity and reads its fields through the text helper. The first test writes
 * the "Credentials" preferences before the screen exists, so the loading done at creation is what
 * fills the fields. The other two check the refusals that happen before any request goes out: an
 * empty account or password, and no active network.
 */
package vellemex.timetracking.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import vellemex.timetracking.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Reads a TextView by id as a plain String, so an empty field compares equal to "".
     */
    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithSavedCredentialsAndAsksForPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the values are written before setupActivity runs the
        // screen's creation, which reads them.
        context.getSharedPreferences("Credentials", Context.MODE_PRIVATE).edit()
                .putString("account", "vellemex").putString("user", "17").putString("password", "anna").commit();

        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertEquals("vellemex", text(activity, R.id.account));
        assertEquals("17", text(activity, R.id.username));
        assertEquals("anna", text(activity, R.id.password));
        assertEquals("", text(activity, R.id.error_message));
        // Robolectric keeps only the last permission request, so both permissions must be asked
        // for in that one request; their order does not matter.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)));
    }

    @Test
    public void emptyAccountOrPasswordIsRefused() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // The expected text comes from the app's own resources, so the check follows any change of
        // wording.
        String missing = activity.getString(R.string.login_data_missing);

        ((TextView) activity.findViewById(R.id.password)).setText("anna");
        // Robolectric starts each test with empty preferences and nothing was typed into the
        // account field, so this tap has an empty account and must be refused.
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(missing, text(activity, R.id.error_message));

        ((TextView) activity.findViewById(R.id.account)).setText("vellemex");
        ((TextView) activity.findViewById(R.id.password)).setText("");
        // Second case: the account is filled but the password is cleared, which must give the same
        // message.
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(missing, text(activity, R.id.error_message));
    }

    @Test
    public void withoutNetworkTheLoginAsksToCheckTheConnection() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the connection check fail. It is set before the screen is
        // created, so the screen never sees a network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        ((TextView) activity.findViewById(R.id.account)).setText("vellemex");
        ((TextView) activity.findViewById(R.id.password)).setText("anna");
        activity.findViewById(R.id.loginButton).performClick();

        // Only the connection message is expected here, because account and password are both
        // filled and the earlier check passes.
        assertEquals(activity.getString(R.string.check_internet_connection), text(activity, R.id.error_message));
    }
}
