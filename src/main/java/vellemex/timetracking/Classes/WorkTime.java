/*
 * Models a work day as a tree: a WORKDAY WorkTime whose inner list holds WORK and PAUSE entries,
 * each with t and m start and end times kept as Date.toGMTString strings, where an empty end
 * string means no end time yet. WorkDayToJson turns a WORKDAY into the JSON sent to the server,
 * reformatting those strings with an ISO-8601 pattern and a numeric offset. JsonToWorkDays parses
 * the server's "workLogs" array back into WORKDAY objects using WorkTimeActivity.isoFormat.
 * Because times pass through new Date(String), any time field set elsewhere must stay in a form
 * that constructor can parse.
 */
package vellemex.timetracking.Classes;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import vellemex.timetracking.Activities.WorkTimeActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * represents a worktime with text object parsing
 */
public class WorkTime {
    /**
     * -1 means the day has no server log id yet; WorkDayToJson then leaves logId out.
     */
    public int id = -1;
    public String tStart;
    public String tEnd = "";
    public String mStart;
    public String mEnd = "";
    public WorkTimeType type;
    public ArrayList<WorkTime> inner = new ArrayList<>();
    public String costCenter = ""; // empty -> no cost center
    public Location location;
    public String comment = "";
    public String userId;


    /**
     * start any worktime at the current time
     *
     * @param type
     */
    public WorkTime(WorkTimeType type) {
        this.type = type;

        // Both start fields get the same string, taken from one Date.
        mStart = tStart = new Date().toGMTString();
    }

    public WorkTime(WorkTimeType type, String userId) {
        this.type = type;

        // A WORKDAY starts with one WORK entry and copies that entry's start time, so the day and
        // its first entry begin at exactly the same instant.
        if (type == WorkTimeType.WORKDAY) {
            this.userId = userId;
            inner.add(new WorkTime(WorkTimeType.WORK, ""));
            mStart = tStart = inner.get(0).tStart;
        } else {
            mStart = tStart = new Date().toGMTString();
        }
    }

    @Override
    public String toString() {
        return "WorkTime{" +
                "id='" + id + '\'' +
                ", tStart='" + tStart + '\'' +
                ", tEnd='" + tEnd + '\'' +
                ", type=" + type +
                ", inner=" + inner +
                ", costCenter='" + costCenter + '\'' +
                ", location=" + location +
                ", comment='" + comment + '\'' +
                '}';
    }


    /*
    GEO Interface for JSON
     */
    public static class Location {
        /**
         * These fields are package-private and are read directly by WorkDayToJson.
         */
        double lat;
        double lon;

        public Location() {

        }

        public Location(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

    }

    /**
     * the work time type, relevant for parsing
     */
    public enum WorkTimeType {
        WORKDAY,   // only at root-ws-item, contains WORK and PAUSE in inner
        WORK,      //   -- " --
        PAUSE      //   -- " --
    }


    /**
     * Returns null when workTime is not a WORKDAY or when any step throws, for example on a time
     * string new Date cannot parse, so callers must check for null.
     */
    public static JSONObject WorkDayToJson(Context ctx, WorkTime workTime) {
        JSONObject workDay = new JSONObject();
        // The pattern's Z writes the default time zone's offset in numeric form such as +0100, and
        // Locale.UK keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
        if (workTime.type == WorkTimeType.WORKDAY) {

            try {
                workDay.put("type", workTime.type);
                workDay.put("tStart", isoFormat.format(new Date(workTime.tStart)));
                if (workTime.tEnd == null || workTime.tEnd.equals("")) {
                    workDay.put("tEnd", "");
                } else {
                    workDay.put("tEnd", isoFormat.format(new Date(workTime.tEnd)));
                }

                // The day-level location below is added only when set, unlike entry locations,
                // which are always written.
                workDay.put("workerId", workTime.userId);

                // serializing location interface
                if (workTime.location != null) {
                    JSONObject location = new JSONObject();
                    location.put("lat", workTime.location.lat);
                    location.put("lon", workTime.location.lon);
                    workDay.put("location", location);
                }

                //add Internals
                JSONArray workTimesJson = new JSONArray();

                // The nested worklog object holds the entries and, for a day already on the
                // server, its logId; type, times, workerId and location sit at the top level.
                JSONObject worklog = new JSONObject();

                if (workTime.id != -1) {
                    worklog.put("logId", workTime.id);
                }

                for (WorkTime w : workTime.inner) {
                    JSONObject work = new JSONObject();
                    work.put("tStart", isoFormat.format(new Date(w.tStart)));
                    work.put("mStart", isoFormat.format(new Date(w.mStart)));

                    Log.e("mStart ", w.mStart+" : "+isoFormat.format(new Date(w.mStart))  );

                    if (w.tEnd == null || w.tEnd.equals("")) {
                        work.put("tEnd", "");
                    } else {
                        work.put("tEnd", isoFormat.format(new Date(w.tEnd)));
                    }

                    if (w.mEnd == null || w.mEnd.equals("")) {
                        work.put("mEnd", "");
                    } else {
                        work.put("mEnd", isoFormat.format(new Date(w.mEnd)));
                    }

                    work.put("type", w.type);
                    // A null cost center is sent as "", the same value that means no cost center.
                    if (w.costCenter != null) {
                        work.put("costCenter", w.costCenter);
                    } else {
                        work.put("costCenter", "");
                    }

                    work.put("comment", w.comment);

                    if (w.location != null) {
                        JSONObject location = new JSONObject();
                        location.put("lat", w.location.lat);
                        location.put("lon", w.location.lon);
                        work.put("location", location);
                    } else {
                        // An entry without a location is sent with lat and lon 0.
                        JSONObject location = new JSONObject();
                        location.put("lat", 0);
                        location.put("lon", 0);
                        work.put("location", location);
                    }
                    workTimesJson.put(work);
                }

                worklog.put("logEntries", workTimesJson);
                workDay.put("worklog", worklog);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return workDay;
        } else {
            return null;
        }
    }


    /**
     * Any exception stops parsing: days completed before it are kept and returned, the day being
     * built is dropped, and invalid JSON gives an empty list.
     */
    public static ArrayList<WorkTime> JsonToWorkDays(String json) {
        ArrayList<WorkTime> workDays = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jA = jsonObject.getJSONArray("workLogs");
            for (int i = 0; i < jA.length(); i++) {

                JSONObject jWorkDay = jA.getJSONObject(i);
                // The constructor's start time of now is overwritten just below; it only fixes
                // type and the empty inner list.
                WorkTime wTime = new WorkTime(WorkTime.WorkTimeType.WORKDAY);
                // Each "Z" in the time strings is replaced with "+000" before parsing with
                // WorkTimeActivity.isoFormat, so a UTC marker reaches the parser as a numeric
                // offset.
                jWorkDay.put("tEnd", jWorkDay.getString("tEnd").replace("Z", "+000"));
                wTime.tStart = WorkTimeActivity.isoFormat.parse(jWorkDay.getString("tStart")).toGMTString();
                if (!jWorkDay.getString("tEnd").equals("")) {
                    wTime.tEnd = WorkTimeActivity.isoFormat.parse(jWorkDay.getString("tEnd")).toGMTString();
                } else {
                    wTime.tEnd = "";
                }

                wTime.type = WorkTime.WorkTimeType.valueOf(jWorkDay.getString("type"));
                wTime.id = jWorkDay.getInt("logId");
                // A missing driverId gives an empty userId, because optString returns "" rather
                // than throwing.
                wTime.userId = jWorkDay.optString("driverId");

                JSONArray entriesJ = jWorkDay.getJSONArray("logEntries");
                for (int j = 0; j < entriesJ.length(); j++) {

                    JSONObject jsonObj = entriesJ.getJSONObject(j);
                    jsonObj.put("tStart", jsonObj.getString("tStart").replace("Z", "+000"));
                    jsonObj.put("tEnd", jsonObj.getString("tEnd").replace("Z", "+000"));

                    jsonObj.put("mStart", jsonObj.getString("mStart").replace("Z", "+000"));
                    jsonObj.put("mEnd", jsonObj.getString("mEnd").replace("Z", "+000"));

                    WorkTime wTimeLog = new WorkTime(WorkTimeType.valueOf(jsonObj.getString("type")));
                    wTimeLog.tStart = WorkTimeActivity.isoFormat.parse(jsonObj.getString("tStart")).toGMTString();
                    // optString returns "" for a missing mStart, and parsing "" throws, which ends
                    // the whole parse in the catch below.
                    wTimeLog.mStart = WorkTimeActivity.isoFormat.parse(jsonObj.optString("mStart")).toGMTString();
                    if (!jsonObj.getString("tEnd").equals("")) {
                        wTimeLog.tEnd = WorkTimeActivity.isoFormat.parse(jsonObj.getString("tEnd")).toGMTString();
                    } else {
                        wTimeLog.tEnd = "";
                    }

                    if (!jsonObj.getString("mEnd").equals("")) {

                        wTimeLog.mEnd = WorkTimeActivity.isoFormat.parse(jsonObj.optString("mEnd")).toGMTString();
                    } else {
                        wTimeLog.mEnd = "";
                    }

                    wTimeLog.costCenter = jsonObj.optString("costCenter");
                    wTimeLog.comment = jsonObj.optString("comment");

                    JSONObject loc = jsonObj.optJSONObject("location");
                    // optJSONObject returns null when location is missing, so an entry without
                    // location makes this line throw and ends parsing.
                    wTimeLog.location = new Location(loc.getDouble("lat"), loc.getDouble("lon"));

                    wTime.inner.add(wTimeLog);
                }
                workDays.add(wTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("WorkTimeError", "parsing worktime from string");
        }
        return workDays;
    }

}
