package com.dorbevex.android.internal.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.utils.Ln;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkStateService extends JobService implements FaInternalComponent {

    /**
     * Static so the registration state outlives a single job run and can be read from elsewhere.
     */
    private static AtomicBoolean registeredReceiver = new AtomicBoolean(false);
    private static Ln logger = new Ln(NetworkStateJob.class);
    private BroadcastReceiver broadcastReceiver;

    @Override
    public void init(Hub hub) {
        this.broadcastReceiver = hub.getBroadcastReceiver();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        // Returning false here ends the job without registering a receiver when init has not
        // happened.
        if (!NorleNorInternal.componentInit(this)) {
            Log.d(getClass().getName(), "NorleNor SDK not initialized...");
            return false;
        }

        logger.d("Job : " + jobParameters.getJobId() + " has started.");

        try {
            // Registered on the application context, so the receiver outlives this job's service
            // until the connectivity change unregisters it.
            getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            setStateRegisterReceiver(true);

        } catch (Exception e) {

            logger.d("BroadcastReceiver already registered.");
            setStateRegisterReceiver(true);

            Intent stateChangeIntent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            sendBroadcast(stateChangeIntent);

        }

        //returns true if your service need to process the work (on a separate thread) and returns false if there is no more work to be done for this job.
        return false;
    }

    public static boolean getStateRegisterReceiver() {
        return registeredReceiver.get();
    }

    public static void setStateRegisterReceiver(boolean state) {
        registeredReceiver.set(state);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        logger.d("Job : " + jobParameters.getJobId() + " has stopped.");
        // True asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }

}
