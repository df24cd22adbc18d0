/*
 * Builds the info page of the About screen. onCreateView inflates the layout, tints the banner
 * underline with the host activity's theme color and sets the web and email icons from values held
 * on AboutFragmentActivity. It then attaches a click listener to each row. Link rows open a fixed
 * web address with an ACTION_VIEW intent. The three contact rows build a send intent with a fixed
 * recipient and a subject made from the app name plus a localized label. Only the support row also
 * fills the body, by calling getDeviceInfoForSupportEmail at click time.
 */
package com.solsavia.aboutlib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Final and without fields beyond static constants, so each instance holds no state of its own;
 * the framework can recreate it through the implicit public no-argument constructor.
 */
public final class AboutAppInfoFragment extends SherlockFragment {

    @SuppressWarnings("unused")
    public static AboutAppInfoFragment newInstance() {
        return new AboutAppInfoFragment();
    }

    private static final String     TAG             = AboutAppInfoFragment.class.getSimpleName();

    private static final int        WEB_ICON        = 0;

    /**
     * Returns a plain-text device report for the support email body. It reads resources and the
     * package manager through the host activity, so it must only be called while the fragment is
     * attached, as it is from the support click handler.
     */
    public String getDeviceInfoForSupportEmail() {
        final StringBuilder build = new StringBuilder();
        // Seven line breaks come first, leaving empty lines at the top of the message body above
        // the separator and the report.
        build.append("\n");
        build.append("\n");
        build.append("\n");
        build.append("\n");
        build.append("\n");
        build.append("\n");
        build.append("\n");
        build.append("======================");
        build.append("\n");
        // The isTablet flag comes from a boolean resource, so its value follows whichever resource
        // qualifier the system picks for the current configuration.
        build.append("IsTablet: " + getResources().getBoolean(R.bool.isTablet) + "\n");
        try {
            // Looks up this app's own package to read its versionName; flags of 0 ask for no extra
            // package data.
            build.append("Version: " + getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName + "\n");
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the Version line is left out entirely rather than written
            // empty, and the error is logged only when debug logging is on.
            if (AboutFragmentActivity.DEBUG_LOGGING)
                Log.e(TAG, "", e);
        }
        // os.version is the kernel version string reported by the Java runtime, not the Android
        // release name.
        build.append("OS Version: " + System.getProperty("os.version") + "\n");
        build.append("Device: " + Build.DEVICE + "\n");
        build.append("Model: " + Build.MODEL + "\n");
        build.append("Brand: " + Build.BRAND + "\n");
        build.append("Display: " + Build.DISPLAY + "\n");
        build.append("Hardware: " + Build.HARDWARE + "\n");
        build.append("Manufacturer: " + Build.MANUFACTURER + "\n");
        build.append("ID: " + Build.ID + "\n");
        build.append("Serial: " + Build.SERIAL + "\n");
        build.append("User: " + Build.USER + "\n");
        build.append("Host: " + Build.HOST + "\n");
        build.append("Product: " + Build.PRODUCT + "\n");
        // The line labelled Version Release carries Build.VERSION.SDK_INT, the integer API level.
        // Being last, it gets no trailing line break.
        build.append("Version Release: " + Build.VERSION.SDK_INT);

        return build.toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself; passing the container still lets the root's layout parameters be resolved.
        View view = inflater.inflate(R.layout.about_fragment_app_info, container, false);

        // The underline color and all four row icons take their values from AboutFragmentActivity,
        // so this page follows whatever theme color and icon resources that class defines.
        view.findViewById(R.id.about_banner_underline_color).setBackgroundColor(
                AboutFragmentActivity.APP_THEME_COLOR);

        ((ImageView) view.findViewById(R.id.skytrait_web_image_link))
                .setImageResource(AboutFragmentActivity.WEB_ICON);
        ((ImageView) view.findViewById(R.id.contact_feedback_email_image_action))
                .setImageResource(AboutFragmentActivity.EMAIL_ICON);
        ((ImageView) view.findViewById(R.id.contact_support_email_image_action))
                .setImageResource(AboutFragmentActivity.EMAIL_ICON);
        ((ImageView) view.findViewById(R.id.contact_billing_email_image_action))
                .setImageResource(AboutFragmentActivity.EMAIL_ICON);

        ((RelativeLayout) view.findViewById(R.id.skytrait_web_layout))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each link row hands a fixed address to ACTION_VIEW, and the system picks
                        // the handling app or asks the user to choose.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.examplestudio.example")));
                    }
                });

        ((RelativeLayout) view.findViewById(R.id.facebook_layout))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/examplestudio")));
                    }
                });

        ((RelativeLayout) view.findViewById(R.id.twitter_layout))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/examplestudio")));
                    }
                });


        ((RelativeLayout) view.findViewById(R.id.google_play_layout))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/search?q=examplestudio&hl=en")));
                    }
                });


        ((RelativeLayout) view.findViewById(R.id.google_plus_layout))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://plus.google.com/000000000000000000000/posts"));
                        startActivity(intent);
                    }
                });

        ((RelativeLayout) view.findViewById(R.id.youtube_layout))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.youtube.com/channel/UC0000000000000000000000")));
                    }
                });

        ((RelativeLayout) view.findViewById(R.id.contact_feedback_layout))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // ACTION_SEND with the message/rfc822 type narrows the chooser to apps
                        // that accept email messages. EXTRA_EMAIL must be a String array even for
                        // a single recipient.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                            "feedback@examplestudio.example"
                        });
                        // The subject is the app name, a space and a localized label: with
                        // APP_NAME "Notes" and an about_feedback string of "Feedback" it reads
                        // "Notes Feedback".
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, AboutFragmentActivity.APP_NAME
                                + " " + getString(R.string.about_feedback));

                        try {
                            // createChooser shows the picker on every click. If no activity can
                            // take the intent, the ActivityNotFoundException is caught and the
                            // about_prompt_no_email_clients string is shown as a short toast
                            // instead of crashing.
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(),
                                    R.string.about_prompt_no_email_clients, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });

        ((RelativeLayout) view.findViewById(R.id.contact_support_layout))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                            "support@examplestudio.example"
                        });
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, AboutFragmentActivity.APP_NAME
                                + " " + getString(R.string.about_support));
                        // Only the support email gets a body. The report is rebuilt on each click,
                        // so it reflects the configuration at that moment.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getDeviceInfoForSupportEmail());

                        try {
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(),
                                    R.string.about_prompt_no_email_clients, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });

        ((RelativeLayout) view.findViewById(R.id.contact_billing_layout))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Built like the feedback email but with the billing recipient and the
                        // about_billing label; no body is added.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                            "billing@examplestudio.example"
                        });
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, AboutFragmentActivity.APP_NAME
                                + " " + getString(R.string.about_billing));

                        try {
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(),
                                    R.string.about_prompt_no_email_clients, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });

        // All listeners live on the inflated views and no view references are kept in fields, so
        // nothing has to be cleared when the view is destroyed.
        return view;
    }


}
