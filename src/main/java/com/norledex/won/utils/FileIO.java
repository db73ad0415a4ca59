/*
 * Reads, writes and appends files by a path relative to the primary external storage root, and
 * reports whether that storage is mounted. fr, frb, fw and fa each split the relative path at its
 * last slash into a directory appended to the root and a file name; fw and fa create a missing
 * directory first. These read and write methods catch their exceptions, so a failure shows up as
 * an empty string or false instead of a throw.
 */
package com.norledex.won.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;

public class FileIO {
    private static String root_path = "";

    static {
        // Computed once at class load; it is null if storage was not mounted at that moment.
        root_path = getSdCardPath();
    }

    // 判断sd卡是否挂载
    public static boolean isSdCardExist() {
        boolean flag = false;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            flag = true;
        }
        return flag;
    }

    // 获得给予context调用的SD卡路径
    public static String getSdCardPath(Context context) {
        // A one-element list of accepted states: any storage state other than MEDIA_MOUNTED
        // returns null.
        String[] p = {Environment.MEDIA_MOUNTED};
        for (String s : p) {
            if (!Environment.getExternalStorageState().equals(s)) {
                return null;
            }
        }
        // getExternalFilesDir(null) is this app's own directory on external storage, not the
        // storage root.
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    // 获得sd卡路径
    public static String getSdCardPath() {
        String[] p = {Environment.MEDIA_MOUNTED};
        for (String s : p) {
            if (!Environment.getExternalStorageState().equals(s)) {
                return null;
            }
        }
        // Unlike the Context overload, this returns the shared storage root that the relative-path
        // methods below build on.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // 获得默认文件路径
    public static String getDefaultFilePath() {
        // Null unless smartseller.txt exists at the storage root.
        String filepath = null;
        File file = new File(Environment.getExternalStorageDirectory(),
                "smartseller.txt");
        if (file.exists()) {
            filepath = file.getAbsolutePath();
        }
        return filepath;
    }

    // 按SD卡相对路径读文件
    public static String fr(String relativePath) {
        String result = "";
        try {
            String path = FileIO.getSdCardPath();
            // Example: "/SoonWon/www/version" splits at index 12 into directory <root>/SoonWon/www
            // and name "version"; a path with no slash, or only a leading one, is resolved against
            // the root itself.
            int index = relativePath.lastIndexOf("/");
            if (index > 0) {
                path += relativePath.substring(0, index);
                relativePath = relativePath.substring(index + 1);
            }


            File file = new File(path, relativePath);
            byte[] filecontent = null;

            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                int size = in.available();
                filecontent = new byte[size];
                in.read(filecontent);
                in.close();
            }
            if (filecontent != null) {
                // The bytes are decoded with the platform's default charset.
                result = new String(filecontent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 按SD卡相对路径读文件 BufferedReader
    public static String frb(String relativePath) {
        try {
            String path = FileIO.getSdCardPath();
            int index = relativePath.lastIndexOf("/");
            if (index > 0) {
                path += relativePath.substring(0, index);
                relativePath = relativePath.substring(index + 1);
            }
            File file = new File(path, relativePath);
            StringBuffer res = new StringBuffer("");
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String tempString = null;
                int lines = 0;
                while ((tempString = reader.readLine()) != null) {
                    System.out.println("readline:" + tempString);
                    // lines keep their breaks between them
                    if (lines++ > 0)
                        res.append("\n");
                    res.append(tempString);
                }
                reader.close();
            }
            return res.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 按SD卡相对路径写文件
    public static boolean fw(String relativePath, String content) {
        try {
            // The text is encoded as UTF-8; an encoding failure returns false.
            return fw(relativePath, content.getBytes("utf-8"));
        } catch (Exception e) {
            return false;
        }
    }

    // 按SD卡相对路径写文件
    public static boolean fw(String relativePath, byte[] content) {
        try {
            String path = FileIO.getSdCardPath();
            int index = relativePath.lastIndexOf("/");
            if (index > 0) {
                path += relativePath.substring(0, index);
                relativePath = relativePath.substring(index + 1);
            }
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            Log.i("PATH", path);
            File file = new File(path, relativePath);
            // The file is created or truncated, so any previous content is replaced.
            FileOutputStream out = new FileOutputStream(file);
            out.write(content);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 按SD卡相对路径追加内容
    public static boolean fa(String relativePath, String append_content) {
        try {
            String path = FileIO.getSdCardPath();
            int index = relativePath.lastIndexOf("/");
            if (index > 0) {
                path += relativePath.substring(0, index);
                relativePath = relativePath.substring(index + 1);
            }
            File directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(path, relativePath);
            // Passing true opens the FileWriter in append mode, creating the file if it is
            // missing; the text goes out in the platform default charset rather than fw's explicit
            // UTF-8.
            BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
            out.write(append_content);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
