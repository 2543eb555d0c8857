package com.obritra;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.util.ArrayList;

public class FMHelpers {
    // paths of the main and patch expansion files of these versions that exist,
    // where the downloader saves them and under the names it gives them
    public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
        ArrayList<String> files = new ArrayList<String>();
        addIfPresent(files, ctx, true, mainVersion);
        addIfPresent(files, ctx, false, patchVersion);
        return files.toArray(new String[files.size()]);
    }

    private static void addIfPresent(ArrayList<String> files, Context ctx, boolean isMain, int version) {
        if (version > 0) {
            String path = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, isMain, version));
            if (new File(path).isFile()) {
                files.add(path);
            }
        }
    }
}
