/*
 * Wraps one startActivity call as a Runnable, so it can be handed to code that runs it later. The
 * activity and intent are fixed at construction, and each run starts the same intent again.
 */
package com.mivorio.dev476632.app481810;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts intent from activity when run.
 */
public class StartActivityAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
