/*
 * Runs as the WorkManager job queued when a data message arrives; it only logs a line and reports
 * success, so the job is never retried.
 */
package com.tordevik.watermark.gcm;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    public MyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        Log.d("MyWorker", "Performing long running task in scheduled job");

        return Result.success();
    }
}
