/*
 * Shows an untitled dialog that cannot be cancelled and asks the user for a value, which it stores
 * under the key "IMEI" in the given SharedPreferences. A second button opens the system's
 * device-info settings screen. The constructor only keeps the context and preferences; showDialog
 * builds and shows a separate Dialog rather than this instance, and its click handlers use both
 * stored fields.
 */
package vellemex.timetracking.Activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import vellemex.timetracking.R;

public class OpenSettingsDialog extends Dialog {

    Context context;
    SharedPreferences sharedPreferences;

    public OpenSettingsDialog(final Context context, SharedPreferences sharedPreferences) {
        super(context);
        this.context = context;
        this.sharedPreferences = sharedPreferences;
    }


    public void showDialog() {
        // The window shown is this new Dialog, not the OpenSettingsDialog itself, so dismiss() in
        // the OK handler closes only this one.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelling disabled, back presses and outside taps do nothing; OK with non-blank
        // input is the only way the dialog closes.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.open_settings_dialog);

        final EditText insertIMEI = dialog.findViewById(R.id.insertImeiEditText);

        Button openDeviceSettingsButton = dialog.findViewById(R.id.openDeviceSettingsButton);
        Button okButton = dialog.findViewById(R.id.okButton);

        openDeviceSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS);
                // The settings screen opens on top while the dialog stays shown underneath, so the
                // user returns to the same input field.
                context.startActivity(intent);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is empty or only whitespace is ignored and the dialog stays open;
                // otherwise the trimmed text is stored, so " 123 " is saved as "123".
                if (!insertIMEI.getText().toString().trim().isEmpty()) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("IMEI", insertIMEI.getText().toString().trim());
                    // apply() writes the preference asynchronously, so the in-memory value is
                    // visible to readers at once but may reach disk later.
                    editor.apply();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

}
