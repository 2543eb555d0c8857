package com.obritra;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.obritra.game.AppVars;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ShadowOriginJNIFunctions;

// What a device and its user do around the game in the tests: the expansion files the Play Store
// would put in place, starting the game from the TV launcher, answering the permission request.
// OriginNativeActivity may be constructed once per process, so each test class boots it once.
final class Game {
    static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    // a device whose shared storage is mounted, with its obb folder, as a phone's is
    static Context context() {
        Context context = RuntimeEnvironment.getApplication();
        // Under Robolectric there is no obb folder until external storage is mounted; once it is
        // mounted, later calls skip this step.
        if (context.getObbDir() == null) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        }
        return context;
    }

    static File mainObb() {
        return new File(context().getObbDir(), AppVars.getMainObbName());
    }

    static File patchObb() {
        return new File(context().getObbDir(), AppVars.getPatchObbName());
    }

    // the main and patch files as valid zips of the sizes the game declares (sparse where the file system allows)
    static void putObbFiles() throws IOException {
        // Sizes come from AppVars, so the files match what the game checks for on boot.
        writeObb(mainObb(), AppVars.getMainObbSize(), zip("textures/castle.pvr", "castle".getBytes()));
        writeObb(patchObb(), AppVars.getPatchObbSize(), zip("patch/units.txt", "units".getBytes()));
    }

    // a zip with one stored (uncompressed) entry
    static byte[] zip(String entryName, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(entryName);
            CRC32 crc = new CRC32();
            crc.update(content);
            // A stored entry needs its size and CRC set before putNextEntry; ZipOutputStream
            // rejects it otherwise.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(content.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // the zip goes at the end of a file of the given size; what comes before it is a hole
    static void writeObb(File file, long size, byte[] zip) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncating first discards any earlier content, so everything before the zip reads as
            // zeros. The size must be at least the zip's length, or the seek below throws.
            out.setLength(0);
            out.setLength(size);
            out.seek(size - zip.length);
            out.write(zip);
        }
    }

    /**
     * Kept so that leaveAndComeBack drives the activity booted last.
     */
    static ActivityController<OriginNativeActivityTV> controller;

    // the game as the TV launcher starts it (or as a notification opens it): create, start, resume
    static OriginNativeActivity boot() {
        return boot(null);
    }

    static OriginNativeActivity boot(Intent intent) {
        context();
        // setup runs create, start and resume; a null intent gives the default launch intent.
        controller = Robolectric.buildActivity(OriginNativeActivityTV.class, intent).setup();
        idle();
        return controller.get();
    }

    // the user leaves the game for another screen and comes back
    static void leaveAndComeBack() {
        controller.pause().stop().restart().resume(); // restart runs onRestart and onStart
        idle();
    }

    // the game with its files in place and the storage permission granted, as far as originStart
    static OriginNativeActivity bootToStart() throws IOException {
        return bootToStart(null);
    }

    static OriginNativeActivity bootToStart(Intent intent) throws IOException {
        putObbFiles();
        OriginNativeActivity activity = boot(intent);
        answerPermission(activity, true);
        // originStart is reached off the main thread, so a single idle is not enough.
        waitFor(() -> OriginNativeActivity.startedOrigin);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // idles the main thread until background work (AsyncTask, sockets) brings the condition about
    static void waitFor(BooleanSupplier condition) {
        // The 20-second limit turns a hang into a failure that lists the engine calls seen so far.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; engine calls: " + ShadowOriginJNIFunctions.calls);
            }
            idle();
            try {
                // The sleep gives background threads time to run between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // the user presses OK on the permission dialog, then answers the system's request
    static void answerPermission(OriginNativeActivity activity, boolean grant) {
        // The app's own explanation dialog must be showing; its OK button is what triggers the
        // system request.
        assertTrue(OriginNativeActivity.permissionDialog.isShowing());
        OriginNativeActivity.permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Granted in the application before the result is delivered, so permission checks
            // agree with the results passed in.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static Intent nextStartedActivity(OriginNativeActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    // the arguments of each call the engine received under this name, in order
    static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<Object[]>();
        // Engine calls can be recorded from background threads while the test reads, so the list
        // is read under its lock.
        synchronized (ShadowOriginJNIFunctions.calls) {
            for (ShadowOriginJNIFunctions.Call call : ShadowOriginJNIFunctions.calls) {
                if (call.name.equals(name)) {
                    found.add(call.args);
                }
            }
        }
        return found;
    }
}
