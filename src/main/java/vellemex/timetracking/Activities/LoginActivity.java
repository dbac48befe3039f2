/*
 * Signs a user in against a web service and opens the work time screen once the service answers
 * with its success code. onCreate resets the stored worker id, asks for permissions, fills the
 * form from saved credentials and, if an earlier success enabled auto login, submits the form at
 * once. login checks the fields and the network, picks the service mode from the account text,
 * then sends the request through BeaconWSClient. The shared loggingIn flag stops a second request
 * from starting and lets Cancel in the progress dialog make a late answer be ignored. A success
 * stores the credentials and turns on auto login for the next start.
 */
package vellemex.timetracking.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;

import vellemex.timetracking.Classes.BeaconWSClient;
import vellemex.timetracking.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    String TAG = "LoginActivity";

    TextView errorTV;
    ProgressDialog progress;
    BeaconWSClient client;
    /**
     * Request code used for every permission request, whatever permissions are missing;
     * onRequestPermissionsResult matches on it.
     */
    private static final int READ_PHONE_STATE_REQUEST_CODE = 101;
    LocationManager locationManager;
    /**
     * True from the moment a request is sent until it succeeds, fails or Cancel is pressed; login
     * refuses to start while it is set, and the success handler acts only if it is still set.
     */
    boolean loggingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // Each time this screen opens the worker id goes back to "-1"; only a successful login
        // writes a real one through saveCredentials.
        SharedPreferences prefs = getSharedPreferences("Setttings", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        //remove workerId
        edit.putString("workerId", "-1");
        edit.apply();

        loggingIn = false;

        // The permission request is not awaited; the screen carries on whether or not anything is
        // granted.
        askForAppPermissions();

        // The dialog must exist before checkIfDataSaved below, because an auto login calls
        // progress.show().
        initProgressDialog();
        ((TextView) findViewById(R.id.account)).setText(getSharedPreferences("Credentials", MODE_PRIVATE).getString("account", ""));
        ((TextView) findViewById(R.id.username)).setText(getSharedPreferences("Credentials", MODE_PRIVATE).getString("user", ""));
        ((TextView) findViewById(R.id.password)).setText(getSharedPreferences("Credentials", MODE_PRIVATE).getString("password", ""));

        // errorTV and client are set before checkIfDataSaved because login, reached from there,
        // writes errors to errorTV and sends through client; with the order reversed it would hit
        // a null reference.
        errorTV = findViewById(R.id.error_message);
        errorTV.setText("");

        client = new BeaconWSClient(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            checkIfDataSaved();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed(){
        // Back on this screen ends the whole process instead of returning to an earlier activity.
        System.runFinalization();
        System.exit(0);
    }

    public void login(View view) throws IOException {

        askForAppPermissions();
        // validLogin runs first, so accountForMode never gets an empty account, where substring(0,
        // 1) would throw. The result of askForAppPermissions is not used, so missing permissions
        // do not block the request.
        if (validLogin() && checkNetworkState()&& !loggingIn) {
            loggingIn = true;
            progress.show();
            // accountForMode also writes the life mode flag and resets the client's base URL, so
            // it has to run before client.login.
            final String account = this.accountForMode(((TextView) findViewById(R.id.account)).getText().toString());
            final String username = ((TextView) findViewById(R.id.username)).getText().toString();
            final String password = ((TextView) findViewById(R.id.password)).getText().toString();

            client.login(LoginActivity.this, account, username, password, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Only the hiding is posted to the UI thread; the rest of this handler runs
                    // where the callback arrives.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.hide();
                        }
                    });
                    // If Cancel was pressed while waiting, loggingIn is already false and the
                    // answer is dropped without opening the next screen.
                    if(loggingIn) {
                        loggingIn = false;
                        if (response.has("result")) {
                            try {
                                // Only the client's success code leads on; any other result shows
                                // the service's "message" text, and a missing or malformed field
                                // only prints a stack trace.
                                if (response.getInt("result") == BeaconWSClient.STATUSCODE_SUCCESS) {

                                    saveCredentials(account, username, password);
                                    startActivity(new Intent(LoginActivity.this, WorkTimeActivity.class));
                                } else {
                                    errorTV.setText(response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A response without a "result" field gets a generic error toast.
                            Toast.makeText(LoginActivity.this, "Ein Fehler ist aufgetreten.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // A failed request (no network, a server error, a timeout) ends the login too.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    progress.hide();
                    loggingIn = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The string variant covers answers that are not JSON and resets the same
                    // state.
                    super.onFailure(statusCode, headers, responseString, throwable);
                    progress.hide();
                    loggingIn = false;
                }
            });
        }
    }

    /*
     * Saves the user credentials so they can be loaded next time the app is opened
     */
    private boolean saveCredentials(String account, String username, String password) {
        // commit writes synchronously, so the values are stored before the caller starts
        // WorkTimeActivity; the method always returns true.
        SharedPreferences userPrefs = getSharedPreferences("Credentials", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();

        editor.putString("account",account);
        editor.putString("user",username);
        editor.putString("password",password);
        editor.commit();

        SharedPreferences settings = getSharedPreferences("Setttings", MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        // autoLoginEnabled is what makes checkIfDataSaved submit the form on the next start. An
        // empty username leaves workerId at the "-1" set in onCreate.
        settingsEditor.putBoolean("autoLoginEnabled", true);
        if(!(username == null || username.equals("")))
            settingsEditor.putString("workerId", username);
        settingsEditor.commit();

        return true;
    }
    public void initProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setMessage("Logging in...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        // Cancel only clears loggingIn and closes the dialog; nothing here stops the request, and
        // its success answer is then ignored.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loggingIn = false;
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Only account and password are required; an empty username passes.
     */
    public boolean validLogin() {
        String acc = ((TextView) findViewById(R.id.account)).getText().toString();
        String pw = ((TextView) findViewById(R.id.password)).getText().toString();

        if (acc.equals("") || pw.equals("")) {
            errorTV.setText(getString(R.string.login_data_missing));

            return false;
        }

        return true;
    }

    private boolean checkNetworkState() {
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network the error text is set and false returned, so no request is sent.
        if (cm.getActiveNetworkInfo() == null) {
            errorTV.setText(getString(R.string.check_internet_connection));
        }

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * A leading "+" selects the non-life mode: "+abc" stores life_mode false and returns "abc",
     * while "abc" stores life_mode true and returns it unchanged. In both cases setBaseUrl is
     * called only after the flag is committed. The account must not be empty.
     */
    public String accountForMode(String acc) {
        if (acc.substring(0, 1).equals("+")) {

            SharedPreferences userPrefs = getSharedPreferences("Setttings", MODE_PRIVATE);
            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putBoolean(SettingsActivity.LIFE_MODE, false);
            editor.commit();

            client.setBaseUrl(this);
            return acc.substring(1, acc.length());
        } else {
            SharedPreferences userPrefs = getSharedPreferences("Setttings", MODE_PRIVATE);
            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putBoolean(SettingsActivity.LIFE_MODE, true);
            editor.commit();

            client.setBaseUrl(this);
            return acc;
        }
    }

    /**
     * Auto login needs the flag and at least one non-empty stored credential. When the stored mode
     * is not life mode, the "+" is put back in front of the account so accountForMode strips it
     * again and keeps that mode: stored "abc" with life_mode false shows as "+abc" and is sent as
     * "abc".
     */
    public void checkIfDataSaved() throws IOException {
        SharedPreferences sp = getSharedPreferences("Setttings", MODE_PRIVATE);
        if (sp.getBoolean("autoLoginEnabled", false)) {
            if (!(getSharedPreferences("Credentials", MODE_PRIVATE).getString("account", "").equals("") &&
                    getSharedPreferences("Credentials", MODE_PRIVATE).getString("user", "").equals("") &&
                    getSharedPreferences("Credentials", MODE_PRIVATE).getString("password", "").equals(""))) {
                if(!sp.getBoolean(SettingsActivity.LIFE_MODE, true)) {
                    ((TextView)findViewById(R.id.account)).setText("+" + getSharedPreferences("Credentials", MODE_PRIVATE).getString("account", ""));
                }

                login(findViewById(R.id.loginButton));
            }
        }
    }

    /**
     * Collects every listed permission not yet granted and asks for all of them in one request.
     * Returns true when at least one was missing; the user's answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean askForAppPermissions() {
        Log.e(TAG, "asking for permissions");

        //All permission which have to be granted
        String[] permissionsStr = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};

        ArrayList<String> missingPermissions = new ArrayList<>();
        boolean missingPermission = false;
        for (int i = 0; i < permissionsStr.length; ++i) {
            if (ContextCompat.checkSelfPermission(this, permissionsStr[i]) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG,"Permission " + permissionsStr[i] + "  denied");
                missingPermissions.add(permissionsStr[i]);
                missingPermission = true;
            }
        }
        // The list is copied into an array because requestPermissions takes a String array.
        String[] missingPerms = new String[missingPermissions.size()];
        for (int i = 0; i < missingPermissions.size(); ++i) {
            missingPerms[i] = missingPermissions.get(i);
        }
        if (missingPermission) {
            ActivityCompat.requestPermissions(this, missingPerms, READ_PHONE_STATE_REQUEST_CODE);
        }

        return missingPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is looked at, which is the first missing permission in list order;
        // nothing beyond the log reacts to the answer.
        switch (requestCode) {
            case READ_PHONE_STATE_REQUEST_CODE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i(TAG,"Permission has been granted by user");

                } else {

                    Log.i(TAG,"Permission has been denied by user");
                }

                break;

        }
    }
}
