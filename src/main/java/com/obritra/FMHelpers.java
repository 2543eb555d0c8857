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
        if (mainVersion > 0) {
            String main = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, mainVersion));
            if (new File(main).isFile()) {
                files.add(main);
            }
        }
        if (patchVersion > 0) {
            String patch = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, false, patchVersion));
            if (new File(patch).isFile()) {
                files.add(patch);
            }
        }
        return files.toArray(new String[files.size()]);
    }
}
