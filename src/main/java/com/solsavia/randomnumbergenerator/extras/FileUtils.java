package com.solsavia.randomnumbergenerator.extras;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the settings export/import and the custom coin faces. None of them throws:
 * failures are reported by the return value.
 */
public class FileUtils {

    public static final String TAG = FileUtils.class.getSimpleName();

    /**
     * @return the lower-case extension with its dot, e.g. ".png" for "Face.PNG", or "" when none
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot).toLowerCase();
    }

    /**
     * Creates the parent folders of the file, so that it can be written.
     */
    public static boolean prepFile(File file) {
        File parent = file.getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    /**
     * Copies src over dst, creating the folders of dst first.
     */
    public static boolean copyFile(File src, File dst) {
        if (!prepFile(dst)) return false;
        try {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the whole file as UTF-8 text, or null when it can't be read
     */
    public static String readFileToString(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }
}
