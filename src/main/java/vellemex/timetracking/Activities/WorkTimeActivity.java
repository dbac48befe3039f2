/*
 * Shows the signed-in worker's work log as a list of days, each holding work and pause entries,
 * and lets the worker start, pause, resume and end work, add time to a closed day, and edit or
 * delete entries. On creation the activity asks for permissions, starts GPS updates and fetches
 * cost centers and workers. The worker list picks the current worker from stored preferences, and
 * that choice triggers the first work log request. Every change edits the local WorkTime objects,
 * disables the buttons, sets inputTriggered and sends the whole day to the server. getWorkLogAsync
 * then replaces workTimes with the server's days, enables the buttons again, clears inputTriggered
 * and works out the logging state from the newest day.
 */
package vellemex.timetracking.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import vellemex.timetracking.Classes.BeaconWSClient;
import vellemex.timetracking.Classes.CostCenter;
import vellemex.timetracking.Classes.WorkTime;
import vellemex.timetracking.Classes.Worker;
import vellemex.timetracking.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkTimeActivity extends AppCompatActivity {
    /**
     * Location indicator in the options menu. onCreateOptionsMenu assigns and hides it, and
     * onLocationChanged shows it once a GPS fix arrives.
     */
    private MenuItem gpsLocation;
    /**
     * List of work days. Each row's inner entries are rebuilt on every bind by WorkTimeAdapter.
     */
    RecyclerView workTimeView;
    ImageButton playPauseButton;
    ImageButton stopButton;
    /**
     * Work days in server order. The actions treat the last element as the current day.
     * getWorkLogAsync replaces the whole list, so references to old WorkTime objects held by an
     * open dialog stop being part of the list after a reload.
     */
    ArrayList<WorkTime> workTimes = new ArrayList<>();
    /**
     * Overwritten in onCreate from the "debug_mode" preference, which defaults to false. When set,
     * times show seconds, headers show day ids, and saves confirm with a toast.
     */
    boolean debug = true;
    ActionBar actionBar;
    private Menu menu;
    /**
     * Header format for a day (weekday, day.month), also used for the date fields of the edit
     * dialog.
     */
    SimpleDateFormat workDayFormat = new SimpleDateFormat("E dd.MM");
    /**
     * Time of day for entries. onCreate replaces it with a pattern that includes seconds in debug
     * mode.
     */
    SimpleDateFormat workElementFormat = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.GERMANY);
    /**
     * Cost centers offered in the edit dialog. Position 0 always holds the default entry, which
     * the dialog reads as "keep the current cost center".
     */
    ArrayList<CostCenter> costCenters = new ArrayList<>();
    /**
     * Workers from the server. checkIfWorkerSelected searches this list for the stored worker id.
     */
    ArrayList<Worker> workers = new ArrayList<>();
    /**
     * Shared spinner dialog. tryHideDialog hides it rather than dismissing it, so getWorkLogAsync
     * can show it again for each reload.
     */
    ProgressDialog progress;
    /**
     * Set only by checkIfWorkerSelected. While it is null or has no id, the start button does
     * nothing.
     */
    Worker currentWorker;
    boolean showingProgress= false;
    /**
     * Set when the workers response arrives. tryHideDialog does not test it.
     */
    boolean workersLoaded = false;
    /**
     * Set when the cost center response arrives and never reset, so after the first response only
     * the work log gates the progress dialog.
     */
    boolean costCentersLoaded = false;
    /**
     * Reset by every getWorkLogAsync call and set again when its response arrives. Together with
     * costCentersLoaded it decides when the dialog hides.
     */
    boolean workLogLoaded = false;

    LocationManager locationManager;
    WorkTimeLocationListener locationListener;
    /**
     * Latest GPS fix, or null before the first one. Each new entry copies it at creation, and 0,0
     * is sent while it is null.
     */
    Location currentLocation;

    /**
     * One of the three WORKING_STATE constants. It is written only by ApplyLoggingState, and
     * startStopOnClick branches on it.
     */
    int loggingState;
    public static final int WORKING_STATE_NOT_WORKING = 0;
    public static final int WORKING_STATE_WORKING = 1;
    public static final int WORKING_STATE_PAUSING = 2;

    /**
     * One listener serves every inner entry row. Each row carries its day and entry index in its
     * view tag.
     */
    WorkTimeClickedListener workTimeClickedListener = new WorkTimeClickedListener();

    /**
     * Guards the four actions against a second action before the reload has arrived. Each action
     * returns at once while it is set. The successful reload in getWorkLogAsync clears it, and so
     * does updateCurrentWorkTime on success.
     */
    boolean inputTriggered = false;

    /**
     * Sets up the toolbar, reads debug mode, handles permissions and location, wires the list and
     * buttons, then starts the cost center and worker requests behind the progress dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_time);
        //Set the ToolBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Arbeitszeit");

        // The preference file name is used exactly as spelled here in logout and
        // checkIfWorkerSelected too; all three must keep the same name to share the same values.
        SharedPreferences userPrefs = getSharedPreferences("Setttings", Context.MODE_PRIVATE);
        debug = userPrefs.getBoolean("debug_mode", false);
        if(debug) {
            workElementFormat = new SimpleDateFormat("HH:mm:ss");
        }

        //Start location services
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both permissions are checked before any request is made, so the branches below can
        // choose a single request covering everything still missing.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        int phoneStatePermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Phone state is asked for in the same request: a second request while this one is
            // open would cancel it.
            String[] LOCATION_PERMS = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE};
            // Runtime permission requests exist only from Android M. Below it, no request is made
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        LOCATION_PERMS,
                        1340
                );
            }
        }
        else if (phoneStatePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            String[] LOCATION_PERMS = {android.Manifest.permission.READ_PHONE_STATE};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        LOCATION_PERMS,
                        1340
                );
            }
        }

        locationListener = new WorkTimeLocationListener();
        // Register the listener with the Location Manager to receive location updates, once the
        // permission is granted; onResume registers it after the user has granted it.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Asks for GPS fixes no more often than every 5000 ms and only after a move of at
            // least 10 m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
        }

        //Initialize the items
        stopButton = findViewById(R.id.stop_button);
        playPauseButton = findViewById(R.id.play_pause_button);
        workTimeView = findViewById(R.id.work_time_container);
        // use a linear layout manager
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // With reverse layout, position 0 sits at the bottom, so the last day in workTimes, the
        // one the actions work on, is drawn at the top end of the list.
        lm.setReverseLayout(true);
        lm.setStackFromEnd(true);
        workTimeView.setLayoutManager(lm);
        // specify an adapter
        RecyclerView.Adapter mAdapter = new WorkTimeAdapter();
        workTimeView.setAdapter(mAdapter);
        //bind the Events
        stopButton.setOnClickListener(stopOnClick);
        playPauseButton.setOnClickListener(startStopOnClick);

        //Check current logging state
        if(workTimes.isEmpty()) {
            // Nothing has been loaded yet, so the screen starts as not working. The real state
            // arrives with the first successful getWorkLogAsync.
            ApplyLoggingState(WORKING_STATE_NOT_WORKING);
        }

        //Get Data from Server
        //Add empty Default Cost Center
        costCenters.add(CostCenter.getDefaultCostCenter());
        // The default entry was added first. getCostCentersAsync builds its replacement list with
        // the default at position 0 again, so spinner position 0 keeps its meaning.
        getCostCentersAsync();
        // The work log is not requested here. It is requested only after the workers arrive and
        // the stored worker id matches one of them.
        getWorkersAsync();
        initProgressDialog();
        // The dialog stays up until both the cost center and the work log responses have arrived,
        // or until the user presses Cancel.
        showingProgress = true;
        progress.show();
    }

    /**
     * Inflates the menu and keeps the location item hidden until the first fix.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.device_list_menu, menu);
        this.menu = menu;

        gpsLocation = menu.findItem(R.id.has_location);
        gpsLocation.setVisible(false);

        return true;
    }

    /**
     * onResume also runs right after onCreate. Removing the previous listener first keeps two
     * listeners from being registered at once. A new listener is registered only if fine location
     * is granted by now.
     */
    @Override
    protected void onResume() throws SecurityException {
        super.onResume();
        //Start location services
        if(locationListener != null){
            locationManager.removeUpdates(locationListener);
        }

        locationListener = new WorkTimeLocationListener();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
        }
    }

    /**
     * Stops location updates. Dismissing the progress dialog keeps its window from outliving the
     * activity.
     */
    @Override
    protected void onDestroy() throws SecurityException {
        super.onDestroy();
        //Stop location services
        locationManager.removeUpdates(locationListener);
        progress.dismiss();
        locationManager = null;
    }



    /**
     * Logout asks for confirmation first, and Settings opens SettingsActivity. Other items return
     * false so the default menu handling can run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.logout:
                logout();
                return true;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return false;
        }
    }

    //The Event for the Start/Stop button
    public View.OnClickListener startStopOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //check if Needed Parameters have been loaded
            if(checkNeededParameters()) {
                //Create New Entry
                if(loggingState == WORKING_STATE_NOT_WORKING) {
                    createWorkTime();
                    ApplyLoggingState(WORKING_STATE_WORKING);
                    // createWorkTime has already appended the day, so size minus one is the new
                    // day.
                    workTimeView.scrollToPosition(workTimes.size()-1);
                }
                //pause Logging
                else if( loggingState == WORKING_STATE_WORKING) {
                    startPause();
                    ApplyLoggingState(WORKING_STATE_PAUSING);
                }
                //End Pause and continue logging
                else if( loggingState == WORKING_STATE_PAUSING)  {
                    endPause();
                    ApplyLoggingState(WORKING_STATE_WORKING);
                }
            }
        }
    };

    //The Event for the Stop button
    public View.OnClickListener stopOnClick= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            endWorkTime();
            ApplyLoggingState(WORKING_STATE_NOT_WORKING);
        }
    };

    //make a Working State
    public void ApplyLoggingState(int newState) {
        workTimeView.getAdapter().notifyDataSetChanged();
        String title;
        if(currentWorker != null) {
            title = currentWorker.name;
        }
        else {
            title = "Arbeitszeit";
        }

        loggingState = newState;
        switch (newState) {
            case WORKING_STATE_NOT_WORKING:
                stopButton.setVisibility(View.GONE);
                actionBar.setTitle(title);
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.play_96));
                playPauseButton.setVisibility(View.VISIBLE);
                break;
            case WORKING_STATE_WORKING:
                stopButton.setVisibility(View.VISIBLE);
                actionBar.setTitle(title + " (Arbeit)");
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_96));
                playPauseButton.setVisibility(View.VISIBLE);
                break;
            case WORKING_STATE_PAUSING:
                stopButton.setVisibility(View.VISIBLE);
                actionBar.setTitle(title + " (Pause)");
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.play_96));
                playPauseButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds the dialog once. Cancel clears showingProgress and dismisses it, and a later
     * getWorkLogAsync call can show it again.
     */
    public void initProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setMessage("Empfange Daten...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showingProgress = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Called on the UI thread after each response. Hides the dialog only when the cost centers and
     * the work log have both answered, in either order.
     */
    public void tryHideDialog() {
        if(costCentersLoaded && workLogLoaded) {
            progress.hide();
        }
    }

    /**
     * Makes both buttons unclickable and grey. Only a successful getWorkLogAsync makes them
     * clickable and colours them again.
     */
    void DisableFabButtons() {
        playPauseButton.setClickable(false);
        stopButton.setClickable(false);
        playPauseButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorFabDisabled)));
        stopButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorFabDisabled)));
    }

    /**
     * True only when a current worker with a non-null id is set. An empty id passes here, although
     * updateCurrentWorkTime refuses it.
     */
    public boolean checkNeededParameters() {
        if(currentWorker == null || currentWorker.id == null) {
            return false;
        }
        else {
            return true;
        }
    }

    //Start Work Time
    public void createWorkTime() {
        if(inputTriggered) {
            return;
        }
        inputTriggered = true;
        DisableFabButtons();
        // Add Element to array
        workTimes.add(new WorkTime(WorkTime.WorkTimeType.WORKDAY, currentWorker.id));
        // This is the day just added, read back from the list.
        WorkTime currentWorkTime = workTimes.get(workTimes.size() - 1);
        //get the WorkTime Ready
        if(currentLocation != null) {
            currentWorkTime.inner.get(0).location = new WorkTime.Location(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        else{
            // 0,0 is sent whenever no fix has arrived yet.
            currentWorkTime.inner.get(0).location = new WorkTime.Location(0.000, 0.000);
        }
        JSONObject workLogJson = WorkTime.WorkDayToJson(this, currentWorkTime);
        BeaconWSClient workLogClient = new BeaconWSClient(this);
        workLogClient.addWorkLog(this, workLogJson, new SaveResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // On success the log is reloaded, which replaces the local day with the server's
                // version and enables the buttons again.
                super.onSuccess(statusCode, headers, response);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(debug) {
                            Toast.makeText(WorkTimeActivity.this, "Worklog erfolgreich erstellt", Toast.LENGTH_SHORT).show();
                        }
                        getWorkLogAsync(currentWorker.id);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Handled as every failed save (the log is reloaded), and logged.
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Failure request", responseString);
            }
        });
    }

    //End Work Time
    public void endWorkTime() {
        if(inputTriggered) {
            return;
        }
        inputTriggered = true;
        DisableFabButtons();
        WorkTime currentWorkDay = workTimes.get(workTimes.size() - 1);
        WorkTime currentWorkTime = currentWorkDay.inner.get(currentWorkDay.inner.size() -1);
        // Timestamps are stored as Date.toGMTString() text. The adapter and the edit dialog parse
        // them back with new Date(String), so they must stay in a form that constructor accepts;
        // Date.toString() names zones such as CET that it does not know.
        currentWorkTime.tEnd = (new Date()).toGMTString();
        // Both the recorded and the shown end get the same value here. The edit dialog later
        // changes only mStart and mEnd.
        currentWorkTime.mEnd = currentWorkTime.tEnd;

        if(currentLocation != null) {
            currentWorkDay.location = new WorkTime.Location(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        else{
            currentWorkDay.location = new WorkTime.Location(0.000, 0.000);
        }

        // The adapter and getWorkLogAsync treat a day with a non-empty tEnd as closed. This is
        // what makes the next start create a new day.
        currentWorkDay.tEnd = currentWorkTime.tEnd;
        // The update also clears inputTriggered on success.
        updateCurrentWorkTime(currentWorkDay);
    }

    //Start a Pause in Work Time
    public void startPause() {
        if(inputTriggered) {
            return;
        }
        inputTriggered = true;
        DisableFabButtons();
        WorkTime currentWorkDay = workTimes.get(workTimes.size() - 1);
        WorkTime currentWorkTime = currentWorkDay.inner.get(currentWorkDay.inner.size() -1);
        currentWorkTime.tEnd = (new Date()).toGMTString();
        currentWorkTime.mEnd = currentWorkTime.tEnd;
        WorkTime newPauseTime = new WorkTime(WorkTime.WorkTimeType.PAUSE);
        if(currentLocation != null) {
            newPauseTime.location = new WorkTime.Location(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        else{
            newPauseTime.location = new WorkTime.Location(0.000, 0.000);
        }

        //Add on local view
        workTimes.get(workTimes.size() - 1).inner.add(newPauseTime);

        //update on webservice
        if(currentWorkDay.id != -1) {
            // The whole day, including the closed entry and the new pause, is sent under its id. A
            // failed save reloads the log and drops the local change.
            BeaconWSClient workLogClient = new BeaconWSClient(this);
            workLogClient.updateWorkLog(this, currentWorkDay.id, WorkTime.WorkDayToJson(this, currentWorkDay), new SaveResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(debug) {
                                Toast.makeText(WorkTimeActivity.this, "Pause erfolgreich angefangen", Toast.LENGTH_SHORT).show();
                            }
                            getWorkLogAsync(currentWorker.id);
                        }
                    });
                }
            });
        }

    }

    //End a Pause in Work Time
    public void endPause() {
        if(inputTriggered) {
            return;
        }
        inputTriggered = true;
        DisableFabButtons();
        WorkTime currentWorkDay = workTimes.get(workTimes.size() - 1);
        WorkTime currentWorkTime = currentWorkDay.inner.get(currentWorkDay.inner.size() -1);
        currentWorkTime.tEnd = (new Date()).toGMTString();
        currentWorkTime.mEnd = currentWorkTime.tEnd;
        //End the pause and start a new worktime
        WorkTime newWorkTime = new WorkTime(WorkTime.WorkTimeType.WORK);
        if(currentLocation != null) {
            newWorkTime.location = new WorkTime.Location(currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        else{
            newWorkTime.location = new WorkTime.Location(0.000, 0.000);
        }
        //Add on local view
        currentWorkDay.inner.add(newWorkTime);

        //update on webservice
        if(currentWorkDay.id != -1) {
            // Sent only for a day with a server id, like in startPause. Success reloads the log
            // and updates the state from the server's data.
            BeaconWSClient workLogClient = new BeaconWSClient(this);
            workLogClient.updateWorkLog(this, currentWorkDay.id, WorkTime.WorkDayToJson(this, currentWorkDay), new SaveResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(debug) {
                                Toast.makeText(WorkTimeActivity.this, "Pause erfolgreich beendet", Toast.LENGTH_SHORT).show();
                            }
                            getWorkLogAsync(currentWorker.id);
                        }
                    });
                }
            });
        }

    }

    /**
     * Confirms, then turns off auto login and opens LoginActivity. commit writes the flag
     * synchronously, so it is stored before the login screen starts. The flags clear the task, so
     * Back does not return to this screen.
     */
    public void logout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Wollen Sie sich wirklich ausloggen?")
                .setTitle("Logout");
        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                SharedPreferences userPrefs = getSharedPreferences("Setttings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userPrefs.edit();
                editor.putBoolean("autoLoginEnabled", false);
                editor.commit();
                startActivity(new Intent(WorkTimeActivity.this, LoginActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * One row per day. The inner entries are inflated as child views of the row, not as separate
     * list items.
     */
    public class WorkTimeAdapter extends RecyclerView.Adapter<WorkTimeAdapter.MyViewHolder> {

        /**
         * Holds the day header, the worked-time text and the container that receives the inner
         * entry views.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView headerName;
            public TextView headerWorkedTime;
            public LinearLayout inner;
            public MyViewHolder(View v) {
                super(v);
                headerName = v.findViewById(R.id.header_name);
                headerWorkedTime = v.findViewById(R.id.header_worked_time);
                inner = v.findViewById(R.id.inner_work_time);
            }

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
            View v = LayoutInflater.from(WorkTimeActivity.this)
                    .inflate(R.layout.item_worktime_workday, parent, false);

            return new MyViewHolder(v);
        }

        /**
         * Binds one day. It sets the header and its long-press delete, rebuilds the inner entry
         * rows with their tags, sums the worked time, and adds an "Ende" row for a closed day. For
         * a closed last entry it also writes the day's tEnd back from that entry.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder,final int position) {
            //Get the WorkDay
            final WorkTime currentWorkDay = workTimes.get(position);
            //Set Title
            String header = workDayFormat.format(new Date(currentWorkDay.tStart));
            // In debug mode only days that already have a server id show it.
            if(debug && currentWorkDay.id != -1) {
                header += " - " + currentWorkDay.id;
            }
            holder.headerName.setText(header);
            holder.headerName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WorkTimeActivity.this);
                    builder.setTitle("Arbeitstag löschen");
                    builder.setMessage("Sind Sie sicher, dass sie diesen gesamten Arbeitstag löschen möchten?");
                    builder.setNegativeButton("Abbrechen", null);
                    builder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A saved day has a server id. It is deleted on the server; once that
                            // succeeds the local list is cleared and filled again through the
                            // reload. A failed delete leaves the list as it is. A day still
                            // marked -1 exists only locally and is removed by the position it had
                            // when this row was bound.
                            if(currentWorkDay.id != -1) {
                                BeaconWSClient workLogUpdateClient = new BeaconWSClient(WorkTimeActivity.this);
                                workLogUpdateClient.deleteWorkLog(WorkTimeActivity.this, currentWorkDay.id, currentWorker.id, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers, response);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(WorkTimeActivity.this, "Erfolgreich gelöscht", Toast.LENGTH_SHORT).show();
                                                //Clear Local Data so that we get new data
                                                workTimes.clear();
                                                getWorkLogAsync(currentWorker.id);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        super.onFailure(statusCode, headers, responseString, throwable);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(WorkTimeActivity.this, "Fehler beim Löschen", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                                        super.onPreProcessResponse(instance, response);
                                        Log.e("DeleteWorklog", "error: " + response.toString());
                                    }
                                });
                            }
                            else {
                                workTimes.remove(position);
                                workTimeView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                    final androidx.appcompat.app.AlertDialog dialog = builder.create();
                    // The dialog buttons exist only once the dialog is shown, so their colours are
                    // set in the show listener.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            button.setTextColor(Color.parseColor("#000000"));
                            button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                            button.setTextColor(Color.parseColor("#000000"));
                            button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setTextColor(Color.parseColor("#27AE60"));
                        }
                    });
                    dialog.show();
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
            //Add all Elements
            LinearLayout workDayInner = holder.inner;
            // Holders are recycled, so rows left from the day bound before must be removed before
            // adding this day's entries.
            workDayInner.removeAllViews();
            // Sum of all finished WORK entries of this day in milliseconds. It feeds the header
            // through convertMillisToHMmSs.
            long workTimeMillis = 0;
            for(int i = 0; i < currentWorkDay.inner.size() ; i++){
                final WorkTime currentWorkTime = currentWorkDay.inner.get(i);
                View v = LayoutInflater.from(WorkTimeActivity.this)
                        .inflate(R.layout.item_worktime_workinner, workDayInner, false);
                //create the listener
                v.setOnClickListener(workTimeClickedListener);
                // The tag holds the day position and the entry index. WorkTimeClickedListener
                // reads it back, and it stays valid until workTimes changes, which always triggers
                // a new bind here.
                v.setTag(new int[] {position, i});
                //bind data
                TextView timeStamp = v.findViewById(R.id.inner_time_stamp);
                TextView workType = v.findViewById(R.id.inner_work_type);
                TextView timeStampEnd = v.findViewById(R.id.inner_time_stamp_end);

                timeStamp.setText(workElementFormat.format(new Date(currentWorkTime.mStart)));
                String type;
                switch (currentWorkTime.type) {
                    case WORK:
                        type = "Arbeit bis";
                        break;
                    case PAUSE:
                        type = "Pause bis";
                        break;
                    default:
                        type = " - ";
                }
                workType.setText(type);
                workDayInner.addView(v);
                //Increase worked Time by the Length of the Work Block
                if(currentWorkTime.type == WorkTime.WorkTimeType.WORK && currentWorkTime.mEnd != null && !currentWorkTime.mEnd.equals("")) {
                    // Pauses and the still running entry add nothing. Example: WORK 08:00 to
                    // 12:00, PAUSE, WORK 12:30 to 16:30 gives 4 h plus 4 h, 28,800,000 ms, shown
                    // as "08h 00m".
                    workTimeMillis += new Date(currentWorkTime.mEnd).getTime() - new Date(currentWorkTime.mStart).getTime();
                }
                if(currentWorkTime.mEnd != null && !currentWorkTime.mEnd.equals("")) {
                    timeStampEnd.setText(workElementFormat.format(new Date(currentWorkTime.mEnd)));
                }
                else {
                    timeStampEnd.setText("");
                }
                // Only the last entry decides the day's end. If it has an end, the day's tEnd
                // follows it, so an edited last end moves the "Ende" row too.
                if (i == currentWorkDay.inner.size()-1) {
                    if(currentWorkTime.mEnd != null && !currentWorkTime.mEnd.equals("")) {
                        currentWorkDay.tEnd = currentWorkTime.mEnd;
                    }
                    else {
                        //Remove Edit Image
                        ImageView pencil = v.findViewById(R.id.edit_pen);
                        // A running last entry has no end yet, so its row shows no pencil and
                        // accepts no click.
                        pencil.setVisibility(View.INVISIBLE);
                        v.setOnClickListener(null);
                    }
                }
            }

            // A closed day gets an extra "Ende" row at its end time, with a plus icon. Clicking it
            // offers to add more work to the day.
            if(currentWorkDay.tEnd != null && !currentWorkDay.tEnd.equals("")) {
                //add Entry for the last Element if he has Ended
                View v = LayoutInflater.from(WorkTimeActivity.this)
                        .inflate(R.layout.item_worktime_workinner, workDayInner, false);
                //bind data
                TextView timeStamp = v.findViewById(R.id.inner_time_stamp);
                // The row is inflated from the same layout as an entry but gets no tag and no
                // shared listener; its own click listener is set below.
                TextView workType = v.findViewById(R.id.inner_work_type);
                ImageView pencil = v.findViewById(R.id.edit_pen);
                TextView timeStampEnd = v.findViewById(R.id.inner_time_stamp_end);

                pencil.setImageDrawable(getDrawable(R.drawable.plus_96));
                timeStamp.setText(workElementFormat.format(new Date(currentWorkDay.tEnd)));
                workType.setText("Ende");
                timeStampEnd.setText("");
                workDayInner.addView(v);

                //add an OnClickListener to add more worktime to ended workdays
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //show dialog for adding a new worktime to the end
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WorkTimeActivity.this);
                        builder.setTitle("Arbeitszeit hinzufügen");
                        builder.setMessage("Möchten Sie jetzt eine neue Arbeitszeit hinzufügen?");
                        builder.setNegativeButton("Abbrechen", null);
                        builder.setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //create the new Worktime
                                WorkTime newWorktime = new WorkTime(WorkTime.WorkTimeType.WORK);
                                //Set the Length to 0 for the start
                                newWorktime.tStart = currentWorkDay.tEnd;
                                // The new WORK entry starts and ends at the day's end, so it adds
                                // zero time until it is edited through the entry dialog.
                                newWorktime.tEnd = currentWorkDay.tEnd;
                                newWorktime.mStart = currentWorkDay.tEnd;
                                newWorktime.mEnd = currentWorkDay.tEnd;

                                //add to local list
                                currentWorkDay.inner.add(newWorktime);

                                //update the worktime
                                runOnUiThread(new Runnable() {
                                    // The button click already runs on the UI thread, where
                                    // runOnUiThread runs the task at once. The sent day includes
                                    // the new entry, and the reload brings back the server's
                                    // version.
                                    public void run() {
                                        //updateWorkLog
                                        updateCurrentWorkTime(currentWorkDay);
                                    }
                                });
                            }
                        });
                        androidx.appcompat.app.AlertDialog ad = builder.create();
                        ad.show();
                        //change color for buttons
                        ad.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#000000"));
                        // The buttons exist only after show(), so they are coloured here.
                        ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#27AE60"));
                    }
                });
            }

            // Shows the total summed in the loop above, with seconds only in debug mode.
            holder.headerWorkedTime.setText(convertMillisToHMmSs(workTimeMillis));
        }

        @Override
        public int getItemCount() {
            // One row per day in the current list. Each replacement of workTimes is followed by a
            // data change notification.
            return workTimes.size();
        }

    }

    /**
     * Formats a duration in milliseconds. Example: 27,045,000 ms gives 7 h, 30 min
     * (27,000,000 minus 25,200,000, divided by 60,000) and 45 s, so "07h 30m 45s" in debug mode
     * and "07h 30m" otherwise. Hours do not wrap at 24, and 100 h or more prints three digits.
     */
    public String convertMillisToHMmSs(long millis) {
        String myTime;
        if(debug)  {
            myTime =  String.format("%02dh %02dm %02ds",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
        }
        else {
            // Outside debug mode seconds are dropped, not rounded: 90,000 ms gives 1 minute and 0
            // hours, so "00h 01m".
            myTime =  String.format("%02dh %02dm",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));
        }
        return myTime;
    }

    /**
     * Fetches cost centers and swaps in a new list only after the whole array has been parsed. A
     * missing "costCenters" key or a JSONException leaves the previous list in place. Any response
     * marks cost centers as loaded.
     */
    public void getCostCentersAsync() {
        try {
            BeaconWSClient costCenterClient = new BeaconWSClient(this);
            costCenterClient.getCostCenters(this, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e("Getting CostCenters success", response.toString());
                    try {
                        if(response.has("costCenters")){
                            //get Array
                            JSONArray costCentersJSON = response.getJSONArray("costCenters");
                            ArrayList<CostCenter> costCenters = new ArrayList<>();
                            // The default goes first so that spinner position 0 keeps meaning "no
                            // change" in the edit dialog.
                            costCenters.add(CostCenter.getDefaultCostCenter());
                            //iterate through all
                            for(int i = 0; i < costCentersJSON.length(); i++){
                                //Create the custom CostCenter Objects
                                JSONObject currentCostCenterJSON = costCentersJSON.getJSONObject(i);
                                // Each entry must have "geozoneId" and "description" keys. If
                                // either is missing, getString throws JSONException and the new
                                // list is discarded.
                                costCenters.add(new CostCenter(currentCostCenterJSON.getString("geozoneId"), currentCostCenterJSON.getString("description")));
                            }
                            // The assignment swaps the whole list at once, so a dialog built
                            // earlier keeps the list it was built from.
                            WorkTimeActivity.this.costCenters = costCenters;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs for every response, whatever its status, so an error reply also lets the
                // progress dialog hide. The dialog is touched only through runOnUiThread.
                @Override
                public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                    super.onPreProcessResponse(instance, response);
                    Log.e("Got Response", response.toString());
                    costCentersLoaded = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tryHideDialog();
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.e("failure CostCenters", responseString);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the worker's log and makes it the local truth. All save paths and the day delete
     * call it, so a response here overwrites any local change not yet saved.
     */
    public void getWorkLogAsync(String workerId) {
        // Reset before the request so tryHideDialog keeps the dialog up until this response
        // arrives, even if an earlier reload had set the flag.
        workLogLoaded = false;
        // A reply that arrives after the screen is gone shows no dialog on its dead window.
        if (!isDestroyed()) {
            progress.show();
        }
        BeaconWSClient workLogClient = new BeaconWSClient(this);
        workLogClient.getWorklog(this, workerId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The parsed list replaces workTimes whole, so days and entries created locally
                // without a server copy disappear here.
                ArrayList<WorkTime> worklog = WorkTime.JsonToWorkDays(response.toString());
                workTimes = worklog;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The list and the button state change on the UI thread. Enabling the
                        // buttons and clearing inputTriggered lets the next action run.
                        workTimeView.getAdapter().notifyDataSetChanged();
                        inputTriggered = false;
                        playPauseButton.setClickable(true);
                        playPauseButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                        stopButton.setClickable(true);
                        stopButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                        //Set the Correct Working State based on the current logs
                        int lastElementPos = workTimes.size() - 1;
                        // The newest day has no end, so work is still running. The type of its
                        // last inner entry decides between working and pausing. This needs an
                        // open day to hold at least one inner entry. An empty log means not
                        // working.
                        if(lastElementPos >= 0 && (workTimes.get(lastElementPos).tEnd == null || workTimes.get(lastElementPos).tEnd.equals(""))) {
                            if(workTimes.get(lastElementPos).inner.get(workTimes.get(lastElementPos).inner.size() - 1).type == WorkTime.WorkTimeType.WORK) {
                                // Example: the newest day has no tEnd and its last inner entry is
                                // WORK, so the state is working. If that entry is PAUSE, the state
                                // is pausing. If every day is closed, the state is not working.
                                ApplyLoggingState(WORKING_STATE_WORKING);
                            }
                            else {
                                ApplyLoggingState(WORKING_STATE_PAUSING);
                            }
                        }
                        else {
                            ApplyLoggingState(WORKING_STATE_NOT_WORKING);
                        }
                    }
                });
            }

            // Marks the work log as answered for any status, including an error, so the dialog can
            // hide when the cost centers have also answered.
            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPreProcessResponse(instance, response);
                Log.e("Got Response", response.toString());
                workLogLoaded = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        tryHideDialog();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("failure WOrkLog", responseString);
            }
        });
    }

    /**
     * Fetches workers, replaces the list after a full parse, and then selects the current worker.
     * That selection starts the first work log request.
     */
    public void getWorkersAsync() {
        BeaconWSClient workerClient = new BeaconWSClient(this);
        workerClient.getWorkers(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                String responseText = response.toString();
                Log.e("Getting Workers success", responseText);
                try {
                    if (response.has("workers")) {
                        //get Array
                        JSONArray workersJSON = response.getJSONArray("workers");
                        ArrayList<Worker> workers = new ArrayList<>();
                        //iterate through all
                        for (int i = 0; i < workersJSON.length(); i++) {
                            //Create the custom Worker Objects
                            JSONObject currentWorker = workersJSON.getJSONObject(i);
                            // Each entry must have "workerId" and "name" keys. If either is
                            // missing, JSONException skips the assignment and worker selection.
                            workers.add(new Worker(currentWorker.getString("workerId"), currentWorker.getString("name")));
                        }
                        WorkTimeActivity.this.workers = workers;
                        // The title and toast are set directly from this callback, in the same way
                        // the other handlers here call UI code from onSuccess.
                        checkIfWorkerSelected();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPreProcessResponse(instance, response);
                Log.e("Got Response", response.toString());
                // The progress dialog does not wait on this flag, so this response alone never
                // hides it.
                workersLoaded = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        tryHideDialog();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("failure Workers", responseString);
            }
        });

    }

    /**
     * Reads the stored worker id. "-1", the default when none is stored, shows the admin title and
     * a hint and loads no log. A stored id that matches no worker sets no current worker and loads
     * no log, so the start button stays without effect.
     */
    public void checkIfWorkerSelected() {
        SharedPreferences userPrefs = getSharedPreferences("Setttings", Context.MODE_PRIVATE);
        String userId = userPrefs.getString("workerId", "-1");
        Log.e("user", userId);
        if(userId.equals("-1")) {
            getSupportActionBar().setTitle("Login als Admin");
            Toast.makeText(this, "Bitte loggen Sie sich mit einem Anwenderaccount ein um Arbeitszeiten zu sehen", Toast.LENGTH_LONG).show();
        }
        else {
            for(Worker w : workers) {
                // The first match wins. Its name becomes the title and its log is requested.
                if(w.id.equals(userId)) {
                    currentWorker = w;
                    actionBar.setTitle(w.name);
                    getWorkLogAsync(w.id);
                    break;
                }
            }
        }
    }

    /**
     * Sends the whole day under its id. It is shared by end work, delete entry, edit entry and add
     * time. It needs a current worker with a non-empty id. Otherwise nothing is sent, and debug
     * mode shows a toast.
     */
    public void updateCurrentWorkTime(WorkTime currentWorkDay) {
        if(currentWorker != null && currentWorker.id != null && !currentWorker.id.equals("")) {
            BeaconWSClient workLogUpdateClient = new BeaconWSClient(WorkTimeActivity.this);
            workLogUpdateClient.updateWorkLog(WorkTimeActivity.this, currentWorkDay.id, WorkTime.WorkDayToJson(WorkTimeActivity.this, currentWorkDay), new SaveResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(debug) {
                                Toast.makeText(WorkTimeActivity.this, "Worklog erfolgreich aktualisiert", Toast.LENGTH_SHORT).show();
                            }
                            // The reload replaces workTimes, so the caller's day object stops
                            // being the list's object after this.
                            getWorkLogAsync(currentWorker.id);
                            // Cleared on success; a failed update reloads the log, which clears
                            // it too.
                            inputTriggered = false;
                        }
                    });
                }
            });
        }
        else {
            if(debug) {
                Toast.makeText(this, "Kein Arbeiter ausgewählt", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the reply to a saved work day. A failed save reloads the log, which drops the unsaved
     * local change, derives the state from the server's days and enables the buttons again.
     */
    private class SaveResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            saveFailed();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            saveFailed();
        }

        /**
         * Needs currentWorker to be set, which holds for every save path because each one starts
         * only with a current worker.
         */
        void saveFailed() {
            Toast.makeText(WorkTimeActivity.this, "Fehler beim Speichern", Toast.LENGTH_SHORT).show();
            getWorkLogAsync(currentWorker.id);
        }
    }

    //Handler for change of Location
    private class WorkTimeLocationListener implements LocationListener{
        @Override
        public void onLocationChanged(Location location) {
            //show that the app gets locations
            gpsLocation.setVisible(true);
            //save the current location
            currentLocation = location;
            // Location changes are logged under the "WorkTimeLocation" tag, like the provider
            // callbacks below.
            Log.e("WorkTimeLocation", "Location updated: {lat= " + location.getLatitude() + ", lon= " + location.getLongitude() + "}");
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.e("WorkTimeLocation", "onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.e("WorkTimeLocation", "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.e("WorkTimeLocation", "onProviderDisabled");
        }
    }

    //Listener for a text Click
    public class WorkTimeClickedListener implements  View.OnClickListener{
        @Override
        public void onClick(View view) {
            // The tag was set in onBindViewHolder as day position and entry index.
            int[] pos = (int[])view.getTag();
            final WorkTime currentWorkDay = workTimes.get(pos[0]);
            WorkTime currentWorkTime = currentWorkDay.inner.get(pos[1]);

            //open dialog for changing Date/Time and comment
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(WorkTimeActivity.this);

            builder.setTitle("Arbeitszeit ändern");
            View v = getLayoutInflater().inflate(R.layout.modify_time_dialog, null);
            //Bind all object ids
            final TextView startDate = v.findViewById(R.id.start_date);
            final TextView startTime = v.findViewById(R.id.start_time);
            final TextView endDate = v.findViewById(R.id.end_date);
            final TextView endTime = v.findViewById(R.id.end_time);
            final TextInputLayout comment = v.findViewById(R.id.comment_layout);
            final Spinner costCenterSpinner = v.findViewById(R.id.cost_center_spinner);
            final Switch workTimeSwitch = v.findViewById(R.id.work_time_switch);
            //Set the Variables to the old time
            final Date currentStartD = new Date(currentWorkTime.mStart);
            // startC holds the edited start. The date and time pickers each change only their own
            // fields of it.
            final Calendar startC = new GregorianCalendar();
            startC.setTime(currentStartD);
            startDate.setText(workDayFormat.format(startC.getTime()));
            startTime.setText(workElementFormat.format(startC.getTime()));
            startDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog dialog = new DatePickerDialog(
                            WorkTimeActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                    // Calendar.set(year, month, day) keeps the time of day.
                                    // DatePicker's month is zero-based, as Calendar expects.
                                    startC.set(year, month, day);
                                    startDate.setText(workDayFormat.format(startC.getTime()));
                                    // The chosen start date, like the start time, is stored only
                                    // when Save is pressed.
                                }
                            },
                            startC.get(Calendar.YEAR),
                            startC.get(Calendar.MONTH),
                            startC.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            });
            startTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int h = startC.get(Calendar.HOUR_OF_DAY);
                    int m = startC.get(Calendar.MINUTE);
                    TimePickerDialog dialog = new TimePickerDialog(
                            WorkTimeActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                                    // Only hour and minute change, so a date chosen earlier is
                                    // kept.
                                    startC.set(Calendar.MINUTE, minutes);
                                    startC.set(Calendar.HOUR_OF_DAY, hours);
                                    startTime.setText(workElementFormat.format(startC.getTime()));
                                }
                            }, h, m, true);
                    dialog.show();
                }
            });
            final Calendar endC = new GregorianCalendar();
            // An entry without an end starts its end fields at the current time, so saving it
            // gives it an end.
            if(currentWorkTime.mEnd != null && !currentWorkTime.mEnd.equals("")) {
                Date currentEndD = new Date(currentWorkTime.mEnd);
                endC.setTime(currentEndD);
            }
            else {
                endC.setTime(new Date());
            }

            endDate.setText(workDayFormat.format(endC.getTime()));
            endDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog dialog = new DatePickerDialog(
                            WorkTimeActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                    // Like the start picker, this changes only the calendar's
                                    // date; the time set on endC stays.
                                    endC.set(year, month, day);
                                    endDate.setText(workDayFormat.format(endC.getTime()));
                                }
                            },
                            endC.get(Calendar.YEAR),
                            endC.get(Calendar.MONTH),
                            endC.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            });
            endTime.setText(workElementFormat.format(endC.getTime()));
            endTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int h = endC.get(Calendar.HOUR_OF_DAY);
                    int m = endC.get(Calendar.MINUTE);
                    TimePickerDialog dialog = new TimePickerDialog(
                            WorkTimeActivity.this,
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                                    endC.set(Calendar.MINUTE, minutes);
                                    endC.set(Calendar.HOUR_OF_DAY, hours);
                                    endTime.setText(workElementFormat.format(endC.getTime()));
                                }
                            }, h, m, true);
                    dialog.show();
                }
            });
            // The switch on means WORK and off means PAUSE, and Save writes the type back the same
            // way.
            workTimeSwitch.setChecked(currentWorkTime.type == WorkTime.WorkTimeType.WORK);
            Log.e("OLD TIME", currentWorkTime.tStart + " to "+ currentWorkTime.tEnd);


            // Pauses hide the comment field. Work entries show their stored comment.
            if(currentWorkTime.type == WorkTime.WorkTimeType.PAUSE) {
                comment.setVisibility(View.GONE);
            }
            else {
                comment.setVisibility(View.VISIBLE);
                comment.getEditText().setText(currentWorkTime.comment);
            }

            //binding costcenter stuff
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    WorkTimeActivity.this, android.R.layout.simple_spinner_dropdown_item, CostCenter.getCostCenterDescriptionsFromArray(costCenters));
            // Spinner positions match indexes in costCenters because both come from the same list,
            // with the default at position 0.
            costCenterSpinner.setAdapter(spinnerArrayAdapter);
            //Set Default entry
            if(!(currentWorkTime.costCenter).equals("")) {
                // An entry with an empty cost center id keeps position 0, the default. This check
                // needs costCenter to be non-null.
                costCenterSpinner.setSelection(CostCenter.getPositionForCostCenterId(costCenters, currentWorkTime.costCenter));
            }
            //set the look for the Dialog
            builder.setView(v);
            // The negative button deletes after a second confirmation. It removes the entry by
            // index and sends the day, and the reload then refreshes the list.
            builder.setNegativeButton("Löschen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //show a Dialog that queries whether it is really want to be deleted
                    androidx.appcompat.app.AlertDialog.Builder deleteDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(WorkTimeActivity.this);
                    deleteDialogBuilder.setTitle("Löschen");
                    deleteDialogBuilder.setMessage("Sind sie sicher, dass sie diese Zeit löschen wollen?");
                    deleteDialogBuilder.setNegativeButton("Abbrechen", null);
                    deleteDialogBuilder.setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //delete the current worktime
                            workTimes.get(pos[0]).inner.remove(pos[1]);
                            //updateWorkTime
                            updateCurrentWorkTime(workTimes.get(pos[0]));
                        }
                    });
                    final androidx.appcompat.app.AlertDialog ad = deleteDialogBuilder.create();
                    ad.show();
                    ad.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#000000"));
                    ad.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#27AE60"));
                }
            });
            // The positive button gets no listener here. The real one is set in the show listener,
            // because a listener set through the builder always closes the dialog, even when a
            // check fails.
            builder.setNeutralButton("Abbrechen", null);
            //Add the save as a positive button
            builder.setPositiveButton("Speichern", null);

            final androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setTextColor(Color.parseColor("#27AE60"));
                    //add Onclick Listener
                    button.setOnClickListener(new View.OnClickListener() {
                        // Checks that start is not after end, that start is not before the
                        // previous entry's end, and that end is not after the next entry's start.
                        // Equal times pass because before and after are strict. Example: the
                        // previous entry ends 12:00 and the new start is 11:50, so Save is refused
                        // and the dialog stays open.
                        @Override
                        public void onClick(View view) {
                            //validate input
                            //Check chronological order
                            if(startC.getTime().after(endC.getTime())){
                                // A rejected Save returns before any field of the entry is
                                // written.
                                Toast.makeText(WorkTimeActivity.this,"Endzeit vor Startzeit", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            //check if it is for chronological order with the element above
                            if(pos[1] - 1 >= 0) {
                                WorkTime previousWorkTime = currentWorkDay.inner.get(pos[1] - 1);
                                if(previousWorkTime != null && previousWorkTime.mEnd != null && !previousWorkTime.mEnd.equals("")) {
                                    Date previousEnd = new Date(previousWorkTime.mEnd);
                                    if(startC.getTime().before(previousEnd)) {
                                        Toast.makeText(WorkTimeActivity.this,"Datum/Uhrzeit liegt vor vorheriger Buchung", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                            //Chronological order End Time
                            if(pos[1] +1 < currentWorkDay.inner.size()) {
                                WorkTime nextWorkTime = currentWorkDay.inner.get(pos[1] + 1);
                                if(nextWorkTime != null && nextWorkTime.mStart != null && !nextWorkTime.mStart.equals("")) {
                                    Date nextStart = new Date(nextWorkTime.mStart);
                                    if(endC.getTime().after(nextStart)) {
                                        Toast.makeText(WorkTimeActivity.this,"Datum/Uhrzeit nach nächster Buchung", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                            // The entry is changed only once every check has passed.
                            currentWorkTime.type = workTimeSwitch.isChecked() ? WorkTime.WorkTimeType.WORK : WorkTime.WorkTimeType.PAUSE;
                            currentWorkTime.comment = comment.getEditText().getText().toString();
                            // Position 0 is the default entry and keeps whatever cost center the
                            // entry already had.
                            if(costCenterSpinner.getSelectedItemPosition() != 0){
                                currentWorkTime.costCenter = costCenters.get(costCenterSpinner.getSelectedItemPosition()).id;
                            }
                            //Save start date
                            currentWorkTime.mStart = startC.getTime().toGMTString();
                            //Save End time
                            currentWorkTime.mEnd = endC.getTime().toGMTString();

                            // The new shown times are logged next to the day's recorded start.
                            Log.e("NEW TIME", currentWorkTime.mStart + " to "+ currentWorkTime.mEnd + " start " + currentWorkDay.tStart);
                            Log.e("NEW TIME 2", currentWorkDay.inner.get(pos[1]).mStart + " to "+ currentWorkDay.inner.get(pos[1]).mEnd );

                            //updateWorkTime
                            updateCurrentWorkTime(currentWorkDay);

                            // currentWorkTime was changed in place. This stores it at its index in
                            // the list that workTimes holds now.
                            workTimes.get(pos[0]).inner.set(pos[1], currentWorkTime);
                            //update view
                            workTimeView.getAdapter().notifyDataSetChanged();
                            // The dialog closes only after all checks have passed and the update
                            // has been sent.
                            dialog.dismiss();
                        }
                    });
                    // The delete and cancel buttons are coloured black once they exist, after the
                    // dialog is shown.
                    button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setTextColor(Color.parseColor("#000000"));
                    button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    button.setTextColor(Color.parseColor("#000000"));
                }
            });
            dialog.show();
        }
    }

}
