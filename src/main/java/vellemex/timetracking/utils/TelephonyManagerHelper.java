/*
 * Resolves a device identifier: it prefers a string saved under the "IMEI" key in private
 * preferences, and otherwise queries the telephony service, but only below Android 10 and with
 * phone-state permission.
 */
package vellemex.timetracking.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

public class TelephonyManagerHelper {

    public static String getDeviceId(Context context) {
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SharedPreferences sharedPreferences = context.getSharedPreferences("Setttings", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("IMEI",null);
        // Fall back to the telephony IMEI when none is stored in the settings
        if (deviceId == null) {
            // Both checks must pass: without READ_PHONE_STATE, or on Q and later, no lookup
            // happens and null is returned.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (mTelephony != null) {
                    deviceId = mTelephony.getDeviceId();
                    // From M onward, on multi-slot phones, slot 0 is tried before slot 1 when the
                    // default query gives null; single-slot phones keep null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deviceId == null) {
                        if (mTelephony.getPhoneCount() > 1) {
                            if (mTelephony.getDeviceId(0) != null) {
                                deviceId = mTelephony.getDeviceId(0);
                            } else if (mTelephony.getDeviceId(1) != null) {
                                deviceId = mTelephony.getDeviceId(1);
                            }
                        }
                    }
                }
            }
        }
        // May be null; a looked-up value is not saved to preferences, so each call repeats the
        // query.
        return deviceId;
    }
}
