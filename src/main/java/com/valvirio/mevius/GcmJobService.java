/*
 * Runs a scheduled job that reads a title and message from the job's extras, posts a notification
 * through GcmIntentService on a background thread, and then reports the job as done.
 */
package com.valvirio.mevius;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

@RequiresApi(21)
public class GcmJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle bundle = params.getExtras();
        String title = bundle.getString("com.valvirio.mevius.TITLE");
        String msg = bundle.getString("com.valvirio.mevius.MESSAGE");
        new NotifyTask(params).execute(title, msg);
        // Returning true keeps the job open until NotifyTask calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to reschedule a job that was stopped early.
        return false;
    }

    class NotifyTask extends AsyncTask<String, Void, Void> {
        private JobParameters jobParams;
        NotifyTask(JobParameters jobParams) {
            this.jobParams = jobParams;
        }

        @Override
        protected Void doInBackground(String... params) {
            Context context = GcmJobService.this;
            // The order matches execute(title, msg) in onStartJob.
            String title = params[0];
            String msg = params[1];
            GcmIntentService.sendNotification(context, title, msg);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after sending. False means the job is not retried.
            jobFinished(jobParams, false);
        }
    }
}
