/*
 * Shows the settings screen as a vertical list of headers, each row holding its own grid of
 * tappable items, and handles the menu actions that export, import or reset the "prefs"
 * preferences file. The header list is built in onCreate and attached once the view exists, so
 * onCreate, onCreateView and onViewCreated must run in that order. A tapped item opens mail, the
 * intro or PreferenceActivity, keyed by the item id. Import goes through a content picker whose
 * result comes back in onActivityResult. Both import and a reset that changes night mode end by
 * closing the task and relaunching the app.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsavia.randomnumbergenerator.R;
import com.solsavia.randomnumbergenerator.extras.FileUtils;
import com.solsavia.randomnumbergenerator.extras.IconDividerDecoration;
import com.solsavia.randomnumbergenerator.main.MainApplication;
import com.solsavia.randomnumbergenerator.main.MainLog;
import com.solsavia.randomnumbergenerator.main.MainUtils;
import com.solsavia.randomnumbergenerator.main.start.IntroActivity;
import com.solsavia.randomnumbergenerator.main.start.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment{

    /**
     * Tag passed to MainLog.logException when an import fails.
     */
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Must stay a final int with a constant initializer, because onActivityResult uses it as a
     * switch case label, and the import result is matched by this value 10.
     */
    private final int importRequestCode = 10;

    /**
     * The "prefs" file that export, import and the reset dialog all act on.
     */
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    private MainApplication app;
    /**
     * Cached in onCreate. Every snackbar casts it to SettingsActivity to get the coordinator
     * layout, so this fragment only works inside that activity.
     */
    private Activity activity;

    /**
     * Created in onCreate rather than with the view, so they outlive view recreation and the
     * header list is read only once per fragment instance.
     */
    private LinearLayoutManager layoutManager;
    private HeaderAdapter headerAdapter;
    private RecyclerView recycler;

    public static SettingsFragment newInstance(){
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        activity = getActivity();
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        app = (MainApplication) activity.getApplication();
        layoutManager = new LinearLayoutManager(activity);
        headerAdapter = new HeaderAdapter(Settings.getHeaders(activity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.settings_fragmet, container, false);
        recycler = (RecyclerView) view.findViewById(R.id.settings_fragment_recycler);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // The recycler field was set in onCreateView, which always runs before this callback.
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(headerAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled menu item returns true to consume the event; anything else goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.settings_menu_item_export:
                // Runs on the live prefs before the file is copied, so the exported file includes
                // whatever this call writes; the export path passes false, while the reset dialog
                // passes true.
                Settings.restoreDefaultPrefs(activity, prefs, "prefs", false);
                // The exported file name is taken from the app label: a label such as "My App"
                // becomes "my_app", giving "my_app_settings.xml".
                String name = getString(R.string.main_label_name).replace(" ", "_").toLowerCase();
                File srcFile = Settings.getPrefsFile(activity);
                // The copy goes under filesDir/export so that FileProvider can serve it as a
                // content URI instead of exposing the private prefs file.
                File dstFile = new File(activity.getFilesDir() + File.separator + "export" +
                        File.separator + name + "_settings.xml");
                // Short-circuits, so the copy runs only if prepFile succeeded; a failure in either
                // step falls to the export error snackbar below.
                if (FileUtils.prepFile(dstFile) && FileUtils.copyFile(srcFile, dstFile)) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The authority string must match a FileProvider declared for the app,
                    // otherwise getUriForFile throws IllegalArgumentException.
                    Uri attachmentUri = FileProvider.getUriForFile(activity,
                            "com.solsavia.randomnumbergenerator.main.fileprovider", dstFile);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                    // These flags let the chosen receiving app open the content URI passed in
                    // EXTRA_STREAM.
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // On API 19 and below, read access is also granted explicitly to the package
                    // of every activity that can handle the send intent.
                    if (Build.VERSION.SDK_INT <= 19) {
                        List<ResolveInfo> resInfoList = activity.getPackageManager()
                                .queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, attachmentUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    // Checks for a handler first, because startActivity with no matching activity
                    // would throw ActivityNotFoundException.
                    if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
                        startActivity(emailIntent);
                    } else {
                        Snackbar.make(((SettingsActivity) activity).getCoordinatorLayout(),
                                R.string.settings_snackbar_message_export_error, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached when preparing the destination or copying the prefs file failed.
                    Snackbar.make(((SettingsActivity) activity).getCoordinatorLayout(),
                            R.string.settings_snackbar_message_export_error, Snackbar.LENGTH_SHORT).show();
                }
                return true;
            case R.id.settings_menu_item_import:
                // The picker accepts any MIME type; the file is filtered afterwards by its path
                // and by its contents in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                // Started from the fragment, so the result returns to this fragment's
                // onActivityResult with request code 10.
                startActivityForResult(intent, importRequestCode);

                return true;
            case R.id.settings_menu_item_default:
                MainUtils.promptDialog(activity, getString(R.string.settings_dialog_message_restore_settings),
                        getString(R.string.settings_dialog_title_restore_settings))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Read before the reset so that the comparison below sees the
                                // value that was in effect before defaults were restored.
                                int oldNightMode = Settings.getNightMode(prefs);
                                Settings.restoreDefaultPrefs(activity, prefs, "prefs", true);
                                // If night mode is unchanged, the current theme still applies, so
                                // a snackbar is enough and no restart is needed.
                                if (oldNightMode == Settings.getNightMode(prefs)) {
                                    Snackbar.make(((SettingsActivity) activity).getCoordinatorLayout(),
                                            R.string.settings_snackbar_message_default_settings_restored, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    // Night mode changed, so the app is restarted to apply the theme
                                    activity.finishAffinity();
                                    // Relaunches StartActivity with the "restart_settings" extra
                                    // set to the defaults value; the import path uses the same key
                                    // with a different value.
                                    Intent intent = new Intent(activity, StartActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("restart_settings", SettingsActivity.RESTART_VALUE_DEFAULTS);
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog and leaves prefs untouched.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing to do
                            }
                        }).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the import request code is handled here; results for other request codes are
        // ignored.
        switch (requestCode) {
            case importRequestCode:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A RESULT_OK with no intent does nothing and shows no message.
                        if(intent != null) {
                            Uri uri = intent.getData();
                            // Accepts any path that contains ".xml" somewhere, for example
                            // "/docs/settings.xml"; anything else shows the wrong-file snackbar.
                            if(uri.getPath().contains(".xml")) {
                                File dstSettingsFile = Settings.getPrefsFile(activity);
                                // The picked content is first staged in filesDir/import so it can
                                // be checked before the live prefs file is overwritten.
                                File dstFile = new File(activity.getFilesDir() + File.separator +
                                        "import" + File.separator + "settings_prefs.xml");
                                try {
                                    // If the staging file can't be prepared, a bare Exception is
                                    // thrown so the shared catch below logs it and shows the
                                    // import error.
                                    if(FileUtils.prepFile(dstFile)) {
                                        InputStream inputStream = activity.getContentResolver()
                                                .openInputStream(uri);
                                        OutputStream outputStream = new FileOutputStream(dstFile);
                                        // The finally block closes both streams even when a read
                                        // or write throws; the exception then reaches the outer
                                        // catch.
                                        try {
                                            byte [] buffer = new byte[1024];
                                            int length;
                                            // Copies in 1 KB chunks until read returns -1; for
                                            // example, a 2500-byte file is read as 1024, 1024 and
                                            // 452 bytes.
                                            while ((length = inputStream.read(buffer)) > 0) {
                                                outputStream.write(buffer, 0, length);
                                            }
                                        } finally {
                                            inputStream.close();
                                            outputStream.close();
                                        }

                                        // A null result fails the check below and is treated as
                                        // the wrong file, not as an import error.
                                        String data = FileUtils.readFileToString(dstFile);

                                        // Only accept files that contain a known preference key
                                        if (data != null && data.contains("pref_scary_terry")) {
                                            // The live prefs file is replaced only after the
                                            // staged copy has passed the key check.
                                            if(FileUtils.prepFile(dstSettingsFile)
                                                    && FileUtils.copyFile(dstFile, dstSettingsFile)){
                                                // Closes this activity and the ones below it in the
                                                // task, then restarts the app from its own open
                                                // intent so the replaced prefs file is loaded again
                                                // from disk.
                                                activity.finishAffinity();
                                                Intent restartIntent = MainUtils.getOpenSelfIntent(activity);
                                                restartIntent.putExtra("restart_settings", SettingsActivity.RESTART_VALUE_IMPORT);
                                                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(restartIntent);
                                            } else {
                                                // A failed copy is turned into an exception so that
                                                // it shares the catch block's logging and the import
                                                // error message.
                                                throw(new Exception());
                                            }
                                        } else {
                                            Snackbar.make(((SettingsActivity) activity)
                                                            .getCoordinatorLayout(),
                                                    R.string.settings_snackbar_message_wrong_file_error,
                                                    Snackbar.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        throw(new Exception());
                                    }
                                } catch (Exception e) {
                                    MainLog.logException(activity, TAG, e);
                                    Snackbar.make(((SettingsActivity) activity).getCoordinatorLayout(),
                                            R.string.settings_snackbar_message_import_error,
                                            Snackbar.LENGTH_SHORT).show();
                                }
                            } else {
                                Snackbar.make(((SettingsActivity) activity).getCoordinatorLayout(),
                                        R.string.settings_snackbar_message_wrong_file_error,
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    // The user backed out of the picker, so nothing is shown.
                    case Activity.RESULT_CANCELED:

                        break;
                    // Any other result code is reported as an import error.
                    default:
                        Snackbar.make(((SettingsActivity) activity).getCoordinatorLayout(),
                                R.string.settings_snackbar_message_import_error,
                                Snackbar.LENGTH_SHORT).show();
                        break;
                }
                break;
        }

    }

    /**
     * Binds one row per SettingsHeader. Being an inner class, it and its holders reach the
     * fragment's activity, prefs and resources directly.
     */
    public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<SettingsHeader> headers;

        /**
         * Keeps the list passed in as-is, without copying it.
         */
        public HeaderAdapter(ArrayList<SettingsHeader> items) {
            headers = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.settings_header, parent, false);
            return new SettingsHeaderViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, final int position) {
            final SettingsHeaderViewHolder holder = (SettingsHeaderViewHolder) itemHolder;
            final SettingsHeader header = getItem(position);

            holder.bind(header);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row returns the same view type, so all rows share one holder type.
            return -1;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply their positions.
            return position;
        }

        public SettingsHeader getItem(int position) {
            return headers.get(position);
        }

        @Override
        public int getItemCount() {
            return headers.size();
        }

        public ArrayList<SettingsHeader> getItems() {
            // Returns the adapter's live list, not a copy.
            return headers;
        }

        /**
         * Holds one header row: its title and a nested RecyclerView that shows the header's items
         * as a grid.
         */
        public class SettingsHeaderViewHolder extends RecyclerView.ViewHolder {
            public View self;

            public TextView title;
            public SettingsHeader header;
            public RecyclerView recycler;
            public SettingsItemAdapter adapter;
            public GridLayoutManager layoutManager;

            public SettingsHeaderViewHolder(View itemView) {
                super(itemView);
                self = itemView;
                title = (TextView) self.findViewById(R.id.settings_header_text_title);
                recycler = (RecyclerView) self.findViewById(R.id.settings_header_recycler);
                // Created once per holder, with the column count taken from an integer resource,
                // and reused every time the row is rebound.
                layoutManager = new GridLayoutManager(activity,
                        getResources().getInteger(R.integer.settings_header_column_count));
            }

            public void bind(SettingsHeader header) {
                this.header = header;

                title.setText(this.header.getTitle());

                // A fresh item adapter is built on every bind, so a recycled row shows the new
                // header's items rather than the old ones.
                adapter = new SettingsItemAdapter(this.header.getItems());
                recycler.setLayoutManager(layoutManager);
                // A rebound row keeps the divider it was given the first time.
                if (recycler.getItemDecorationCount() == 0)
                    recycler.addItemDecoration(new IconDividerDecoration(activity,
                            R.drawable.settings_item_divider));
                recycler.setAdapter(adapter);
            }
        }

        /**
         * Binds the items of a single header into its grid, one cell per SettingsItem.
         */
        public class SettingsItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            public ArrayList<SettingsItem> items;

            public SettingsItemAdapter(ArrayList<SettingsItem> items) {
                this.items = items;
            }

            public ArrayList<SettingsItem> getItems() {
                return items;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                View itemView = inflater.inflate(R.layout.settings_item, parent, false);
                return new SettingsItemViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, final int position) {
                final SettingsItemViewHolder holder = (SettingsItemViewHolder) itemHolder;
                final SettingsItem item = getItem(position);

                holder.bind(item);
            }

            public class SettingsItemViewHolder extends RecyclerView.ViewHolder
                    implements View.OnClickListener{
                public View self;

                public ImageView icon;
                public TextView title;
                public SettingsItem item;

                public SettingsItemViewHolder(View itemView) {
                    super(itemView);
                    self = itemView;

                    icon = (ImageView) self.findViewById(R.id.icon);
                    title = (TextView) self.findViewById(R.id.settings_item_text);

                    // The whole cell is clickable, not just its icon or text.
                    self.setOnClickListener(this);
                }

                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be -1 while a layout update is pending; onItemClicked
                    // switches on the bound item's id, not on this position.
                    onItemClicked(this, getAdapterPosition());
                }

                public void bind(SettingsItem item) {
                    this.item = item;

                    // The icon field holds a drawable resource id.
                    icon.setImageResource(this.item.getIcon());

                    title.setText(this.item.getTitle());
                }
            }

            /**
             * Chooses the action from the tapped item's id; two ids have special handling and
             * every other id opens a preference screen.
             */
            public void onItemClicked(SettingsItemViewHolder itemHolder, int position) {
                    switch (itemHolder.item.getId()) {
                        case Settings.ITEM_EMAIL:
                            // Contact: open the e-mail client with device info
                            MainUtils.openEmailClient(activity, "feedback@support.example",
                                    MainUtils.getDeviceInfoForSupportEmail(activity),
                                    getString(R.string.main_label_name),
                                    ((SettingsActivity) activity).getCoordinatorLayout(),
                                    prefs);
                            break;
                        case Settings.ITEM_INTRO:
                            // Help: show the intro again
                            Intent helpIntent = new Intent(activity, IntroActivity.class);
                            startActivity(helpIntent);
                            break;
                        default:
                            // Every other id opens PreferenceActivity with the id under the
                            // "prference_index" extra. It is started from the activity, so the
                            // result for request code 2 goes to the activity's onActivityResult,
                            // not to this fragment's.
                            Intent defaultIntent = new Intent(activity, PreferenceActivity.class);
                            defaultIntent.putExtra("prference_index", itemHolder.item.getId());
                            activity.startActivityForResult(defaultIntent, 2);
                            break;
                    }
            }

            public SettingsItem getItem(int position) {
                return items.get(position);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public int getItemViewType(int position) {
                // One view type for all cells, as in the header adapter.
                return -1;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        }
    }
}
