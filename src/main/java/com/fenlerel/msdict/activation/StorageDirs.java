package com.fenlerel.msdict.activation;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Roots of the mounted shared storage volumes, where backup copies of small state files are kept.
 */
public class StorageDirs {

    /**
     * @param includeSecondary also list the secondary (removable) volumes
     */
    public static String[] getStorageRoots(Context context, boolean includeSecondary) {
        List<String> roots = new ArrayList<String>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (includeSecondary) {
            File[] dirs = context.getExternalFilesDirs(null);
            for (int i = 1; dirs != null && i < dirs.length; i++) {
                if (dirs[i] == null)
                    continue;
                // <root>/Android/data/<package>/files
                File root = dirs[i].getParentFile().getParentFile().getParentFile().getParentFile();
                if (root != null && !roots.contains(root.getAbsolutePath()))
                    roots.add(root.getAbsolutePath());
            }
        }
        return roots.toArray(new String[0]);
    }
}
