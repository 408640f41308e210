package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the view work on the main thread and keeps the activity that is currently started.
 */
public class NetworkMonitor {
    static final String TAG = NetworkMonitor.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> current = new WeakReference<Activity>(null);
    private boolean paused = false;
    private final List<BaseTask> held = new ArrayList<BaseTask>();

    // Runs the task on the main thread, after the tasks already posted; while the activity is paused, once it resumes.
    public void post(BaseTask task) {
        synchronized (this) {
            if (paused) {
                held.add(task);
                return;
            }
        }
        MainThreadExecutor.post(task);
    }

    // Runs the task on the main thread once the work queued now is done.
    public void schedule(BaseTask task) {
        handler.post(task);
    }

    // Runs the task now when on the main thread, else posts it there.
    public void execute(BaseTask task) {
        if (MainThreadExecutor.isMainThread()) {
            TaskRunner.execute(TAG, task);
        } else {
            post(task);
        }
    }

    public void submit(BaseTask task) {
        post(task);
    }

    public void enqueue(BaseTask task) {
        post(task);
    }

    // Runs the task on the main thread when the view is attached to a window.
    public void postForView(View view, BaseTask task) {
        view.post(task);
    }

    public synchronized void onActivityStarted(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    public synchronized void onActivityStopped(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    public synchronized Activity getActivity() {
        return current.get();
    }

    public synchronized void pause() {
        paused = true;
    }

    public void resume() {
        List<BaseTask> tasks;
        synchronized (this) {
            paused = false;
            tasks = new ArrayList<BaseTask>(held);
            held.clear();
        }
        for (BaseTask task : tasks) {
            post(task);
        }
    }

    public void verifyActivity(Activity activity) {
        if (activity != current.get()) {
            AppLog.warning(TAG, String.valueOf(activity));
        }
    }

    public void verifyThread() {
        if (!MainThreadExecutor.isMainThread()) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    public void prepareRead() {
        verifyThread();
    }

    public void prepareWrite() {
        verifyThread();
    }
}
