/*
 * Holds one release entry and can be passed through a Parcel; the entry has a date, version,
 * version code, summary, link and feature lines. getAllAppUpdates downloads an XML changelog from
 * the server path and parses it with ChangelogParser into a new list. It returns null on any error
 * or when no release is found. isCurrentVersion compares this entry's dotted version with the
 * installed versionName, part by part.
 */
package com.solsavia.aboutlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AppUpdate implements Parcelable {

    private static final String TAG = AppUpdate.class.getSimpleName();

    private String mDate = "";
    private String mVersion = "";
    private String mVersionCode = "";
    private String mSummary = "";
    private String mLink = "";
    /**
     * Set by the no-arg constructor and by readFromParcel; ChangelogParser appends lines to it
     * through getFeatures.
     */
    private ArrayList<String> mFeatures;

    public AppUpdate() {
        mDate = "";
        mVersion = "";
        mVersionCode = "";
        mSummary = "";
        mLink = "";
        mFeatures = new ArrayList<String>();
    }

    public AppUpdate(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Does blocking network I/O, so it has to run off the main thread. It never returns an empty
     * list: setup failure, download or parse failure, and an empty result all give null.
     */
    public static ArrayList<AppUpdate> getAllAppUpdates(Context ctx) {
        String fileUrl = AboutFragmentActivity.SERVER_DATA_PATH + "/data/current_version.xml";
        ArrayList<AppUpdate> updates = new ArrayList<AppUpdate>();

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        XMLReader xr;
        URL sourceUrl;
        ChangelogParser parser;
        try {
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            // The entity features are set on a best-effort basis: a reader that rejects them
            // throws, the exception is ignored, and parsing goes ahead.
            try {
                // Do not resolve external entities from the downloaded document
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            sourceUrl = new URL(fileUrl);
            parser = new ChangelogParser(ctx, updates);
        } catch (Exception e) {
            if (AboutFragmentActivity.DEBUG_LOGGING) {
                Log.d(TAG, "", e);
            }
            return null;
        }
        try {
            xr.setContentHandler(parser);
            InputStream stream = sourceUrl.openStream();
            try {
                // ChangelogParser clears and fills updates during this call; an error partway
                // through returns null, and any entries already parsed are dropped.
                xr.parse(new InputSource(stream));
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            if (AboutFragmentActivity.DEBUG_LOGGING) {
                Log.d(TAG, "", e);
            }
            return null;
        }
        // An empty result is reported as null, so callers only need to check for null.
        if (updates.size() < 1) {
            updates = null;
        }
        return updates;
    }

    public void addFeature(String feature) {
        mFeatures.add(feature);
    }

    public int describeContents() {
        return 0;
    }

    public String getDate() {
        return mDate;
    }

    public ArrayList<String> getFeatures() {
        return mFeatures;
    }

    public String getLink() {
        return mLink;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    /**
     * Returns true when this entry's version equals the installed versionName or is newer,
     * comparing three dot-separated parts as numbers. For entry 1.10.0 against installed 1.9.3,
     * the first parts tie at 1, the strings become 10.0 and 9.3, and 10 > 9 returns true. For
     * 1.2.0 against 1.2.5, the first two parts tie and 0 < 5 returns false. If a part cannot be
     * parsed when it is reached, the exception is logged and the result is false.
     */
    public boolean isCurrentVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String currentVersion = pInfo.versionName;
            // Identical strings skip the numeric comparison and count as current.
            if (!getVersion().equals(currentVersion)) {
                String newVersion = getVersion();
                for (int i = 0; i < 3; i++) {
                    if (i < 2) {
                        if (Integer.parseInt(newVersion.substring(0, newVersion.indexOf("."))) < Integer.parseInt(currentVersion.substring(0,
                                currentVersion.indexOf(".")))) {
                            return false;
                        } else if (Integer.parseInt(newVersion.substring(0, newVersion.indexOf("."))) > Integer.parseInt(currentVersion.substring(0,
                                currentVersion.indexOf(".")))) {
                            return true;
                        }
                        // Drops the part just compared so the next pass reads the following
                        // number.
                        newVersion = newVersion.substring(newVersion.indexOf(".") + 1);
                        currentVersion = currentVersion.substring(currentVersion.indexOf(".") + 1);
                    } else {
                        // For the last part, only an older number returns false; equal or newer
                        // falls through to true.
                        if (Integer.parseInt(newVersion) < Integer.parseInt(currentVersion)) {
                            return false;
                        }
                    }
                }
            }
            // No part was older, so the release is the installed version or a newer one.
            return true;
        } catch (Exception e) {
            if (AboutFragmentActivity.DEBUG_LOGGING) {
                Log.e(TAG, "", e);
            }
        }
        return false;
    }

    /**
     * The order must match writeToParcel: five strings, then the feature list.
     */
    public void readFromParcel(Parcel in) {
        mDate = in.readString();
        mVersion = in.readString();
        mVersionCode = in.readString();
        mSummary = in.readString();
        mLink = in.readString();
        mFeatures = in.createStringArrayList();
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public void setLink(String mLink) {
        this.mLink = mLink;
    }

    public void setSummary(String mSummary) {
        this.mSummary = mSummary;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public void setVersionCode(String versionCode) {
        this.mVersionCode = versionCode;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDate);
        dest.writeString(mVersion);
        dest.writeString(mVersionCode);
        dest.writeString(mSummary);
        dest.writeString(mLink);
        dest.writeStringList(mFeatures);
    }

    public static final Parcelable.Creator<AppUpdate> CREATOR = new Parcelable.Creator<AppUpdate>() {
        public AppUpdate createFromParcel(Parcel in) {
            return new AppUpdate(in);
        }

        public AppUpdate[] newArray(int size) {
            return new AppUpdate[size];
        }
    };
}
