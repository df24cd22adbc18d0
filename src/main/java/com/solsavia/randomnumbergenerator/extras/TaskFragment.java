/*
 * Runs one background job at a time for a screen and keeps its outcome when the screen is
 * recreated. The fragment retains its instance, so the AsyncTask worker, the integer result and
 * the data map outlive the views. A screen attaches a TaskListener while visible and detaches it
 * when stopped. doTask cancels any running worker and starts a new one whose phases call the
 * listener, with only doInBackground running on the worker thread. postExecuteCalled records
 * whether onPostExecute reached a listener, so a screen that was detached at completion can replay
 * it.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashMap;

public class TaskFragment extends Fragment {


    public static final String TAG = TaskFragment.class.getSimpleName();
    /**
     * Codes returned by TaskListener.doInBackground; only RESULT_OK counts as success.
     */
    public static final int RESULT_FAILED = 0, RESULT_CANCEL = 1
            , RESULT_OK = 2;

    private String tag;
    private TaskWorker task;
    private TaskListener taskListener;
    /**
     * Whatever the listener stores with setData; kept until resetData or the next setData, and
     * doTask does not clear it.
     */
    private HashMap<Integer, Object> data;
    private boolean postExecuteCalled;
    /**
     * Starts as 0, which is RESULT_FAILED, so a new fragment reports failure until a task
     * succeeds.
     */
    private int result;


    public TaskFragment() {
        tag = TAG;
    }

    public static TaskFragment newInstance() {
        return new TaskFragment();
    }



    public void resetData() {
        result = RESULT_FAILED;
        data = null;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isSuccessful() {
        return result == RESULT_OK;
    }

    public int getResult() {
        return result;
    }

    public boolean isRunning() {
        return task != null && task.isTaskRunning();
    }

    public HashMap<Integer, Object> getData() {
        return data;
    }

    public void setData(HashMap<Integer, Object> data) {
        this.data = data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with its running worker and result, when the activity is recreated
        // for a configuration change.
        setRetainInstance(true);
    }

    public void setTaskListener(TaskListener listener) {
        taskListener = listener;
    }

    /**
     * Cancels with interruption, then drops the worker; result and data keep their values.
     */
    public void resetTask() {
        if (isRunning()) {
            task.cancel(true);
        }
        postExecuteCalled = false;
        task = null;
    }

    public boolean hasCalledPostExecute() {
        return postExecuteCalled;
    }

    public void doTask() {
        resetTask();
        // A fresh worker each time, since an AsyncTask instance can be executed only once.
        task = new TaskWorker();
        task.execute();
    }

    public void setHasCalledPostExecute(boolean call) {
        postExecuteCalled = call;
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    public boolean isCanceled() {
        // Meant to be polled from doInBackground; Thread.interrupted reads and also clears the
        // current thread's interrupt flag.
        return task != null && (task.isCancelled() || Thread.interrupted());
    }

    public void publishProgress(String message) {
        // Needs a worker from doTask; the message reaches the listener's onProgressUpdate on the
        // main thread.
        task.publishMessage(message);
    }

    public void onPreExecute() {
        if (taskListener != null) {
            taskListener.onPreExecute();
        }
    }

    public void onCancelled() {
        if (taskListener != null) {
            taskListener.onCancelled();
        }
    }

    /**
     * Lets a screen replay completion for a finished task; like the worker's own callback, it sets
     * postExecuteCalled only when a listener received the call.
     */
    public void onPostExecute() {
        if (taskListener != null) {
            taskListener.onPostExecute();
            postExecuteCalled = true;
        }
    }


    private class TaskWorker extends AsyncTask<Void, String, Void> {


        private long startTime;


        public boolean isTaskRunning() {
            return getStatus().equals(Status.RUNNING);
        }

        protected Void runInBackground(Void... params) {
            // Read once, since the main thread may detach the listener meanwhile.
            TaskListener listener = taskListener;
            if (listener != null) {
                // result is written here on the worker thread and read on the main thread once the
                // task has finished.
                result = listener.doInBackground();
            } else {
                result = RESULT_FAILED;
            }
            return null;
        }

        public void reportProgress(String... values) {
            if (taskListener != null) {
                taskListener.onProgressUpdate(values[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            startTime = System.currentTimeMillis();
            if (taskListener != null) {
                taskListener.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        public void onProgressUpdate(String... values) {
            reportProgress(values);
        }

        protected void finishWork(Void result) {
            // From here startTime holds the elapsed run time in milliseconds.
            startTime = System.currentTimeMillis() - startTime;

            // If no listener was attached when the task finished, postExecuteCalled stays false. A
            // screen attaching later, as WebDialog.onStart does, can then call onPostExecute
            // itself.
            if (taskListener != null) {
                taskListener.onPostExecute();
                postExecuteCalled = true;
            }
        }

        /**
         * After a cancel, AsyncTask calls this on the main thread in place of onPostExecute.
         */
        @Override
        public void onCancelled() {
            if (taskListener != null) {
                taskListener.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            finishWork(result);
        }

        public void publishMessage(String message) {
            // Progress is dropped while no listener is attached.
            if (taskListener != null) {
                publishProgress(message);
            }
        }
    }



    public interface TaskListener {

        void onPreExecute();

        /**
         * Runs on the worker thread and returns one of the RESULT codes.
         */
        int doInBackground();

        void onPostExecute();

        void onProgressUpdate(String value);

        void onCancelled();
    }
}
