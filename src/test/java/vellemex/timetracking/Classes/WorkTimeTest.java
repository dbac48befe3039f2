/*
 * Round-trip check of WorkTime's JSON conversion. runningDay builds a day with three entries, and
 * WorkDayToJson turns it into the request body. The test then rebuilds the reply in the shape and
 * field names that JsonToWorkDays reads, parses it, and compares every entry field. at and
 * runningDay are public and static because WorkTimeJobsTest sends the same day to the service.
 */
package vellemex.timetracking.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** A day sent with WorkDayToJson comes back the same through JsonToWorkDays. */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeTest {

    /** A Date.toGMTString() text, as the app keeps its times. */
    public static String at(int hour, int minute) {
        // The time is built in the JVM's default time zone and written as GMT text, so the same
        // hour gives different text under different zones. Both sides of a comparison must come
        // from this helper.
        return new GregorianCalendar(2026, Calendar.DECEMBER, 14, hour, minute).getTime().toGMTString();
    }

    /** Work 08:00-12:00, pause 12:00-12:30, work from 12:30 still running. */
    public static WorkTime runningDay() {
        // A new WORKDAY already holds one entry at index 0, which is filled in below as the first
        // work period.
        WorkTime day = new WorkTime(WorkTime.WorkTimeType.WORKDAY, "17");
        WorkTime work = day.inner.get(0);
        // The chained assignment gives the day and its first entry one start text for both the t
        // and m fields.
        day.tStart = day.mStart = work.tStart = work.mStart = at(8, 0);
        work.tEnd = work.mEnd = at(12, 0);
        work.comment = "Fundament";
        work.costCenter = "501";
        work.location = new WorkTime.Location(48.137, 11.575);
        WorkTime pause = new WorkTime(WorkTime.WorkTimeType.PAUSE);
        pause.tStart = pause.mStart = at(12, 0);
        pause.tEnd = pause.mEnd = at(12, 30);
        // No end is set, so this entry is still running and its end fields keep their initial
        // value.
        WorkTime again = new WorkTime(WorkTime.WorkTimeType.WORK);
        again.tStart = again.mStart = at(12, 30);
        day.inner.add(pause);
        day.inner.add(again);
        return day;
    }

    @Test
    public void aDayAndItsEntriesSurviveTheWayToTheServiceAndBack() throws Exception {
        WorkTime day = runningDay();
        // Only entry 1's mEnd changes, so the test proves that mEnd and tEnd travel separately.
        day.inner.get(1).mEnd = at(12, 45);
        JSONObject sent = WorkTime.WorkDayToJson(RuntimeEnvironment.getApplication(), day);
        // the service keeps the day and answers it under the names that JsonToWorkDays reads
        JSONObject stored = new JSONObject()
                .put("logId", 5)
                .put("type", sent.getString("type"))
                .put("tStart", sent.getString("tStart"))
                .put("tEnd", sent.getString("tEnd"))
                .put("driverId", sent.getString("workerId"))
                .put("logEntries", sent.getJSONObject("worklog").getJSONArray("logEntries"));
        String reply = new JSONObject().put("workLogs", new JSONArray().put(stored)).toString();

        ArrayList<WorkTime> days = WorkTime.JsonToWorkDays(reply);

        assertEquals(1, days.size());
        WorkTime back = days.get(0);
        // The reply's logId becomes the day's id.
        assertEquals(5, back.id);
        assertEquals("17", back.userId);
        assertEquals(WorkTime.WorkTimeType.WORKDAY, back.type);
        assertEquals(day.tStart, back.tStart);
        // The day was never ended, so its tEnd comes back empty.
        assertEquals("", back.tEnd);
        assertEquals(3, back.inner.size());
        for (int i = 0; i < 3; i++) {
            WorkTime want = day.inner.get(i);
            WorkTime got = back.inner.get(i);
            assertEquals(want.type, got.type);
            assertEquals(want.tStart, got.tStart);
            assertEquals(want.mStart, got.mStart);
            assertEquals(want.tEnd, got.tEnd);
            assertEquals(want.mEnd, got.mEnd);
            assertEquals(want.comment, got.comment);
            assertEquals(want.costCenter, got.costCenter);
        }
        // Only the first entry has a location. The third comes back with a zero location rather
        // than null, so reading .lon does not throw.
        assertEquals(48.137, back.inner.get(0).location.lat, 1e-9);
        assertEquals(0, back.inner.get(2).location.lon, 1e-9);
    }

    @Test
    public void aReplyWithoutWorkLogsGivesNoDays() {
        // A reply with only result and message, as after a refused login, gives an empty list
        // rather than an exception.
        assertTrue(WorkTime.JsonToWorkDays("{\"result\":-1,\"message\":\"Benutzer oder Passwort falsch\"}").isEmpty());
    }
}
