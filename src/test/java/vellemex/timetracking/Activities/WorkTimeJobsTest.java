/*
 * Drives the work-time screen from a real login against the WorklogService. It covers showing the
 * log, starting, pausing, resuming and ending a day, editing, adding and deleting entries,
 * deleting whole days, failed requests, closing while loading, and GPS fixes. Each change goes
 * through the screen's buttons or dialogs, and reloadAfter waits until the screen has reloaded its
 * log. The test then compares the screen's rows with what the service stored for worker 17 of the
 * test account. startedDay, endedDay and serviceFails give the common starting points, and rows,
 * tap and press give access to the views and dialogs.
 */
package vellemex.timetracking.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import vellemex.timetracking.Classes.BeaconWSClient;
import vellemex.timetracking.Classes.WorkTime;
import vellemex.timetracking.Classes.WorkTimeTest;
import vellemex.timetracking.R;

/** The work-time screen's jobs, from login on, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeJobsTest extends WithService {

    /**
     * Reads the service's stored days directly, not through the app, so the checks see what was
     * really saved.
     */
    private JSONArray storedDays() {
        return service.worklogs("vellemex/17");
    }

    private JSONArray storedEntries() throws Exception {
        // The entries of the first stored day. The tests that use this never store more than one
        // day.
        return storedDays().getJSONObject(0).getJSONArray("logEntries");
    }

    /** The rows of the day at the given list position: the day view, then its entry rows. */
    private static List<View> rows(WorkTimeActivity work, int day) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, and
        // then this line fails with a NullPointerException.
        View dayView = work.workTimeView.findViewHolderForAdapterPosition(day).itemView;
        ViewGroup inner = dayView.findViewById(R.id.inner_work_time);
        List<View> rows = new ArrayList<>();
        rows.add(dayView);
        // The child order follows the entries: index 1 of the result is the first entry, and after
        // an ended day the last row is the end row.
        for (int i = 0; i < inner.getChildCount(); i++) {
            rows.add(inner.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private WorkTimeActivity startedDay() {
        WorkTimeActivity work = loggedInWorker();
        // The first tap on play/pause starts a day with a running WORK entry.
        reloadAfter(work, work.playPauseButton::performClick);
        return work;
    }

    private static void endDay(WorkTimeActivity work) {
        // The stop button ends both the day and its running entry.
        reloadAfter(work, work.stopButton::performClick);
    }

    private WorkTimeActivity endedDay() {
        WorkTimeActivity work = startedDay();
        endDay(work);
        return work;
    }

    /** Points the app at a call that the service does not know, so that it answers with an error. */
    private void serviceFails(boolean fails) {
        // With true, only life_url gets a suffix that the service does not know, so requests in
        // life mode get an error reply. false writes the plain URL back.
        settings().edit().putString("life_url", service.url() + (fails ? "unknown?" : "")).commit();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses the first day's header and returns the dialog that asks to delete the day. */
    private static AlertDialog askToDeleteDay(WorkTimeActivity work) {
        // The long press has to land on the header's name view, not on the whole row.
        rows(work, 0).get(0).findViewById(R.id.header_name).performLongClick();
        return latestDialog();
    }

    /** Taps a row and returns the dialog it opens. */
    private static AlertDialog tap(View row) {
        row.performClick();
        // idle runs the click's posted work, so the dialog it opens exists before it is fetched.
        idle();
        return latestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void setTime(TextView field, int hours, int minutes) {
        field.performClick();
        idle();
        // Clicking the field opens a TimePickerDialog, which then becomes the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hours, minutes);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theLogShowsEachDayWithItsWorkedTime() throws Exception {
        // runningDay is sent straight through BeaconWSClient instead of the buttons, so the day
        // can contain fixed times.
        WorkTimeActivity work = loggedInWorker();
        // work 08:00-12:00, pause 12:00-12:30, work since 12:30: only the ended work counts
        new BeaconWSClient(work).addWorkLog(work, WorkTime.WorkDayToJson(work, WorkTimeTest.runningDay()),
                new JsonHttpResponseHandler());
        // The service is asked directly until it holds the day; only then is the reload worth
        // starting.
        waitFor(() -> storedDays().length() == 1);
        // Worked time for the day: 08:00 to 12:00 counts 4h, the pause counts nothing, and the
        // entry from 12:30 has no end yet, so the header shows 04h 00m.
        reloadAfter(work, () -> work.getWorkLogAsync("17"));

        View header = rows(work, 0).get(0);
        assertEquals("Mon 14.12", text(header, R.id.header_name));
        assertEquals("04h 00m", text(header, R.id.header_worked_time));
        assertEquals("08:00", text(rows(work, 0).get(1), R.id.inner_time_stamp));
        assertEquals("12:00", text(rows(work, 0).get(1), R.id.inner_time_stamp_end));
        assertEquals("Anna Berger (Arbeit)", title(work));

        // debug_mode is read by a new login, which builds a new screen. That screen adds seconds
        // and a suffix after the day name.
        settings().edit().putBoolean("debug_mode", true).commit();
        WorkTimeActivity debug = loggedInWorker();
        header = rows(debug, 0).get(0);
        assertEquals("Mon 14.12 - 1", text(header, R.id.header_name));
        assertEquals("04h 00m 00s", text(header, R.id.header_worked_time));
        assertEquals("08:00:00", text(rows(debug, 0).get(1), R.id.inner_time_stamp));
    }

    @Test
    public void startPauseResumeAndEndADay() throws Exception {
        WorkTimeActivity work = startedDay();
        assertEquals("Anna Berger (Arbeit)", title(work));
        assertEquals(1, storedDays().length());
        // A running entry is stored with an empty tEnd.
        assertEquals("", storedEntries().getJSONObject(0).getString("tEnd"));

        // The second tap pauses the day, which adds a PAUSE entry as entry 1.
        reloadAfter(work, work.playPauseButton::performClick);
        assertEquals("Anna Berger (Pause)", title(work));
        assertEquals("PAUSE", storedEntries().getJSONObject(1).getString("type"));

        // The third tap resumes the day with a new WORK entry as entry 2.
        reloadAfter(work, work.playPauseButton::performClick);
        assertEquals("Anna Berger (Arbeit)", title(work));
        assertEquals("WORK", storedEntries().getJSONObject(2).getString("type"));

        endDay(work);
        assertEquals("Anna Berger", title(work));
        JSONObject day = storedDays().getJSONObject(0);
        // Ending fills tEnd both on the day and on the entry that was still open.
        assertTrue(day.getString("tEnd").length() > 0);
        assertTrue(storedEntries().getJSONObject(2).getString("tEnd").length() > 0);
        List<View> rows = rows(work, 0);
        assertEquals("Arbeit bis", text(rows.get(1), R.id.inner_work_type));
        assertEquals("Pause bis", text(rows.get(2), R.id.inner_work_type));
        assertEquals("Arbeit bis", text(rows.get(3), R.id.inner_work_type));
        assertEquals("Ende", text(rows.get(4), R.id.inner_work_type));
        // Only the format is checked, because the worked time depends on the real clock.
        assertTrue(text(rows.get(0), R.id.header_worked_time).matches("\\d\\dh \\d\\dm"));
    }

    @Test
    public void aDayWorksOnADeviceInCentralEuropeanTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is changed for this test only, and the finally block always
        // restores it so the later tests keep the JVM's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            WorkTimeActivity work = endedDay();
            assertEquals(1, storedDays().length());
            // With one entry, row 1 is that entry and row 2 must be the end row.
            assertEquals("Ende", text(rows(work, 0).get(2), R.id.inner_work_type));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aStartThatTheServiceFailsReloadsTheLogAndFreesTheButtons() {
        WorkTimeActivity work = loggedInWorker();

        // The failure is switched on only around the click, so the start request uses the broken
        // URL while the reload that follows reaches the service again.
        reloadAfter(work, () -> {
            serviceFails(true);
            work.playPauseButton.performClick();
            serviceFails(false);
        });

        assertEquals("Fehler beim Speichern", ShadowToast.getTextOfLatestToast());
        assertEquals("Anna Berger", title(work));
        // The refused start leaves no day, and the button can be pressed again.
        assertTrue(work.workTimes.isEmpty());
        assertTrue(work.playPauseButton.isClickable());
    }

    @Test
    public void editAnEntrysTimesCommentAndCostCenter() throws Exception {
        WorkTimeActivity work = endedDay();

        AlertDialog dialog = tap(rows(work, 0).get(1));
        Spinner costCenters = dialog.findViewById(R.id.cost_center_spinner);
        // Item 0 is the choice without a cost center, and the service's cost centers follow it.
        assertEquals("ohne Kostenstelle", costCenters.getAdapter().getItem(0));
        assertEquals("Baustelle Nord", costCenters.getAdapter().getItem(1));
        // Moves the entry's start to 00:00, which lies before its end, so the save is accepted.
        setTime(dialog.findViewById(R.id.start_time), 0, 0);
        ((TextInputLayout) dialog.findViewById(R.id.comment_layout)).getEditText().setText("Fundament");
        costCenters.setSelection(1);
        reloadAfter(work, () -> press(dialog, DialogInterface.BUTTON_POSITIVE));

        JSONObject entry = storedEntries().getJSONObject(0);
        // The stored start must read 00:00 with a +0000 offset; the seconds are not checked.
        assertTrue(entry.getString("mStart").matches("\\d{4}-\\d\\d-\\d\\dT00:00:\\d\\d\\+0000"));
        assertEquals("Fundament", entry.getString("comment"));
        // Choosing position 1 stores that cost center's number as text.
        assertEquals("501", entry.getString("costCenter"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void editRefusesAnEndBeforeTheStart() throws Exception {
        WorkTimeActivity work = endedDay();
        // A snapshot of the stored entries, used later to prove that nothing was sent.
        String stored = storedEntries().toString();

        AlertDialog dialog = tap(rows(work, 0).get(1));
        setTime(dialog.findViewById(R.id.end_time), 0, 0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // An end of 00:00 lies before the entry's start, so saving is refused with a toast and the
        // dialog stays open.
        assertEquals("Endzeit vor Startzeit", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(stored, storedEntries().toString());
    }

    @Test
    public void aStartDatePickedAndThenCancelledIsNotKept() {
        WorkTimeActivity work = endedDay();
        // The entry's start as shown before the dialog opens.
        String start = work.workTimes.get(0).inner.get(0).mStart;

        AlertDialog dialog = tap(rows(work, 0).get(1));
        dialog.findViewById(R.id.start_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, Calendar.JANUARY, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The neutral button closes the edit dialog without saving, so the date picked above must
        // not reach the entry.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);

        assertEquals(start, work.workTimes.get(0).inner.get(0).mStart);
    }

    @Test
    public void deleteAnEntry() throws Exception {
        WorkTimeActivity work = startedDay();
        // Pausing gives the day two entries: WORK, then PAUSE.
        reloadAfter(work, work.playPauseButton::performClick);

        // The entry dialog's negative button asks to delete, and a second dialog then asks for
        // confirmation.
        press(tap(rows(work, 0).get(1)), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog confirm = latestDialog();
        reloadAfter(work, () -> press(confirm, DialogInterface.BUTTON_POSITIVE));

        // Only the PAUSE entry is left after the first entry is deleted.
        assertEquals(1, storedEntries().length());
        assertEquals("PAUSE", storedEntries().getJSONObject(0).getString("type"));
    }

    @Test
    public void addTimeAfterTheEndOfADay() throws Exception {
        WorkTimeActivity work = endedDay();

        // Row 2 is the end row of the ended day; tapping it offers to add time after the end.
        AlertDialog add = tap(rows(work, 0).get(2));
        reloadAfter(work, () -> press(add, DialogInterface.BUTTON_POSITIVE));

        JSONObject added = storedEntries().getJSONObject(1);
        assertEquals("WORK", added.getString("type"));
        // The added entry starts and ends at the same moment, and its tStart is the day's end.
        assertEquals(added.getString("mStart"), added.getString("mEnd"));
        assertEquals(storedDays().getJSONObject(0).getString("tEnd"), added.getString("tStart"));
    }

    @Test
    public void deleteAWholeDay() throws Exception {
        WorkTimeActivity work = endedDay();

        AlertDialog confirm = askToDeleteDay(work);
        reloadAfter(work, () -> press(confirm, DialogInterface.BUTTON_POSITIVE));

        assertEquals(0, storedDays().length());
        // The adapter is empty too, which shows the screen reloaded after the deletion.
        assertEquals(0, work.workTimeView.getAdapter().getItemCount());
    }

    @Test
    public void deletingTheOpenDayThatTheServiceFailsKeepsItAndOnceDeletedEndsTheWork() throws Exception {
        WorkTimeActivity work = startedDay();

        // The deletion is attempted while requests fail, so the day must stay both on the service
        // and open on the screen. The next tap therefore pauses it.
        serviceFails(true);
        press(askToDeleteDay(work), DialogInterface.BUTTON_POSITIVE);
        serviceFails(false);
        reloadAfter(work, work.playPauseButton::performClick);
        assertEquals("Anna Berger (Pause)", title(work));
        assertEquals(1, storedDays().length());

        // This second deletion succeeds. With no open day left, the title no longer shows a state.
        AlertDialog confirm = askToDeleteDay(work);
        reloadAfter(work, () -> press(confirm, DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, storedDays().length());
        assertEquals("Anna Berger", title(work));
    }

    @Test
    public void closingTheScreenWhileItLoadsReleasesTheProgressDialog() {
        ActivityController<WorkTimeActivity> screen = workScreenFrom(typeLogin("vellemex", "17", "anna"));
        // with no worker list the log never loads and the dialog stays
        serviceFails(true);
        WorkTimeActivity work = screen.setup().get();
        assertTrue(work.progress.isShowing());

        // Destroying the screen must dismiss the progress dialog.
        screen.pause().stop().destroy();
        assertFalse(work.progress.isShowing());
        // a reply that comes after the screen is gone reloads the log without the dialog
        work.getWorkLogAsync("17");
        assertFalse(work.progress.isShowing());
    }

    @Test
    public void aGpsFixShowsTheMenuItemAndGoesWithTheNextEntry() throws Exception {
        ActivityController<WorkTimeActivity> screen = loggedInScreen();
        WorkTimeActivity work = screen.get();
        LocationManager locations = (LocationManager) work.getSystemService(android.content.Context.LOCATION_SERVICE);
        // no updates are asked for without the permission; once it is granted, on the screen's return
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        shadowOf(work.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming runs the screen's resume code again, now with the permission
        // granted, which registers for updates.
        screen.pause().resume();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        // simulateLocation delivers the fix to the registered listeners, and idle runs the UI
        // update that follows.
        shadowOf(locations).simulateLocation(fix);
        idle();

        Toolbar toolbar = work.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.has_location).isVisible());
        reloadAfter(work, work.playPauseButton::performClick);
        // The entry created by the next tap carries the fix's coordinates.
        JSONObject location = storedEntries().getJSONObject(0).getJSONObject("location");
        assertEquals(48.137, location.getDouble("lat"), 1e-9);
        assertEquals(11.575, location.getDouble("lon"), 1e-9);
    }
}
