package co.valvilio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SelectiveExceptionHandler;
import com.selnofen.core.log.Logger;
import com.selnofen.core.network.SafStorage;
import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.JsonHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class CrashReporter {

    static {
        initStringTable();
    }

    private static final Logger logger = new Logger();

    private static SafStorage storage;
    private static String buildNumber = null;
    private static String versionName = null;
    private static String installId = null;
    private static String osVersion = null;
    private static String deviceModel = null;
    private static String deviceManufacturer = null;

    private static CrashReporter instance = null;
    private WeakReference<Context> contextRef;
    private HashSet ignoredPackages;

    private boolean enabled = false;
    private boolean started = false;
    private String reportUrl;
    private SelectiveExceptionHandler exceptionHandler;
    private SecuredPreferences preferences;
    final boolean isStarted() {
        return started;
    }

    private final SelectiveExceptionHandler.Listener listener = new SelectiveExceptionHandler.Listener() {
        @Override
        public final void traceUncaughtException(Thread thread, Throwable currentException) {
            try {
                HashMap report = buildReport(currentException);
                try {
                    JSONObject jsonObject = JsonHelper.toJSON(report);
                    // A null storage (its creation failed in the constructor) or reporting
                    // switched off sends the crash to the caught-exception manager instead.
                    if (enabled && storage != null) {
                        storage.store(jsonObject.toString(), reportUrl);
                    } else {
                        // Reporting is off or storage is unavailable: hand the crash to the caught-exception manager.
                        Throwable exception;
                        try {
                            exception = Exception.class
                                    .getDeclaredConstructor(new Class[]{String.class, Throwable.class})
                                    .newInstance(decodeMessage(messageBytes[6], messageBytes[6], (short) (messageBytes[6] | 0xaa)), currentException);
                        } catch (Throwable throwable) {
                            throw throwable.getCause();
                        }
                        CaughtExceptionManager.handleException(exception);
                    }
                    // The process is held for 1.5 s before it is terminated.
                    Thread.sleep(1500L);
                } catch (JSONException exception) {
                    CaughtExceptionManager.handleException(exception);
                    // The JSON and out-of-memory paths return here and skip the kill below. The
                    // finally block still counts the crash.
                    return;
                } catch (OutOfMemoryError error) {
                    CaughtExceptionManager.handleException(error);
                    return;
                } finally {
                    recordCrash();
                }
            } catch (Throwable throwable) {
                // any other failure still ends in terminating the process
            }
            // Every other path, including failures inside the handling, ends by killing the
            // process and exiting with status 10.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    };

    private CrashReporter(Context context) {
        // Storage is static and shared by all instances. It is only retried while null, and an
        // IOException leaves it null.
        if (storage == null) {
            try {
                storage = new SafStorage(context, decodeString((short) 35, (byte) (keyBytes[2] - 1), (short) (keyBytes[2] - 1 + 3)));
            } catch (IOException ex) {
            }
        }
        ignoredPackages = new HashSet();
        // This set goes to SelectiveExceptionHandler in start(), so it must be filled before
        // start() runs.
        ignoredPackages.add(this.getClass().getPackage().getName());

        ignoredPackages.add(decodeString(keyBytes[56], (byte) -keyBytes[108], (short) -keyBytes[50]));

        // Keeps the application context, not the one passed in, and only weakly.
        contextRef = new WeakReference(context.getApplicationContext());

        try {
            // Failures are swallowed. Device fields not yet read stay null and show up as null
            // values in reports.
            loadDeviceInfo(context);
        } catch (Throwable e) {
            //do nothing
        }
    }

    /* store the crash time, increment crash count and save it to preferences */
    private void recordCrash() {
        // Nothing is recorded until setPreferences has been called. A missing count reads as 0, so
        // the first crash stores 1.
        if (preferences != null) {
            preferences.putLong(decodeString(keyBytes[0], (byte) (keyBytes[0] | 0x24), (short) 236), System.currentTimeMillis());

            int oldCount = preferences.getInt(decodeString(keyBytes[56], (byte) (seed & 0x6F), (short) 211), 0);

            preferences.putInt(decodeString(keyBytes[56], (byte) (seed & 0x6F), (short) 211), oldCount + 1);
        }
    }

    static CrashReporter getInstance(Context context) {
        // Not synchronized. The first caller's context wins, and later contexts are ignored.
        if (instance == null) {
            instance = new CrashReporter(context);
        }
        return instance;
    }
    
    final void applyRemoteFlag(RemoteSettings settings) {
        try {
            // enabled changes only when the key is present: 1 turns reporting on, any other number
            // turns it off. On error it keeps its previous value.
            if (settings.contains(decodeString(keyBytes[266], (byte) (keyBytes[2] - 1), (short) 352))) {
                enabled = settings.getInteger(decodeString(keyBytes[266], (byte) (keyBytes[2] - 1), (short) 352)).intValue() == 1;
            }
        } catch (final Throwable e) {
            CaughtExceptionManager.handleException(e);
        }
    }

    final void setPreferences(SecuredPreferences securedPreferences) {
        preferences = securedPreferences;
    }

    final void start(IConfigurationConstants configurationConstants) {
        // Idempotent once it succeeds. A failure leaves started false, so a later call tries
        // again.
        if (started) {
            return;
        }
        try {

            String baseUrl = configurationConstants.getBaseUrl();
            String errorReportPath = configurationConstants.getErrorReportPath();

            // Plain concatenation with no separator added: "a/" plus "b" gives "a/b", but "a" plus
            // "b" gives "ab".
            reportUrl = baseUrl + errorReportPath;
            exceptionHandler = new SelectiveExceptionHandler(listener, ignoredPackages);
            started = true;
        } catch (Throwable e) {
            // do nothing
        }
    }

    private static void loadDeviceInfo(Context context) throws PackageManager.NameNotFoundException {
        try {
            Object packageManager;
            try {
                Class pm = Class.forName(decodeString((byte) -keyBytes[263], (byte) -keyBytes[108], (short) 374));

                Method gpm = pm.getMethod(decodeString((byte) -keyBytes[259], (byte) (seed & 0x66), keyBytes[2]));

                packageManager = gpm.invoke(context);

            } catch (Throwable throwable) {
                // Unwraps InvocationTargetException so the cause of the reflected call propagates,
                // not the wrapper.
                throw throwable.getCause();
            }

            Object pInfo;
            try {

                // Takes a String from the context; the next call passes it along with flags 0 to a
                // method on the object found above.
                pInfo = Class.forName(decodeString((byte) -keyBytes[263], (byte) -keyBytes[108], (short) 374)).getMethod(decodeString((byte) -keyBytes[259], (byte) -keyBytes[49], (short) ((byte) -keyBytes[49] - 4))).
                        invoke(context);
            } catch (Throwable throwable) {
                throw throwable.getCause();
            }

            Object pkgmi;
            try {
                pkgmi = Class.forName(decodeString((byte) -keyBytes[263], (byte) -keyBytes[188], (short) ((byte) -keyBytes[188] | 0x14a)))
                        .getMethod(decodeString((byte) -keyBytes[259], (byte) -keyBytes[49], (short) 162), String.class, int.class)
                        .invoke(packageManager, pInfo, 0);
            } catch (Throwable throwable) {
                throw throwable.getCause();
            }

            Field installIdField = Class.forName(decodeString((byte) -keyBytes[263], keyBytes[104], (short) 302)).getField(decodeString(keyBytes[109], keyBytes[189], (short) 204));

            // Fields are set in order. If a later step throws, the values already read are kept.
            installId = (String) installIdField.get(pkgmi);
            Field buildNumberField = Class.forName(decodeString((byte) -keyBytes[263], keyBytes[104], (short) 302)).getField(decodeString(keyBytes[12], keyBytes[189], (short) (keyBytes[279] + 1)));
            // The int field is turned into its decimal string form.
            buildNumber = "" + buildNumberField.getInt(pkgmi);

            Field versionNameField = Class.forName(decodeString((byte) -keyBytes[263], keyBytes[104], (short) 302)).getField(decodeString(keyBytes[12], keyBytes[189], (short) 312));

            versionName = (String) versionNameField.get(pkgmi);

            osVersion = Build.VERSION.RELEASE;
            deviceModel = Build.MODEL;
            deviceManufacturer = Build.MANUFACTURER;
        } catch (Throwable throwable) {
            // Rethrows unchecked, so NameNotFoundException and any other failure reach the
            // constructor, which swallows them.
            throw rethrow(throwable);
        }
    }

    /**
     * On failure the map returned holds only the entries put so far.
     */
    private static HashMap buildReport(Throwable exception) {
        HashMap metaData = new HashMap();
        try {
            StringWriter result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            exception.printStackTrace(printWriter);
            metaData.put(decodeString(keyBytes[183], keyBytes[13], (short) (keyBytes[13] | 0x148)), new Date());
            metaData.put(decodeString(keyBytes[109], (byte) (keyBytes[109] | 0x28), (short) (seed & 0x3d7)), installId);
            metaData.put(decodeString(keyBytes[78], (byte) (keyBytes[78] | 0x28), (short) 62), result.toString());
            metaData.put(decodeString(keyBytes[12], (byte) (keyBytes[12] | 0x29), (short) 90), buildNumber);
            metaData.put(decodeString(keyBytes[12], (byte) (keyBytes[12] | 0x2d), keyBytes[134]), versionName);
            metaData.put(decodeString(keyBytes[154], keyBytes[2], (short) 143), osVersion);
            metaData.put(decodeString(keyBytes[112], keyBytes[13], keyBytes[12]), deviceManufacturer);
            metaData.put(decodeString(keyBytes[112], (byte) (seed & 0x70), (short) 215), deviceModel);
            // A fresh random UUID is added to every report.
            metaData.put(decodeString(keyBytes[266], keyBytes[13], (short) 230), UUID.randomUUID().toString());
            metaData.put(decodeString(keyBytes[11], (byte) (keyBytes[2] - 1), (short) 227), SdkCore.getInstance().getSdkVersion());
            metaData.put(decodeString(keyBytes[78], keyBytes[189], (short) 225), SdkCore.getInstance().getProtocolVersion());
        } catch (Exception e) {
            //ignore
        }
        return metaData;
    }

    /**
     * No initializer here on purpose; "= null" would run after initStringTable and wipe the table.
     */
    private static byte[] keyBytes;
    private static int seed;

    private static final byte[] messageBytes = {61, -86, -50, -111, -3, -18, 1, 1, -17, 24, -12, -3, 19, -15, 0, 11, -48,
            50, -22, 1, 10, 3, -12, 5, -2, -71, 0, -10, 12, -14, 82, -15, 14, -85, 86, -23, 9, -7, 15, -6, -81,
            83, -6, -80, 83, -13, -4, -70, 77, -10, 18, -5, -85, 4, 77, -84, 82, -15, -3, 11, -2, -11, 14, -70,
            -3, -18, 1, 1, -17, 24, -12, -3, 19, -15, 0, 11, -48, 50, -22, 1, 10, 3, -12, 5, -2, -71, 0, -10,
            12, -14, 68, 12, -1, -4, 2, -69, -3, -18, 1, 1, -17, 24, -12, -3, 19, -15, 0, 11, -48, 50, -22, 1,
            10, 3, -12, 5, -2, -71, 0, -10, 12, -14, 67, 10, -2, -72, 76, -85, 82, -15, 8, -11, -69, 81, -14,
            10, -2, 2, 1, -71, -3, -18, 1, 1, -17, 24, -12, -3, 19, -15, 0, 11, -48, 50, -22, 1, 10, 3, -12, 5,
            -2, -71, 0, -10, 66, -3, 18, -18, 4, -73, 72, 10, -85, 4, 77, 24, -12, -3, 19, -15, 0, 11, -48, 50,
            -22, 1, 10, 3, -12, 5, -2, -71, 0, -10, 12, -14, 77, 0, 4, -85, 81, -14, 10, -2, 2, 1, -16, -2};

    /* Decodes an entry of keyBytes into a string. */
    private static String decodeString(short start, byte lengthKey, short offset) {
        // Length is 53 minus the second argument, e.g. 40 gives 13 chars; it must be at least 1 or
        // the first store throws. The first char is 118 minus the first argument, and each next
        // char is the previous one minus keyBytes[index] minus 5, starting at index 381 minus the
        // third argument.
        int length = 53 - lengthKey;
        byte[] chars = new byte[length];
        int index = 381 - offset;
        int value = 118 - start;
        for (int position = 0; ; position++) {
            chars[position] = (byte) value;
            if (position + 1 == length) {
                // The hibyte-0 constructor maps each byte to one char in the 0–255 range; intern()
                // returns one shared instance per distinct string.
                return new String(chars, 0).intern();
            }
            value = value - keyBytes[index] - 5;
            index++;
        }
    }

    /* Decodes an entry of messageBytes into a string. */
    private static String decodeMessage(byte lengthKey, byte start, short offset) {
        // Same scheme over messageBytes: length is the first argument plus 33, the first char is
        // 116 minus 31 times the second argument, and each step adds the table entry plus 1,
        // starting at offset plus 4.
        int length = lengthKey + 33;
        byte[] chars = new byte[length];
        int index = offset + 4;
        int value = 116 - start * 31;
        for (int position = 0; ; position++) {
            chars[position] = (byte) value;
            if (position + 1 == length) {
                return new String(chars, 0).intern();
            }
            value = value + messageBytes[index] + 1;
            index++;
        }
    }

    private static void initStringTable() {
        CrashReporter.keyBytes = new byte[]{10, -42, 51, 24, -2, -24, 10, -18, 5, -19, -2, 1, 0, 49, -58, -17, -4, -11, 10, -14, -11, 65,
                -26, -49, -4, -11, 10, -24, -1, -8, 11, -18, 5, -19, -2, 1, 0, 49, -58, -17, -4, -11, 10, -14, -11, 65,
                -71, -2, 58, -39, -22, -7, -13, 5, -11, -3, 19, -25, -18, 8, -11, -3, -18, -6, 14, -22, -7, 71, -6, 12,
                -18, -6, 5, -11, -4, 27, -24, -17, 3, -18, 5, -19, -2, 1, 0, 49, -58, -17, -4, -11, 10, -14, -11, 65,
                -71, -2, 58, -39, -22, -7, -13, 5, -11, -3, 23, -42, 3, -14, -30, 6, -3, -25, 9, -6, -17, 28, -22, -12,
                33, -56, 16, -7, -16, -9, 6, -11, -4, 33, -30, -18, 5, -13, 2, -18, 69, -6, 13, -10, 14, -38, 0, -8, 12,
                -11, -3, 6, -23, -6, 26, -19, -7, 12, -18, 5, 7, 0, 10, -12, 7, -28, 12, -18, -6, 5, -11, -4, -7, 6, -6,
                -12, -17, -11, 2, -11, 26, -19, -7, 10, -7, -13, 5, -11, -3, 18, -24, -17, 3, -3, -20, 42, -56, 16, -7,
                -16, -9, 6, -11, -4, 37, -34, -24, 14, 52, -6, 9, -20, 44, -49, -4, 3, -8, -3, -19, -2, 12, -24, 6, -11,
                -4, -3, -20, 31, -22, -7, -13, 5, -11, -3, 23, -42, 3, -14, 10, -7, -13, 5, -11, -3, -9, 0, 7, -2, -24,
                10, 27, -56, 16, -7, -16, -9, 6, -11, -4, -10, 27, -38, 14, -24, 6, -15, -6, 6, 1, -21, 70, -6, 4, -72,
                -23, -2, -5, 8, -14, -11, 3, -18, 84, -10, -83, 78, -58, 13, -7, 32, -83, -6, -13, 82, -16, 6, -22, 12,
                -18, -6, 5, -11, -4, 10, -9, -17, 6, -6, 12, -18, -6, 5, -11, -4, 38, -49, 6, -6, 12, -18, 14, -20, 8,
                -17, 3, -6, 14, -7, -13, -14, -3, 12, -7, -7, 13, -10, -3, -20, 31, -22, -7, -13, 5, -11, -3, 19, -25,
                -18, 8, -11, -3, -18, -3, -20, 31, -22, -7, -13, 5, -11, -3, 18, -24, -17, 3, -17, -3, 58, -56, -18, 8,
                -16, -18, 0, 6, 1, -21, -7, -4, 6, -8, -12, 64, -58, -17, -8, 8, 7, -18, 3};
        seed = 189;
    }

    /* Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so a checked throwable escapes without a throws clause. This
        // never returns; the return type only lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
