/*
 * Starts the SDK. It gives the crash reporter a private preferences store, starts the reporter
 * with the core configuration, and then fetches the remote settings asynchronously and passes them
 * to the reporter. Any failure during start-up goes to CaughtExceptionManager, so none reaches the
 * host app.
 */
package co.valvilio;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.storage.SecuredPreferences;

import org.json.JSONObject;

/**
 * The SDK's entry point: starts crash reporting, then fetches the remote settings that decide
 * whether reports are sent.
 */
public final class Skydive {
    /**
     * Name of the private preferences file handed to the reporter.
     */
    private static final String PREFERENCES_NAME = "sdk_preferences";

    private Skydive() {}

    public static void start(Context context) {
        try {
            final CrashReporter reporter = CrashReporter.getInstance(context);
            // The preferences are attached before reporter.start runs, and the request is only
            // queued after both steps.
            reporter.setPreferences(new SecuredPreferences(context, PREFERENCES_NAME));
            SdkCore core = SdkCore.getInstance();
            reporter.start(core);
            // The queue is built on the application context, so it does not hold the caller's
            // context. The GET sends no body, and Volley delivers its JSON reply on the main
            // thread.
            Volley.newRequestQueue(context.getApplicationContext()).add(new JsonObjectRequest(Request.Method.GET,
                    core.getBaseUrl() + core.getRemoteSettingsPath(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response is wrapped as it arrives, and a null response becomes
                            // an empty settings object.
                            reporter.applyRemoteFlag(new RemoteSettings(response));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // reporting keeps its previous state
                        }
                    }));
        } catch (Throwable t) {
            // Throwable is caught, errors included, so start never throws into the host app.
            CaughtExceptionManager.handleException(t);
        }
    }
}
