/*
 * Handles uncaught exceptions by logging a crash entry built from the throwable and device state.
 * It then forwards the crash to the default handler that was present when this object was created.
 * Details move from getCrashDetail to LogManager as a system log entry. With analytics opt-in, the
 * session is then closed and an alarm is set to run pending actions. Crashes with any stack frame
 * in the SDK package prefixes are not forwarded.
 */
package com.dorbevex.android.internal.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.service.AlarmUtils;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final static Ln logger = new Ln(CrashHandler.class);

    private final Context context;
    private final LogManager logManager;
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final OptInAnalyticsState optInAnalyticsState;

    public CrashHandler(Context context, LogManager logManager, OptInAnalyticsState optInAnalyticsState) {
        this.context = context;
        this.logManager = logManager;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.optInAnalyticsState = optInAnalyticsState;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.e("New crash detected", e);

        // A message containing the crash-test marker asks for the validator to be shown at start;
        // the crash is still logged and forwarded like any other.
        if (e.getMessage() != null && e.getMessage().contains("com.norlenor.crash_test")) {
            InstallationChecker.showValidatorAtStart(true);
        }

        // Logged before the forwarding decision, because the previous handler may end the process.
        logThrowable(e);

        // Any stack frame whose class starts with either SDK prefix marks the crash as coming from
        // SDK code; e.g. a frame in a com.norlenor class stops the scan.
        boolean doesCrashFromSdkCode = false;
        if (e.getStackTrace() != null) {
            for (StackTraceElement element : e.getStackTrace()) {
                if (element.getClassName() != null
                        && (element.getClassName().startsWith("com.dorbevex.android")
                        || element.getClassName().startsWith("com.norlenor"))) {
                    doesCrashFromSdkCode = true;
                    break;
                }
            }
        }

        // SDK-originated crashes stop here. Other crashes are forwarded only when a default
        // handler existed at construction.
        if (!doesCrashFromSdkCode && previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }

    private void logThrowable(Throwable e) {
        try {
            JSONObject jsonObject = getCrashDetail(e);
            logManager.log(Log.Type.SYSTEM, "FALogNameCrash", jsonObject);

            // Without analytics opt-in the crash entry is still written, but the session stays
            // open and no alarm is set.
            boolean optInAnalytics = optInAnalyticsState.getOptInAnalytics();
            if (!optInAnalytics) {
                return;
            }

            logManager.closeSession();
            AlarmUtils.setExecutePendingActionsAlarm(context);
        } catch (JSONException exception) {
            logger.e("Cannot parse crash information", exception);
        }
    }

    /**
     * Builds three sections. Report holds the type, process name and timestamp. Crash holds the
     * message with the stack trace, plus the exception class name. System holds device, OS, memory
     * and boot-time figures.
     */
    private JSONObject getCrashDetail(Throwable e) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        JSONObject report = new JSONObject();
        report.put("type", "standard");
        report.put("process_name", getProcessName());
        report.put("timestamp", getTimeStamp());
        jsonObject.put("report", report);

        JSONObject crash = new JSONObject();
        String diagnosis = getDiagnosis(e);
        crash.put("diagnosis", diagnosis);

        JSONObject error = new JSONObject();
        String errorType = e.getClass().getName();
        error.put("type", errorType);
        crash.put("error", error);

        jsonObject.put("crash", crash);

        JSONObject system = new JSONObject();
        system.put("jailbroken", Configuration.isJailbroken());
        system.put("process_name", getProcessName());
        system.put("memory", getMemoryUsage());
        system.put("system_name", "Android");
        system.put("process_id", android.os.Process.myPid());
        system.put("machine", android.os.Build.DEVICE);
        system.put("os_version", Build.VERSION.RELEASE);

        String model;
        // Before Lollipop only the single CPU_ABI field exists; from Lollipop the first entry of
        // SUPPORTED_ABIS is the preferred ABI. Despite its name, the variable holds the ABI and is
        // stored under cpu_arch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            model = Build.CPU_ABI;
        } else {
            model = Build.SUPPORTED_ABIS[0];
        }

        system.put("model", Build.MODEL);
        system.put("cpu_arch", model);
        system.put("kernel_version", Build.DISPLAY);
        system.put("boot_time", getBootTime());
        jsonObject.put("system", system);

        return jsonObject;
    }

    /**
     * Matches the current pid against the running app processes; returns an empty string when the
     * service is unavailable or no entry matches.
     */
    private String getProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    private String getTimeStamp() {
        return DateUtils.convertDateTimeToString(new Date());
    }

    private String getDiagnosis(Throwable e) {
        // A null message becomes the text "null" through string concatenation, followed by the
        // full stack trace.
        return e.getMessage() + " - " + android.util.Log.getStackTraceString(e);
    }

    private JSONObject getMemoryUsage() throws JSONException {
        Runtime runtime = Runtime.getRuntime();

        JSONObject memoryInfo = new JSONObject();
        memoryInfo.put("free", runtime.freeMemory());
        // Free is the unused part of the current heap, usable is the heap currently allocated
        // (totalMemory), and size is the most the VM may grow to (maxMemory).
        memoryInfo.put("usable", runtime.totalMemory());
        memoryInfo.put("size", runtime.maxMemory());

        return memoryInfo;
    }

    private String getBootTime() {
        // Boot time is the TimeUtils current time minus the realtime elapsed since boot; e.g.
        // 1,000,000 ms now with 400,000 ms elapsed gives 600,000 ms.
        long bootTime = TimeUtils.getCurrentTimeMillis() - SystemClock.elapsedRealtime();

        return DateUtils.convertDateTimeToString(new Date(bootTime));
    }
}
