/*
 * Checks SettingsActivity in three ways: it is reached from the work screen's menu, it opens a
 * dialog asking for a device id when none is stored under "IMEI" in the settings preferences, and
 * its save button stores the id and returns to the work screen. When an id is already stored, no
 * dialog opens and Up points at the parent activity named in the manifest.
 */
package vellemex.timetracking.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vellemex.timetracking.R;

/** The settings screen: reached from the work screen, the device-id dialog, save. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends WithService {

    /**
     * Reads the id that the screen currently shows.
     */
    private static String shownId(SettingsActivity settings) {
        return ((TextView) settings.findViewById(R.id.imei_show)).getText().toString();
    }

    @Test
    public void theWorkScreensMenuOpensTheSettings() {
        WorkTimeActivity work = loggedInWorker();

        shadowOf(work).clickMenuItem(R.id.settings);

        nextStarted(SettingsActivity.class);
    }

    @Test
    public void withNoIdStoredTheDialogAsksForItAndSaveKeepsIt() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The field is still empty, so OK must leave the dialog open.
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.openDeviceSettingsButton).performClick();
        // The second button only sends the user to the system's device-info settings. The dialog
        // itself stays open.
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        ((EditText) dialog.findViewById(R.id.insertImeiEditText)).setText(" 3582-ABC ");
        dialog.findViewById(R.id.okButton).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("3582-ABC", shownId(settings));

        // The save button is found by position, as the third child of the shown id's parent. A
        // change to that layout's child order breaks this line.
        View save = ((ViewGroup) settings.findViewById(R.id.imei_show).getParent()).getChildAt(2);
        save.performClick();
        assertEquals("3582-ABC", settings().getString("IMEI", null));
        nextStarted(WorkTimeActivity.class);
    }

    @Test
    public void withAnIdStoredItIsShownAndUpGoesBackToTheWorkScreen() {
        settings().edit().putString("IMEI", "3582-ABC").commit();
        // If creating the screen opened a dialog, getLatestDialog would afterwards return a
        // different object than this one.
        Dialog before = ShadowDialog.getLatestDialog();

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals("3582-ABC", shownId(settings));
        // Robolectric records no navigateUpTo: Up is handled, towards the manifest's parent
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertEquals(WorkTimeActivity.class.getName(),
                settings.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
