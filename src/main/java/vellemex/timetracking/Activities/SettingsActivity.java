/*
 * Shows the device identifier and, when the user saves, stores it under "IMEI" in the "Setttings"
 * preferences before going to the work time screen. On Android Q and later with no stored value
 * the identifier is not read here: the activity listens for preference changes and opens
 * OpenSettingsDialog with the same preferences, and the listener fills the field once "IMEI" is
 * written. Otherwise the value comes from TelephonyManagerHelper.
 */
package vellemex.timetracking.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import vellemex.timetracking.Activities.dialogs.OpenSettingsDialog;
import vellemex.timetracking.R;
import vellemex.timetracking.utils.TelephonyManagerHelper;

public class SettingsActivity extends AppCompatActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences userPrefs;
    private TextView imeiTV;
    String imei;

    /**
     * Preference key that LoginActivity sets to false for accounts starting with "+" and reads as
     * true when missing.
     */
    public static final String LIFE_MODE = "life_mode";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Einstellungen");
        actionBar.setDisplayHomeAsUpEnabled(true);

        imeiTV = findViewById(R.id.imei_show);

        userPrefs = getSharedPreferences("Setttings", MODE_PRIVATE);
        // The listener is registered only in this branch, so later "IMEI" changes reach the screen
        // only on the dialog path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !userPrefs.contains("IMEI")) {
            userPrefs.registerOnSharedPreferenceChangeListener(this);
            OpenSettingsDialog openSettingsDialog = new OpenSettingsDialog(this, userPrefs);
            openSettingsDialog.showDialog();
        }
        else {
            imei = TelephonyManagerHelper.getDeviceId(this);
        }
        // On the dialog path imei is still null here, so the field starts empty.
        imeiTV.setText(imei != null ? imei : "");
    }

    public void saveSettings(View v) {
        SharedPreferences userPrefs = getSharedPreferences("Setttings", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();

        try {
            // Whatever the field shows is stored, an empty text included.
            editor.putString("IMEI", imeiTV.getText().toString());
            editor.commit();
            Toast.makeText(this, "Daten gespeichert.", Toast.LENGTH_SHORT).show();

            // SINGLE_TOP reuses WorkTimeActivity if it is already on top of the task instead of
            // stacking a new one.
            startActivity(new Intent(this, WorkTimeActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch(Exception e) {

        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "IMEI" key is handled; other settings changes leave the field as it is.
        if("IMEI".equals(key)) {
            imei = userPrefs.getString("IMEI", null);
            imeiTV.setText(imei != null ? imei : "");
        }
    }
}
