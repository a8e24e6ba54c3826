/*
 * Stream helpers that read UTF-8 text as lines or as one string, copy bytes through 4096-byte
 * buffers, save a stream to a file and buffer a whole stream in memory. readString builds on
 * readLines, and saveToFile builds on copyStream.
 */
package com.oblalor.android.lib.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public final class StreamUtil {

    public static ArrayList<String> readLines(final InputStream in) throws IOException {
        InputStreamReader is = new InputStreamReader(in, "UTF-8");
        BufferedReader reader = new BufferedReader(is);
        ArrayList<String> list = new ArrayList<String>();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
        } finally {
            // Closing the reader also closes the given stream, so the caller's stream is consumed
            // and closed here.
            reader.close();
            is.close();
        }
        return list;
    }

    public static void copyStream(final InputStream from, final OutputStream to)
            throws IOException {
        BufferedInputStream in = new BufferedInputStream(from);
        BufferedOutputStream out = new BufferedOutputStream(to);
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        // The flush pushes out bytes still held in the BufferedOutputStream. Neither stream is
        // closed; that is left to the caller.
        out.flush();
    }

    public static synchronized void saveToFile(InputStream is, String filePath) {
        try {
            File targetFile = new File(filePath);
            // An existing file is deleted and then recreated by the FileOutputStream; otherwise
            // any missing parent directories are made first.
            if (targetFile.exists()) {
                targetFile.delete();
            } else {
                File parent = targetFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                targetFile.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(targetFile);
            try {
                copyStream(is, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            if (LogUtil.enabled)
                LogUtil.error("StreamUtil", e.getMessage(), e);
        }
    }

    public static ByteArrayInputStream bufferStream(InputStream is)
            throws IOException {
        BufferedInputStream in = new BufferedInputStream(is);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(bo);
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        out.flush();
        // Holds the whole input in memory; the source is read to its end but not closed.
        return new ByteArrayInputStream(bo.toByteArray());
    }

    public static final String readString(InputStream inputStream) {
        if (inputStream != null) {
            StringBuffer stringBuffer = new StringBuffer();
            try {
                ArrayList<String> list = readLines(inputStream);
                for (int i = 0; i < list.size(); i++) {
                    // Lines are joined with no separator, so the two lines "a" and "b" yield "ab".
                    stringBuffer.append(list.get(i));
                }
            } catch (IOException e) {
                // On a read error readLines returns no list, so the result is the empty string.
                e.printStackTrace();
            }
            return stringBuffer.toString();
        } else {
            return "";
        }
    }

}
