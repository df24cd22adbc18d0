/*
 * Dialog that downloads an HTML page from a URL and shows it in a WebView, with loading and error
 * panes around it. A retained TaskFragment, added under a fixed tag, runs the download. The dialog
 * attaches its listener in onStart and detaches it in onStop, so a rotation during the download
 * leaves the worker running and the new dialog picks up its result. The page text is kept in the
 * task fragment's data and in the saved state, so a recreated dialog shows it again without a new
 * download. On failure the dialog broadcasts its tag locally and dismisses itself.
 */
package com.solsavia.randomnumbergenerator.extras;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class WebDialog extends DialogFragment {


    /**
     * Local broadcast action sent when a download fails; the extra under BROADCAST_EXTRA_TAG
     * carries the tag given to newInstance, so receivers can tell which dialog failed.
     */
    public static final String TAG = WebDialog.class.getSimpleName()
            , BROADCAST_EXTRA_TAG = "tag"
            , BROADCAST_ACTION_ERROR = "com.solsavia.randomnumbergenerator"
            + ".extras.WebDialog.BROADCAST_ACTION_ERROR";

    private Activity activity;
    private String url, title, htmlContent
            , broadcastTag;
    private WebView webView;
    private TaskFragment taskFragment;
    private TaskContainer taskContainer;
    private SharedPreferences prefs;
    private MainApplication app;

    /**
     * taskKey is the task fragment's tag, the same for every instance; htmlKey names the saved
     * page in the state bundle.
     */
    private final String taskKey, htmlKey;


    public WebDialog() {
        taskKey = "html_task";
        htmlKey = "items";
    }

    /**
     * All three values travel in the arguments, so they survive recreation; title becomes the
     * dialog title.
     */
    public static WebDialog newInstance(String url, String title
            , String tag) {
        WebDialog fragment = new WebDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("tag", tag);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);

        activity = getActivity();
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        app = (MainApplication) activity.getApplication();

        // Without arguments there is no URL to load, so the dialog closes at once.
        if (getArguments() == null) {
            dismiss();
            return;
        }

        url = getArguments().getString("url");
        title = getArguments().getString("title");
        broadcastTag = getArguments().getString("tag");

        FragmentManager fm = activity.getFragmentManager();
        // On a fresh start any task fragment left under the same tag is replaced, so an earlier
        // dialog's result is not reused. After recreation the retained fragment is found again
        // with its worker and result.
        if (savedInstanceState == null) {

            FragmentTransaction transaction = fm.beginTransaction();

            // Remove any fragment that already exists
            Fragment oldFragment = fm.findFragmentByTag(taskKey);
            if (oldFragment != null) {
                transaction.remove(oldFragment);
            }

            taskFragment = TaskFragment.newInstance();
            transaction.add(taskFragment, taskKey);
            transaction.commit();
        } else {
            taskFragment = (TaskFragment)
                    fm.findFragmentByTag(taskKey);

            if (savedInstanceState.containsKey(htmlKey)) {
                htmlContent = savedInstanceState.getString(htmlKey);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.extra_dialog_web, null
                , false);
        webView = (WebView) dialogView.findViewById(
                R.id.extra_dialog_web_web);
        // The dialog's root view is the parent for the loading and error panes; the view with this
        // id is the content pane shown after a successful load.
        taskContainer = new TaskContainer(activity, inflater,
                (ViewGroup) dialogView,
                (ViewGroup) dialogView.findViewById(
                        R.id.extra_dialog_web_task_container));
        // Failures dismiss the dialog instead of showing the error pane, so its button stays
        // hidden.
        taskContainer.setShowingErrorButton(false);
        taskContainer.setLoadingText(
                getString(R.string.extra_task_title_loading));

        // If the content has been loaded, then switch to the loading view
        if (htmlContent != null) {
            taskContainer.switchToLoading();
        }

        AlertDialog.Builder dialogBuilder
                = new AlertDialog.Builder(activity);

        dialogBuilder.setTitle(title);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(
                activity.getString(android.R.string.ok)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return dialogBuilder.create();
    }

    @Override
    public void onStop() {
        // Detached so that a task finishing while the dialog is stopped touches none of its views
        // and leaves postExecuteCalled false.
        taskFragment.setTaskListener(null);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        taskFragment.setTaskListener(mHtmlTaskListener);

        // Start the task
        if (!taskFragment.isRunning()) {
            // A running task simply reports to the listener attached above. Otherwise a fragment
            // without success starts the download, for example a new one whose result is still
            // RESULT_FAILED.
            if (!taskFragment.isSuccessful()) {
                taskFragment.doTask();
            } else {
                // Replays completion in two cases: the listener missed it while detached, or this
                // is a recreated dialog with a saved page whose new WebView still needs loading.
                // onPostExecute reloads from the task fragment's data, not from htmlContent.
                if (!taskFragment.hasCalledPostExecute()
                        || htmlContent != null) {
                    taskFragment.onPostExecute();
                }
            }
        }
    }

    /**
     * Decodes with the platform default charset and closes the reader, and with it the stream, on
     * every path.
     */
    public String readStream(String tag, InputStream stream, Context context) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        // Each line keeps a line break after it, so "a\nb" stays two lines. An IOException is
        // logged and passed on, so a page cut short is not shown as complete.
        String line, result = "";
        try {
            while ((line = reader.readLine()) != null) {
                result += line + "\n";
            }
        } catch (IOException e) {
            MainLog.logException(context, tag, e);
            throw e;
        } finally {
            reader.close();
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated dialog knows the page was loaded; onStart then shows it again from
        // the task fragment.
        if (htmlContent != null) {
            outState.putString(htmlKey, htmlContent);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    public TaskFragment.TaskListener mHtmlTaskListener
            = new TaskFragment.TaskListener() {
        @Override
        public void onPreExecute() {
            // For a new dialog this is the first switch, so the loading pane only fades in.
            taskContainer.switchToLoading();
        }

        @Override
        public int doInBackground() {
            // Runs on the worker thread. The page goes into the retained task fragment, so
            // onPostExecute reads it there, also in a dialog recreated since the task started.
            final Context context = activity;
            final HashMap<Integer, Object> data = new HashMap<>();
            HttpURLConnection con = null;
            InputStream in;
            String html = null;
            try {
                // Any failure is logged and reported as RESULT_FAILED, including a malformed URL
                // or an HTTP error status raised when the stream is opened.
                URL uri = new URL(url);
                con = (HttpURLConnection) uri.openConnection();
                in = con.getInputStream();
                html = readStream(TAG, in, activity);
            } catch (Exception e) {
                MainLog.logException(context, TAG, e);
                return TaskFragment.RESULT_FAILED;
            } finally {
                if (con != null) {
                    // Runs on both paths, after the stream has been read or the error logged.
                    con.disconnect();
                }
            }

            // Stored under key 0, which onPostExecute reads back.
            data.put(0, html);
            taskFragment.setData(data);
            return TaskFragment.RESULT_OK;
        }

        @Override
        public void onPostExecute() {
            if (!taskFragment.isSuccessful()) {

                // The dialog is about to be dismissed, so a broadcast is
                // sent to allow other fragments to remove a listener

                // Prepare intent to be sent as broadcast
                Intent intent = new Intent(BROADCAST_ACTION_ERROR);
                intent.putExtra(BROADCAST_EXTRA_TAG, broadcastTag);

                // Send the broadcast
                LocalBroadcastManager.getInstance(activity)
                        .sendBroadcast(intent);

                // The task fragment keeps RESULT_FAILED; the next dialog's onCreate replaces it.
                getDialog().dismiss();
                return;
            }

            // Read from the retained fragment rather than the worker, so a dialog created after
            // the download started still gets the page.
            htmlContent = (String) taskFragment.getData().get(0);
            // With a null base URL, relative links and resources in the page are not resolved
            // against the page's own address.
            webView.loadDataWithBaseURL(null, htmlContent
                    , "text/html", "utf-8", null);
            taskContainer.switchToContent();
        }

        @Override
        public void onProgressUpdate(String s) {

        }

        @Override
        public void onCancelled() {

        }
    };
}
