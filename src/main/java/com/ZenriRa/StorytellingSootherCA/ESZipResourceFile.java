package com.ZenriRa.StorytellingSootherCA;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's expansion files (main and patch .obb zips) read as one: a patch's entries stand over
 * the main's.
 */
public class ESZipResourceFile {
    private final Map<String, ZipFile> zipOfEntry = new HashMap<>();

    private ESZipResourceFile(String[] zipPaths) throws IOException {
        for (String path : zipPaths) {
            ZipFile zip = new ZipFile(path);
            for (ZipEntry entry : Collections.list(zip.entries())) {
                zipOfEntry.put(entry.getName(), zip);
            }
        }
    }

    /**
     * The paths of main.<mainVersion>.<package>.obb and patch.<patchVersion>.<package>.obb that
     * exist in <external storage>/Android/obb/<package>/, main first; empty when there are none.
     */
    public static String[] getAPKExpansionFiles(Context context, int mainVersion, int patchVersion) {
        String packageName = context.getPackageName();
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        List<String> paths = new ArrayList<>();
        File main = new File(folder, "main." + mainVersion + "." + packageName + ".obb");
        File patch = new File(folder, "patch." + patchVersion + "." + packageName + ".obb");
        for (File file : new File[] {main, patch}) {
            if (file.isFile()) {
                paths.add(file.getPath());
            }
        }
        return paths.toArray(new String[0]);
    }

    /** The expansion files as one, or null when there is none. */
    public static ESZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        String[] paths = getAPKExpansionFiles(context, mainVersion, patchVersion);
        return paths.length == 0 ? null : new ESZipResourceFile(paths);
    }

    /** The entry's content, or null when there is no such entry. */
    public InputStream getInputStream(String entryName) throws IOException {
        ZipFile zip = zipOfEntry.get(entryName);
        return zip == null ? null : zip.getInputStream(zip.getEntry(entryName));
    }

    /** The names of the entries that start with the prefix, in name order. */
    public List<String> getEntryNames(String prefix) {
        List<String> names = new ArrayList<>();
        for (String name : zipOfEntry.keySet()) {
            if (name.startsWith(prefix)) {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }
}
