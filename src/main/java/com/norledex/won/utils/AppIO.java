/*
 * Keeps a web directory on external storage: reads and writes small text files there, plays audio
 * from its audios folder, unpacks zip archives into it from the app's assets or from a stream, and
 * tracks which asset version and which hot version are installed. File access goes through
 * FileIO's fw and fr, using paths relative to the storage root. After unzipFromAssets finishes, it
 * records the asset version, so needUpdate turns false until the asset changes. unzipFromServer
 * leaves that record alone, and updateHotVersion stores the hot version separately.
 */
package com.norledex.won.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppIO extends FileIO {

    /**
     * Has a leading and a trailing slash, so it is appended directly to getSdCardPath() and file
     * names are appended directly to it.
     */
    private final static String web_dir = "/SoonWon/www/";

    static {
        //代码块中创建 web目录
        File f = new File(getSdCardPath() + web_dir);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    public static void playaudio(String fileName) {
        String s = getSdCardPath() + web_dir + "audios/" + fileName;
        AudioUtil.play(s);
    }

    public static boolean write(String filename, String s) {
        // fw splits at the last slash, so "version" becomes directory <root>/SoonWon/www and file
        // name "version"; a missing directory is created first.
        return fw(web_dir + filename, s);
    }

    public static String read(String filename) {
        return fr(web_dir + filename);
    }

    /**
     * 判断是否需要更新 版本号
     *
     * @param context
     * @return
     */
    public static boolean needUpdate(Context context) {
        // A missing version file reads as an empty string, so on a first run the stored "" differs
        // from the asset version and an update is reported.
        String desver = getDesVersion();
        String srcver = getSrcVersion(context);
        return !desver.equals(srcver);
    }

    /**
     * Joins the lines without their line breaks, so "1.2\n" yields "1.2"; a read error stops
     * reading and returns what was collected so far.
     */
    private static String getStringFromInputStream(InputStream is) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return sb.toString();

    }

    public static void updateVersion(Context context) {
        String srcver = getSrcVersion(context);
        write("version", srcver);
    }

    /**
     * Reads the version asset and trims it; when the asset cannot be opened or read, the exception
     * is swallowed and an empty string is returned.
     */
    public static String getSrcVersion(Context context) {
        InputStream in = null;
        String version = "";
        try {
            in = context.getAssets().open("version");
            version = getStringFromInputStream(in).trim();
        } catch (Exception e) {
        } finally {

            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return version;
    }

    public static String getDesVersion() {

        String version = "";
        try {
            version = read("version").trim();
        } catch (Exception ec) {
        }
        return version;
    }

    // Hot Version
    public static String getHotVersion() {

        String version = "";
        try {
            version = read("hotver").trim();
        } catch (Exception ec) {
        }
        return version;
    }

    public static boolean updateHotVersion(String data) {
        return write("hotver", data);
    }

    public static boolean isWebLock() {
        File f = new File(FileIO.getSdCardPath() + web_dir + "/web.lock");

        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean unWebLock() {
        File f = new File(FileIO.getSdCardPath() + web_dir + "/web.lock");
        // Returns false when there was no lock file to delete or the delete failed.
        return f.delete();
    }

    /**
     * 静态资源解压
     *
     * @param context
     * @return
     */
    public static boolean unzipFromAssets(Context context, String filePath) {
        // Extracts the named zip asset into the web directory, replacing existing files, and then
        // records the asset version; an exception aborts the rest of the archive and returns false
        // without updating the version, leaving the entries already written in place.
        final String root = getSdCardPath();
        String targetpath = root + web_dir;

        //判断是否存在  目录
        File file = new File(targetpath);
        try {
            if (!file.exists()) {
                file.mkdirs();
            }

            InputStream zipfile = context.getAssets().open(filePath);
            ZipInputStream zis = new ZipInputStream(zipfile);
            ZipEntry entry = null;
            // 实例化ZipEntry
            entry = zis.getNextEntry();
            int count;
            int len = 1024 * 1024;
            byte data[] = new byte[len];
            while (entry != null) {
                // Entries whose canonical path falls outside the web directory, such as names
                // containing "../", are skipped rather than written.
                if (!isInside(file, new File(targetpath + File.separator + entry.getName()))) {
                    entry = zis.getNextEntry();
                    continue;
                }
                if (!entry.isDirectory()) { // 如果不是文件夹，则创建文件，并将文件内容写进文件

                    File Destfile = new File(targetpath + File.separator + entry.getName());
                    // Missing parent directories are created, as zip tools often write no entry
                    // for a folder.
                    Destfile.getParentFile().mkdirs();
                    if (!Destfile.exists()) { // 判断文件是否存在，若不存在则创建
                        Destfile.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(Destfile);

                    // read returns -1 at the end of the current entry rather than the archive, so
                    // this loop copies exactly one entry.
                    while ((count = zis.read(data)) > 0) {
                        fos.write(data, 0, count);
                    }
                    fos.close();
                } else { // 如果是文件夹，则直接创建文件夹
                    File Destfile = new File(targetpath + File.separator + entry.getName());
                    if (!Destfile.exists())
                        Destfile.mkdir();
                }
                entry = zis.getNextEntry();

            }
            zis.close();

            updateVersion(context);
            Log.e("Update", "update complete!");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 服务器解压
    public static boolean unzipFromServer(InputStream zipStream) {

        // Performs the same extraction for a hot update from a stream: an existing file is deleted
        // and recreated, directories use mkdirs, and the version file is left unchanged. On
        // success, closing zis also closes zipStream.
        final String root = getSdCardPath();
        String targetpath = root + web_dir;

        //判断是否存在  目录
        File file = new File(targetpath);
        try {
            if (!file.exists()) {
                file.mkdirs();
            }

            ZipInputStream zis = new ZipInputStream(zipStream);

            ZipEntry entry = null;
            // 实例化ZipEntry
            entry = zis.getNextEntry();
            int count;
            int len = 1024 * 1024;
            byte data[] = new byte[len];

            while (entry != null) {

                if (!isInside(file, new File(targetpath + entry.getName()))) {
                    entry = zis.getNextEntry();
                    continue;
                }

                if (!entry.isDirectory()) { // 如果不是文件夹，则创建上级目录，并将文件内容写进文件
                    File Destfile = new File(targetpath + entry.getName());

                    // 判断文件是否存在，若存在则删除，然后创建
                    if (Destfile.exists()) {
                        Destfile.delete();
                    } else {
                        File pFile = new File(Destfile.getParent());
                        if (!pFile.exists()) {
                            pFile.mkdirs();
                        }
                    }

                    Destfile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(Destfile);

                    while ((count = zis.read(data)) > 0) {
                        fos.write(data, 0, count);
                    }
                    fos.close();
                } else { // 如果是文件夹，则直接创建文件夹
                    File Destfile = new File(targetpath + entry.getName());
                    if (!Destfile.exists())
                        Destfile.mkdirs();
                }
                entry = zis.getNextEntry();
            }
            zis.close();
            Log.e("Update", "hot update complete!");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. Example: base
     * /sd/SoonWon/www with entry "../x" gives /sd/SoonWon/x, which fails the check; the appended
     * separator also rejects a sibling such as /sd/SoonWon/www2. An IOException propagates and
     * aborts the calling unzip.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }
}
