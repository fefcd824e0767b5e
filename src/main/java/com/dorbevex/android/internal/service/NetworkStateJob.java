/*
 * Builds a single JobInfo in the constructor that runs NetworkStateService under job id 2222. The
 * job starts between one and three seconds after scheduling, and getJobInfo returns that same
 * instance.
 */
package com.dorbevex.android.internal.service;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.DateUtils;

public class NetworkStateJob {

    private final static int id = 2222;
    private JobInfo jobInfo;

    public NetworkStateJob(Context context) {

        ComponentName componentName = new ComponentName(context, NetworkStateService.class);
        // NETWORK_TYPE_NONE means no connectivity is required. The job waits at least 1000 ms and
        // is forced to run by 3000 ms.
        this.jobInfo = new JobInfo.Builder(id, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(DateUtils.SECOND_IN_MILLIS)
                .setOverrideDeadline(3 * DateUtils.SECOND_IN_MILLIS).build();


    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }
}
