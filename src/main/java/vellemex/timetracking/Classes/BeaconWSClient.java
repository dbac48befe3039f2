/*
 * Sends JSON POST requests to a worklog web service through one shared AsyncHttpClient and hands
 * each response to the caller's handler asynchronously. The base URL is chosen from the
 * "Setttings" preferences when the constructor or setBaseUrl runs, and is not re-read per request,
 * so setBaseUrl must be called again after those settings change. login takes its credentials as
 * arguments. Every other request reads account, user and password from the "Credentials"
 * preferences, puts them into the JSON body and posts it to baseUrl plus an endpoint name with
 * content type application/json.
 */
package vellemex.timetracking.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconWSClient {

    public static final String LIFE_URL = "https://worklog-service.example/timetracking2ws/";
    public static final String TEST_URL = "http://192.168.2.42/timetracking2ws/";
    public static final int STATUSCODE_SUCCESS = 0;
    public static final int STATUSCODE_FAILURE = -1;

    /**
     * One client instance serves every request made through this object.
     */
    private AsyncHttpClient client = new AsyncHttpClient();

    /**
     * This starting value is always replaced in the constructor by setBaseUrl.
     */
    public String baseUrl = TEST_URL;

    /**
     * a little work arround for update the base url dynamically
     *
     * @param context use getApplicationContext()
     */
    public BeaconWSClient(Context context) {
        setBaseUrl(context);
    }


    /**
     * a little work arround for update the base url dynamically
     *
     * @param context use getApplicationContext()
     */
    public void setBaseUrl(Context context) {
        // The preference file name must match exactly, three t's included, for any stored
        // life_mode, life_url or test_url to be seen; otherwise the defaults below apply.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Setttings", Context.MODE_PRIVATE);
        // Live mode is the default, so with nothing stored the URL is life_url, or LIFE_URL if
        // that key is also missing; test_url or TEST_URL is used only when life_mode is stored as
        // false.
        boolean useLifeUrl = sharedPreferences.getBoolean("life_mode", true);
        if (useLifeUrl) {
            baseUrl = sharedPreferences.getString("life_url", LIFE_URL);
        } else {
            baseUrl = sharedPreferences.getString("test_url", TEST_URL);
        }
    }

    // Abstract HTTP Client

    private void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    private void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * do a post
     *
     * @param requestCallback
     */

    public void login(Context context, String companyId, String user, String password, AsyncHttpResponseHandler requestCallback) throws IOException {
        // Unlike the other requests, login sends the credentials it is given rather than those
        // stored under "Credentials".
        String url = getAbsoluteUrl("login");

        //build JSON object
        JSONObject credentials = new JSONObject();

        try {
            credentials.put("account", companyId)
                    .put("user", user)
                    .put("password", password);

            // The body is encoded with the platform default charset.
            HttpEntity entity = new StringEntity(credentials.toString(), Charset.defaultCharset());

            client.post(context, url, entity, "application/json", requestCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error is rethrown as IOException so callers deal with one checked exception;
            // no request is sent and requestCallback is never called.
            throw new IOException(e);
        }

    }

    //Absolute URL needed internaly
    private String getAbsoluteUrl(String relativeUrl) {
        return baseUrl + relativeUrl;
    }


    public void getCostCenters(Context context, JsonHttpResponseHandler jsonHttpResponseHandler) throws IOException {
        String url = getAbsoluteUrl("getCostcenters");
        JSONObject credentials = new JSONObject();

        SharedPreferences credentialsPref = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);

        try {
            // Stored values that are missing become empty strings, so the request is still sent
            // with blank credentials.
            credentials.put("account", credentialsPref.getString("account", ""))
                    .put("user", credentialsPref.getString("user", ""))
                    .put("password", credentialsPref.getString("password", ""));

            HttpEntity entity = new StringEntity(credentials.toString(), Charset.defaultCharset());

            client.post(context, url, entity, "application/json", jsonHttpResponseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
            // As in login, a JSON error is wrapped in IOException and the handler is never called.
            throw new IOException(e);
        }

    }

    public void getWorkers(Context context, JsonHttpResponseHandler handler) {
        String url = getAbsoluteUrl("getWorkers");
        JSONObject credentials = new JSONObject();

        SharedPreferences credentialsPref = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);

        try {
            credentials.put("account", credentialsPref.getString("account", ""))
                    .put("user", credentialsPref.getString("user", ""))
                    .put("password", credentialsPref.getString("password", ""));

            HttpEntity entity = new StringEntity(credentials.toString(), Charset.defaultCharset());

            client.post(context, url, entity, "application/json", handler);
        } catch (JSONException e) {
            // Here a JSON error is only printed: nothing is sent, no exception reaches the caller,
            // and the handler is never called.
            e.printStackTrace();
        }
    }


    /**
     * get work times from actual user
     *
     * @param context
     * @param handler
     */
    public void getWorklog(Context context, String driverId, JsonHttpResponseHandler handler) {
        String url = getAbsoluteUrl("getWorklogs");
        JSONObject json = new JSONObject();

        SharedPreferences credentialsPref = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);

        try {
            // workerId is filled from the stored user name, so the request names the stored user
            // as the worker.
            json.put("account", credentialsPref.getString("account", ""))
                    .put("user", credentialsPref.getString("user", ""))
                    .put("password", credentialsPref.getString("password", ""))
                    .put("workerId", credentialsPref.getString("user", ""));


            HttpEntity entity = new StringEntity(json.toString(), Charset.defaultCharset());

            client.post(context, url, entity, "application/json", handler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * add a new worktime in the server
     *
     * @param context
     * @param worklog work time in a JSON object
     * @param jsonHttpResponseHandler
     */
    public void addWorkLog(Context context, JSONObject worklog, JsonHttpResponseHandler jsonHttpResponseHandler) {
        // Credentials are added to the caller's own worklog object, so that object carries
        // account, user and password after this call.
        String url = getAbsoluteUrl("saveWorklog");
        SharedPreferences credentialsPref = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);


        //add credentials
        try {
            worklog.put("account", credentialsPref.getString("account", ""))
                    .put("user", credentialsPref.getString("user", ""))
                    .put("password", credentialsPref.getString("password", ""));

            HttpEntity entity = new StringEntity(worklog.toString(), Charset.defaultCharset());

            client.post(context, url, entity, "application/json", jsonHttpResponseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * update a existing worklog
     *
     * @param context
     * @param workLogId
     * @param worklog
     * @param jsonHttpResponseHandler
     */
    public void updateWorkLog(Context context, int workLogId, JSONObject worklog, JsonHttpResponseHandler jsonHttpResponseHandler) {
        // Updating posts to the same endpoint as addWorkLog; the body differs only by the
        // top-level logId added below.
        String url = getAbsoluteUrl("saveWorklog");
        SharedPreferences credentialsPref = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);
        try {
            worklog.put("account", credentialsPref.getString("account", ""))
                    .put("user", credentialsPref.getString("user", ""))
                    .put("password", credentialsPref.getString("password", ""))
                    .put("logId", workLogId);

            HttpEntity entity = new StringEntity(worklog.toString(), Charset.defaultCharset());

            client.post(context, url, entity, "application/json", jsonHttpResponseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * @param context
     * @param logId
     * @param driverId
     * @param jsonHttpResponseHandler
     */
    public void deleteWorkLog(Context context, int logId, String driverId, JsonHttpResponseHandler jsonHttpResponseHandler) {
        String url = getAbsoluteUrl("deleteWorklog");
        JSONObject request = new JSONObject();

        SharedPreferences credentialsPref = context.getSharedPreferences("Credentials", Context.MODE_PRIVATE);
        //prepare json object to send
        try {
            // The delete body carries only the stored credentials and logId.
            request.put("account", credentialsPref.getString("account", ""))
                    .put("user", credentialsPref.getString("user", ""))
                    .put("password", credentialsPref.getString("password", ""))
                    .put("logId", logId);

            HttpEntity entity = new StringEntity(request.toString(), Charset.defaultCharset());

            client.post(context, url, entity, "application/json", jsonHttpResponseHandler);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

}
