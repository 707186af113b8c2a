package net.bravovio.beanscatcher.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

/**
 * The periodic job that MainActivity schedules. It hands the feed check to UpdateIntentService,
 * which runs it on its own worker thread.
 */
public class UpdateJobService extends JobService {

    private static final String TAG = UpdateJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob");
        startService(new Intent(this, UpdateIntentService.class));
        // No work is left running in this job once the service has been started.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
