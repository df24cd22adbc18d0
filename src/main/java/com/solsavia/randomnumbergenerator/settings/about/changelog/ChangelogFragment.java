/*
 * Shows the changelog list and adds a menu action that checks a server for a newer release. The
 * action starts a TaskFragment kept under taskTag in the activity's fragment manager. Its listener
 * fetches the server release in doInBackground and returns a result code. onPostExecute then
 * either opens UpdateDialog with the server's details or shows a snackbar. onCreate must set up
 * the task fragment before the menu or onStart use it. The menu item's spinning action view
 * follows whether the task is running: it is set in onPreExecute, onCreateOptionsMenu and onStart,
 * and cleared in onPostExecute.
 */
package com.solsavia.randomnumbergenerator.settings.about.changelog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.TaskFragment;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainLog;
import com.solsavia.randomnumbergenerator.main.MainUtils;
import com.solsavia.randomnumbergenerator.settings.PreferenceActivity;
import com.solsavia.randomnumbergenerator.settings.about.AboutFragment;
import com.solsavia.randomnumbergenerator.settings.about.AboutItem;
import java.util.HashMap;

public class ChangelogFragment extends AboutFragment {
    public static final String TAG = "ChangelogFragment";
    /**
     * The same tag names the task fragment in the activity's manager and the update dialog in the
     * child manager.
     */
    private final String taskTag = "update_task_tag";
    private Activity activity;
    private SharedPreferences prefs, configPrefs;
    private MainApplication application;
    private TaskFragment taskFragment;
    /**
     * Server release details, written during doInBackground and read back from the task's data map
     * in onPostExecute.
     */
    private ChangelogItem serverItem;
    /**
     * Stays null until the options menu is inflated, so every use checks it first.
     */
    private MenuItem updateMenuItem;
    /**
     * Passed to the task fragment in onCreate and removed in onDestroy, because its callbacks use
     * this fragment's fields and child manager.
     */
    public TaskFragment.TaskListener mUpdateTaskListener = new TaskFragment.TaskListener() {

        @Override
        public void onPreExecute() {
            if (updateMenuItem != null) {
                updateMenuItem.setActionView(R.layout.extra_menu_item_refresh);
            }
        }

        @Override
        public int doInBackground() {
            // Result codes: 10 means the check failed, 20 means the server has nothing newer, and
            // RESULT_OK means an update exists. onPostExecute maps the first two to snackbars and
            // the last to the dialog.
            int output = 10;
            try {
                AboutItem serverRelease = MainUtils.getVersionOnServer(activity);
                // A null release is reported as 10, the same as a thrown exception.
                if (serverRelease == null) {
                    output = 10;
                } else {
                    // serverItem is filled in before the comparison so that the update dialog has
                    // the server's details. It is kept in the retained task, so a fragment recreated
                    // meanwhile shows them too.
                    serverItem = new ChangelogItem();
                    HashMap<Integer, Object> data = new HashMap<>();
                    data.put(0, serverItem);
                    taskFragment.setData(data);
                    serverItem.setLink(serverRelease.getIntent());
                    serverItem.setVersion((String) serverRelease.getExtras().get("version"));
                    serverItem.setDate(serverRelease.getTitle());
                    serverItem.setSummary(serverRelease.getSubTitle());

                    String serverVersion = (String) serverRelease.getExtras().get("version");
                    // An empty server version counts as nothing newer, not as a failure.
                    if (serverVersion.length() < 1) {
                        output = 20;
                    } else {
                        String localVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                        if (serverVersion.equals(localVersion)) {
                            output = 20;
                        } else {
                            // Compare the dotted version parts one by one: major, minor, then patch
                            for (int i = 0; i < 3; i++) {
                                // For major and minor, the text before the first dot is compared;
                                // when equal, both strings are cut past that dot, and the third
                                // pass compares what remains as a whole number. Example: server
                                // 2.1.0 against local 2.0.5 gives 2 = 2, which leaves 1.0 and 0.5,
                                // then 1 > 0, so the result is RESULT_OK. A version with fewer
                                // than two dots or a non-numeric part throws here.
                                if (i < 2) {
                                    if (Integer.parseInt(serverVersion.substring(0, serverVersion.indexOf("."))) > Integer.parseInt(localVersion.substring(0, localVersion.indexOf(".")))) {
                                        output = TaskFragment.RESULT_OK;
                                        break;
                                    } else if (Integer.parseInt(serverVersion.substring(0, serverVersion.indexOf("."))) < Integer.parseInt(localVersion.substring(0, localVersion.indexOf(".")))) {
                                        output = 20;
                                        break;
                                    } else {
                                        serverVersion = serverVersion.substring(serverVersion.indexOf(".") + 1);
                                        localVersion = localVersion.substring(localVersion.indexOf(".") + 1);
                                    }
                                } else {
                                    if (Integer.parseInt(serverVersion) > Integer.parseInt(localVersion)) {
                                        output = TaskFragment.RESULT_OK;
                                    } else if (Integer.parseInt(serverVersion) < Integer.parseInt(localVersion)) {
                                        output = 20;
                                    } else {
                                        output = 10;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Errors from the fetch, the package lookup and the number parsing all end here;
                // they are logged and reported as 10.
                MainLog.logException(activity, TAG, ex);
                output = 10;
            }
            return output;
        }

        @Override
        public void onProgressUpdate(String message) {
        }

        @Override
        public void onPostExecute() {
            if (taskFragment.isSuccessful()) {
                // The item comes from the task's data map, so a recreated fragment whose own field
                // was never set still gets it.
                serverItem = (ChangelogItem) taskFragment.getData().get(0);
                UpdateDialog dialog = UpdateDialog.newInstance(serverItem);
                dialog.show(getChildFragmentManager(), taskTag);
                taskFragment.resetTask();
            } else {
                // The cast needs the host activity to be a PreferenceActivity, which supplies the
                // snackbar's coordinator view.
                if (taskFragment.getResult() == 20) {
                    Snackbar.make(((PreferenceActivity) activity).getCoordinator(), R.string.about_snackbar_text_no_new_updates_avaliable, Snackbar.LENGTH_SHORT).show();
                } else if (taskFragment.getResult() == 10) {
                    Snackbar.make(((PreferenceActivity) activity).getCoordinator(), R.string.main_utils_unable_to_connect, Snackbar.LENGTH_SHORT).show();
                }
            }

            // The spinner is cleared whatever the outcome.
            if (updateMenuItem != null) {
                updateMenuItem.setActionView(null);
            }
        }

        @Override
        public void onCancelled() {
        }
    };

    public static AboutFragment newInstance() {
        return new ChangelogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = getActivity();

        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);

        application = (MainApplication) activity.getApplication();

        FragmentManager fm = activity.getFragmentManager();

        // On a fresh start, any task fragment left under the same tag is replaced by a new one.
        // After recreation, the existing one is looked up by tag and reused.
        if (savedInstanceState == null) {
            FragmentTransaction tx = fm.beginTransaction();

            Fragment currentFragment = fm.findFragmentByTag(taskTag);
            if (currentFragment != null) {
                tx.remove(currentFragment);
            }

            taskFragment = TaskFragment.newInstance();
            tx.add(taskFragment, taskTag);

            // The commit runs later, but the new instance is already in the field, so the listener
            // can be attached to it just below.
            tx.commit();
        } else {
            taskFragment = (TaskFragment) fm.findFragmentByTag(taskTag);
        }

        taskFragment.setTaskListener(mUpdateTaskListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.about_changelog_fragment, menu);

        updateMenuItem = menu.findItem(R.id.about_menu_item_check_for_update);
        // Puts the spinner back when the menu is rebuilt while a check is still in progress.
        if (taskFragment.isRunning()) {
            updateMenuItem.setActionView(R.layout.extra_menu_item_refresh);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about_menu_item_check_for_update:
                taskFragment.doTask();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Removes the listener so the task no longer calls into this destroyed fragment.
        taskFragment.setTaskListener(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the task has finished but its post-execute step has not yet run, it runs now so the
        // result reaches this fragment. If the task is still running, the spinner is shown again.
        if (!taskFragment.isRunning()) {
            if (!taskFragment.hasCalledPostExecute()) {
                taskFragment.onPostExecute();
            }
        } else {
            if (updateMenuItem != null) {
                updateMenuItem.setActionView(R.layout.extra_menu_item_refresh);
            }
        }
    }

    @Override
    public void prepViewHolder(ItemAdapter.ItemViewHolder holder) {
        // Keeps the title's current typeface and only makes it bold.
        holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
    }

    @Override
    public void onAboutItemClicked(AboutItem item, int index) {
        // Only items whose intent contains "depository" open in the browser;
        // getImageResourceForAboutItem uses the same test to pick the download icon.
        if (item.getIntent().contains("depository")) {
            MainUtils.openUrlInBrowser(activity, prefs, item.getIntent());
        }
    }

    @Override
    public int getAboutFragmentResource() {
        return R.raw.about_changelog;
    }

    @Override
    public int getImageResourceForAboutHeader(AboutItem item) {
        // Headers always get -1, the same value returned for items without the download link.
        return -1;
    }

    @Override
    public void onAboutHeaderActionClicked(AboutItem item) {
        // DO NOTHING
    }

    @Override
    public int getImageResourceForAboutItem(AboutItem item) {
        if (item.getIntent().contains("depository")) {
            return R.drawable.about_changelog_item_download;
        }

        return -1;
    }
}
