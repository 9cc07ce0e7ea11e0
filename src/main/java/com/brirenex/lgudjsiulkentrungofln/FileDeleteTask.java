/*
 * Deletes files on one shared background HandlerThread, made on first use, and posts each boolean
 * result to the main looper for the task's listener. Because all tasks share that thread,
 * deletions run in the order they are posted.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports the result on it.
 */
final class FileDeleteTask
{
    interface DeleteResultListener
    {
        void onDeleteResult(boolean deleted);
    }

    private static Handler worker;

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    /**
     * Synchronized so concurrent first calls create only one thread; that thread is never quit and
     * serves every later task.
     */
    private static synchronized Handler worker()
    {
        if (worker == null)
        {
            HandlerThread thread = new HandlerThread("FileDeleteTask");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        return worker;
    }

    void execute(final String path)
    {
        final Handler ui = new Handler(Looper.getMainLooper());
        worker().post(new Runnable()
        {
            @Override
            public void run()
            {
                // File.delete returns false both for a missing file and for one it could not
                // delete.
                final boolean deleted = new File(path).delete();
                ui.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onDeleteResult(deleted);
                    }
                });
            }
        });
    }
}
