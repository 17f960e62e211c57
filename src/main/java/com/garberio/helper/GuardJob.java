/*
 * Runs as a JobScheduler job. If GuardService's static running flag is false, it restarts the
 * service, then runs GuardHelper.checkGuardState on a new thread and releases the job when that
 * returns or throws.
 */
package com.garberio.helper;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.regex.Pattern;

import unnamed.GuardHelper;
import unnamed.GuardNotifications;

/**
 * 守护 Job（JobScheduler）：守护服务未在运行时将其拉起，并在后台线程核验一次守护状态。
 */
public final class GuardJob extends JobService {
    public static final int JOB_ID = 7701;
    public static final String CHANNEL = "guard";

    /**
     * Matches an http or https URL and captures the host and an 8–64 character token of letters,
     * digits, underscores or hyphens, allowing an optional v2ray/ segment before it and an
     * optional trailing slash or query after it.
     */
    public static final Pattern SUB = Pattern.compile("^https?://([^/]+)/(?:v2ray/)?([A-Za-z0-9_\\-]{8,64})/?(?:\\?.*)?$");

    @Override
    public boolean onStartJob(JobParameters params) {
        // 守护服务未在跑就拉起，再在后台线程核验一次。
        if (!GuardService.running) GuardNotifications.startGuardService(this);
        // Returning true tells JobScheduler the work continues off the main thread, so jobFinished
        // must be called later.
        new Thread(() -> checkAndFinish(this, params)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry the job when the system stops it early.
        return false;
    }

    private static void checkAndFinish(GuardJob svc, JobParameters params) {
        try {
            GuardHelper.checkGuardState(svc);
        } catch (Throwable ignored) {
        }
        // Runs after the try so the job is released even when the check throws; false means no
        // reschedule.
        svc.jobFinished(params, false);
    }
}
