/*
 * Makes sure the app's main and patch expansion (.obb) archives are on disk and intact, then calls
 * the native activity's startOrigin. download checks both expected files and, if one is missing,
 * starts the downloader service and registers this object as its client; onDownloadStateChanged
 * then calls verifyObb once the download completes. If both files are already present, download
 * calls verifyObb directly. verifyObb CRC-checks every zip entry on a background task, and unpack
 * extracts the archives into the resource directory and deletes files missing from filelist.txt.
 * Each stage reports progress through showObbMessage, and each finished archive gets a marker file
 * named after its name and modification time, so later launches skip work that is already done.
 */
package com.jalsanex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.obritra.FMHelpers;
import com.obritra.OriginNativeActivity;
import com.obritra.game.AppVars;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ObbDownloader implements IDownloaderClient
{
    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "obb";
    
    /**
     * Polled after each chunk read during verification; when true, the background task returns an
     * empty string, and onPostExecute treats an empty string the same as success.
     */
    private boolean mCancelValidation = false;

    /**
     * Created in download() only when a download is required; onServiceConnected reads its
     * messenger, so it has to be set before the service connects back.
     */
    public IStub mDownloaderClientStub;

    /**
     * Proxy to the downloader service, built in onServiceConnected from the messenger the service
     * hands back.
     */
    public IDownloaderService mRemoteService;

    /**
     * Weight of the newest speed sample in the moving average of verification speed: with an
     * average of 10 bytes/ms and a new sample of 20, the average becomes 0.005*20 + 0.995*10 =
     * 10.05.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    /**
     * Expected sizes and versions are read once, when the class is loaded, and are used both to
     * build the archive file names and as the size a file on disk must have.
     */
    private static final long obbMainSize = AppVars.getMainObbSize();

    private static final int obbMainVersion = AppVars.getMainObbVersion();

    private static final long obbPatchSize = AppVars.getPatchObbSize();

    private static final int obbPatchVersion = AppVars.getPatchObbVersion();

    /**
     * Describes one expected expansion (.obb) file: main or patch, its
     * version and its expected size.
     */
    private static class XAPKFile
    {
        /**
         * True for the main archive and false for the patch; passed with the version to Helpers to
         * build the expected file name.
         */
        public final boolean mIsMain;

        public final int mFileVersion;

        /**
         * Expected byte size passed to Helpers.doesFileExist, so a file of any other size is
         * treated as not delivered.
         */
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }


    /**
     * Index 0 is the main archive and index 1 the patch; getMainObb and getPatchObb rely on this
     * order, and the loops below visit the archives in it, so the number appended to verification
     * error strings is 0 for main and 1 for patch.
     */
    private static final XAPKFile[] xAPKS = new XAPKFile[]
            {
            new XAPKFile(true, obbMainVersion, obbMainSize),
            new XAPKFile(false, obbPatchVersion, obbPatchSize) };

    public ObbDownloader()
    {
    }

    /**
     * Every method here reaches the context through the static nativeActivity, so that field must
     * be set before any of them runs.
     */
    public Context getApplicationContext()
    {
        return OriginNativeActivity.nativeActivity.getApplicationContext();
    }

    /**
     * Builds the full save path of the main archive from its version using the downloader
     * library's naming helpers; it does not check that the file exists.
     */
    public String getMainObb()
    {
        // get path to main obb
        XAPKFile xf = xAPKS[0];
        String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity,
                xf.mIsMain, xf.mFileVersion);
        return Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
    }

    /**
     * Same as getMainObb, but for the patch entry at index 1.
     */
    public String getPatchObb()
    {
        // get path to patch obb
        XAPKFile xf = xAPKS[1];
        String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity,
                xf.mIsMain, xf.mFileVersion);
        return Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
    }

    /**
     * Returns true when a download was started or the files are already present (verification then
     * runs asynchronously, so true comes back before it finishes); returns false when the files
     * are missing but the service reports nothing to download, or when the package lookup throws.
     */
    public boolean download()
    {
        if(!expansionFilesDelivered())
        {
            Log.e(TAG, "expansion files do not exist");
            try
            {               
                // build PendingIntent used to open this activity when
                // user taps the notification
                OriginNativeActivity.showObbMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_INITIALIZING));
                // The notification intent copies the launch intent's action and categories, so
                // tapping the notification reopens this activity the same way the launcher does.
                Intent launchIntent = OriginNativeActivity.nativeActivity.getIntent();
                Intent intentToLaunchThisActivityFromNotification = new Intent(
                        OriginNativeActivity.nativeActivity, OriginNativeActivity.nativeActivity.getClass());
                // NEW_TASK with CLEAR_TOP brings an existing instance of the activity to the front
                // instead of stacking a second one on top of it.
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                // Intent.getCategories returns null when the intent has no categories, so the copy
                // loop is guarded.
                if(launchIntent.getCategories() != null)
                {
                    for(String category : launchIntent.getCategories())
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                }
                else
                {
                    Log.e(TAG, "launchIntent.getCategories() is null");
                }

                // From Android 12 (API S) a PendingIntent must declare whether it is mutable, so
                // FLAG_IMMUTABLE is added there and older versions get 0; FLAG_UPDATE_CURRENT is
                // always added so that an existing matching PendingIntent takes the new extras.
                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    flags = PendingIntent.FLAG_IMMUTABLE;

                PendingIntent pendingIntent = PendingIntent.getActivity(OriginNativeActivity.nativeActivity, 0,
                        intentToLaunchThisActivityFromNotification, flags | PendingIntent.FLAG_UPDATE_CURRENT);

                Log.d(TAG, "start the downloader service");
                // Start the download service (if required)
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(OriginNativeActivity.nativeActivity,
                        pendingIntent, FMDownloaderService.class);
                Log.d(TAG, "done starting the downloader service");
                // If download has started, connect to the service to receive
                // download progress
                if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    Log.d(TAG, "connect download service");
                    // A download is now running, so any earlier try-again dialog is dismissed
                    // before the client connects.
                    OriginNativeActivity.obbTryAgainDialog.dismiss();
                    // Instantiate a member instance of IStub
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, FMDownloaderService.class);

                    // connect binds to the service; onServiceConnected is called back later and
                    // finishes the link by sending this stub's messenger.
                    mDownloaderClientStub.connect(OriginNativeActivity.nativeActivity);

                    Log.d(TAG, "done with mDownloaderClientStub.connect call");
                    return true;

                }
                else
                {
                    // Reached when the files failed the delivery check but the service reports
                    // NO_DOWNLOAD_REQUIRED, so the user is asked to retry instead of waiting.
                    Log.d(TAG, "New expansion files are needed, but are currently unavailable for download. Please try again later.");
                    OriginNativeActivity.showObbTryAgainMessage("New expansion files are needed, but are currently unavailable for download. Please try again later.");
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // startDownloadServiceIfRequired throws NameNotFoundException when it cannot read
                // this app's own package info; in that case the method falls through to return
                // false.
                Log.e(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
            return false;
        }
        else
        {
            // Both archives are present at their expected sizes, so the download is skipped and
            // the CRC check is scheduled.
            verifyObb();
            return true;
        }
    }


    /**
     * Re-checks delivery first, so a call from onDownloadStateChanged with an incomplete download
     * shows an error instead of verifying. The task's result string is empty on success and
     * otherwise holds error text, or the value REQUEST_READ_PERMISSION.
     */
    public void verifyObb()
    {
        if(!expansionFilesDelivered())
        {
            OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_NOT_ALL_OBBS_DOWNLOADED));    
        }
        else
        {
            OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
            
            // doInBackground runs on a worker thread; onProgressUpdate and onPostExecute run on
            // the UI thread, which is where the messages are shown and startOrigin is called.
            new AsyncTask<Object, DownloadProgressInfo, String>()
            {

                @Override
                protected String doInBackground(Object... params)
                {
                    Log.d(TAG, "verifying obb with better error message");
                    // Returns success right away for app bundles or when every archive already has
                    // a verify marker.
                    if(!checkIfVerifyNeeded())
                        return "";
                    // The first pass only counts the zip entries of the unverified archives; this
                    // sum is the denominator for the verification percentage.
                    int entryCount = 0;
                    int totalEntries = 0;
                    String fileName = "";
                    int i = 0;
                    for(XAPKFile xf : xAPKS)
                    {
                        fileName =
                                Helpers.getExpansionAPKFileName(
                                        OriginNativeActivity.nativeActivity, xf.mIsMain,
                                        xf.mFileVersion);
                        
                        // The false argument stops Helpers from deleting a file whose size does
                        // not match; it is only reported.
                        if(!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName,
                                xf.mFileSize, false))
                            return "files do not exist first: " + i;

                        fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
                        // Archives that already have a verify marker are left out of the count,
                        // and the second pass skips them too, so the counts on both sides of the
                        // percentage cover the same entries.
                        File f = new File(getVerifyLogFilename(fileName));
                        if(!f.exists())
                        {
                            try
                            {
                                ZipFile zf = new ZipFile(fileName);
                                totalEntries += zf.size();
                                zf.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // If the archive cannot be opened and read permission has not been
                                // asked for yet, the special result makes onPostExecute request it
                                // and retry verification; after that, the error text is shown.
                                if(OriginNativeActivity.requestedObbReadPermissions)
                                    return "zip file exception first: " + e.getMessage() + ": " + i;
                                else
                                    return "REQUEST_READ_PERMISSION";
                            }
                        }
                        i++;
                    }

                    // Both counters restart for the second pass, which reads every entry and
                    // advances entryCount toward totalEntries.
                    i = 0;

                    entryCount = 0;
                    for(XAPKFile xf : xAPKS)
                    {
                        // Checked before each archive, so verification ends with success as soon
                        // as every archive has its marker.
                        if(!checkIfVerifyNeeded())
                            return "";
                        fileName =
                                Helpers.getExpansionAPKFileName(
                                        OriginNativeActivity.nativeActivity, xf.mIsMain,
                                        xf.mFileVersion);

                        if(!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName,
                                xf.mFileSize, false))
                            return "files do not exist second: " + i;

                        fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
                        File f = new File(getVerifyLogFilename(fileName));
                        if(!f.exists())
                        {
                            long uncompressedSize = 0;
                            // One 256 KB buffer is reused for every entry of this archive.
                            byte[] buf = new byte[0x40000];
                            try
                            {
                                
                                // When every archive already has an unpack marker, this break
                                // leaves the archive loop itself, so no CRC is checked and no
                                // verify marker is written, and the task returns an empty string,
                                // which counts as success.
                                if(!checkIfUnpackNeeded())
                                    break;
                                // ZipResourceFile reads the archive's central directory, which
                                // gives the stored CRC, uncompressed length and name of each
                                // entry.
                                ZipResourceFile zrf = new ZipResourceFile(fileName);
                                ZipResourceFile.ZipEntryRO[] indexItemsFromFile = zrf.getAllEntries();

                                // total uncompressed size, used for the time-remaining estimate
                                for(ZipResourceFile.ZipEntryRO zr : indexItemsFromFile)
                                {
                                    // This sum covers only the current archive and feeds the
                                    // time-remaining estimate; totalEntries spans every unverified
                                    // archive.
                                    uncompressedSize += zr.mUncompressedLength;
                                }

                                long intermediate = 0;

                                float averageVerifySpeed = 0;

                                // time elapsed since the last CRC check in millis
                                long validationDelta = 0;

                                // bytes verified per millisecond between checks
                                float currentMovement = 0;

                                for(ZipResourceFile.ZipEntryRO zr : indexItemsFromFile)
                                {
                                    entryCount++;
                                    // Entries whose stored CRC is -1 are not read, but they still
                                    // advance entryCount, so the percentage still reaches its end.
                                    if(-1 != zr.mCRC32)
                                    {
                                        long length = zr.mUncompressedLength;
                                        CRC32 crc = new CRC32();
                                        DataInputStream fis = null;
                                        try
                                        {
                                            fis = new DataInputStream(zrf.getInputStream(zr.mFileName));
                                            // Start of the timing window that the first chunk's
                                            // speed is measured against.
                                            intermediate = SystemClock.uptimeMillis();

                                            do
                                            {
                                                // The CRC is compared only once every byte has been
                                                // read; a zero-length entry reaches this branch on
                                                // the first pass through the loop and is compared
                                                // right away.
                                                if(length <= 0)
                                                {
                                                    if(crc.getValue() != zr.mCRC32)
                                                    {
                                                        Log.e(TAG, "CRC does not match for entry: "
                                                                + zr.mFileName);
                                                        Log.e(TAG, "In file: " + zr.getZipFileName());
                                                        return "crc mismatch: " + i;
                                                    }
                                                    break;
                                                }

                                                // read a BUFFER_SIZE (262144 bytes = 256K) chunk
                                                int dataRead = (int) (length > buf.length ? buf.length : length);
                                                // readFully throws EOFException if the entry ends
                                                // before length bytes are read; that is an
                                                // IOException, so it lands in the outer catch and
                                                // fails verification.
                                                fis.readFully(buf, 0, dataRead);
                                                crc.update(buf, 0, dataRead);
                                                length -= dataRead;

                                                // update the time tickers
                                                validationDelta = SystemClock.uptimeMillis() - intermediate;
                                                // Moving intermediate up to the current time makes
                                                // each delta measure only the chunk just read.
                                                intermediate += validationDelta;

                                                // A chunk read in under 1 ms produces no speed
                                                // sample and no progress update, and its bytes are
                                                // not taken off uncompressedSize.
                                                if(validationDelta > 0)
                                                {
                                                    // calculate speed
                                                    currentMovement = dataRead / (float) validationDelta;

                                                    // The first sample seeds the average directly; later
                                                    // ones are blended in with SMOOTHING_FACTOR.
                                                    if(0.0 != averageVerifySpeed)
                                                        averageVerifySpeed =
                                                                (currentMovement * SMOOTHING_FACTOR) +
                                                                        ((1 - SMOOTHING_FACTOR) * averageVerifySpeed);
                                                    else
                                                        averageVerifySpeed = currentMovement;

                                                    uncompressedSize -= dataRead;

                                                    // Remaining bytes divided by bytes per millisecond
                                                    // gives milliseconds: 50,000,000 bytes at 25,000
                                                    // bytes/ms gives 2000 ms.
                                                    long timeRemaining =
                                                            (long) (uncompressedSize / averageVerifySpeed);

                                                    // Entry counts take the place of overall total and
                                                    // progress, and onVerifyProgress turns them into a
                                                    // percentage.
                                                    DownloadProgressInfo dpi = new DownloadProgressInfo(totalEntries, entryCount, timeRemaining, averageVerifySpeed);
                                                    publishProgress(dpi);
                                                }

                                                if (mCancelValidation) {
                                                    return "";
                                                }
                                            }
                                            while(true);
                                        }
                                        finally
                                        {
                                            // The finally block closes the entry stream on every
                                            // exit, including the early returns for a CRC mismatch
                                            // or a cancel.
                                            if(fis != null)
                                                fis.close();
                                        }
                                    }
                                }
                                
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // Failures in the second pass are always reported as error text
                                // and never lead to a permission request.
                                return "zip file exception second: " + e.getMessage() + ": " + i;
                            }
                        }
                        // Written once the archive passes, and also when its marker already
                        // existed; because the name includes the archive's modification time,
                        // replacing the archive makes it need verifying again.
                        f = new File(getVerifyLogFilename(fileName));
                        Log.d(TAG, "creating verify log file: " + getVerifyLogFilename(fileName));
                        try
                        {
                            // A failure here is only logged, so the archive is verified again on
                            // the next launch.
                            f.createNewFile();
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "error creating verify log file: " + getVerifyLogFilename(fileName));
                        }
                        i++;
                        
                    }
                    return "";
                }

                @Override
                protected void onProgressUpdate(DownloadProgressInfo... values)
                {
                    // publishProgress is always called with a single value, so only the first
                    // element is read.
                    onVerifyProgress(values[0]);
                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(String result)
                {
                    // An empty result means everything was verified, nothing needed verifying, or
                    // validation was cancelled.
                    if(result.length() == 0)
                    {
                        Log.e(TAG, "obbs are valid");
                        OriginNativeActivity.nativeActivity.startOrigin();
                    }
                    else if(result == "REQUEST_READ_PERMISSION")
                    {
                        // Only reached when the first pass could not open an archive before read
                        // permission was ever requested.
                        OriginNativeActivity.requestReadFilesAndTryVerifyAgain();
                    }
                    else
                    {
                        Log.e(TAG, "obb is invalid");
                        OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_OBB_VERIFICATION) + result);
                    }
                    
                    super.onPostExecute(result);
                }
                
            }.execute(new Object());
            
            
            
        }
    }

    /**
     * Returns true as soon as any archive listed by FMHelpers lacks its verify marker; it returns
     * false for app bundles, for an empty list, or when every archive is marked.
     */
    public boolean checkIfVerifyNeeded()
    {
        // if using app bundle, skip validation
        if(AppVars.isUsingAndroidAppBundle())
        {
            return false;
        }
        
        String[] files = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), obbMainVersion, obbPatchVersion);
        for(int i = 0; i < files.length; i++)
        {
            File file = new File(getVerifyLogFilename(files[i]));
            Log.v(TAG, "testing if file is verified: " + file + " " + (file.exists() ? "yes" : "no"));
            if(!file.exists())
                return true;
        }
        return false;
    }
    
    /**
     * Same scan as checkIfVerifyNeeded but with unpack markers, and with no app-bundle shortcut.
     */
    public boolean checkIfUnpackNeeded()
    {
        String[] files = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), obbMainVersion, obbPatchVersion);
        for(int i = 0; i < files.length; i++)
        {
            File file = new File(getUnpackLogFilename(files[i]));
            Log.v(TAG, "testing if file is unpacked: " + file + " " + (file.exists() ? "yes" : "no"));
            if(!file.exists())
                return true;
        }
        return false;
    }

    /**
     * Shows download and verify at 100%, then extracts each unmarked archive into the resource
     * directory on a background task, writes its marker, deletes files not listed in filelist.txt
     * and waits until at least two seconds have passed; then it calls startOrigin, or shows an
     * error if anything failed.
     */
    public void unpack()
    {
        OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));

        new AsyncTask<Object, DownloadProgressInfo, Boolean>()
        {

            @Override
            protected Boolean doInBackground(Object... params)
            {

                // Start time, used at the end to make the stage last at least two seconds.
                long timeStarted = System.currentTimeMillis();

                Context context = OriginNativeActivity.nativeActivity.getApplicationContext();
                String[] files = FMHelpers.getAPKExpansionFiles(context, obbMainVersion, obbPatchVersion);
                String resourcePath = OriginNativeActivity.getResourceDir();

                // Sums the entry counts of unmarked archives as the progress denominator; any
                // archive that cannot be opened fails the whole task before anything is extracted.
                int totalEntries = 0;
                for(int i = 0; i < files.length; i++)
                {
                    File file = new File(getUnpackLogFilename(files[i]));
                    if (!file.exists()) {
                        String packedPath = files[i];
                        try {
                            ZipFile zf = new ZipFile(packedPath);
                            totalEntries += zf.size();
                            zf.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }

                for(int i = 0; i < files.length; i++)
                {
                    // Once every archive is marked, the task returns true straight away, which
                    // also skips the deletion of files and the minimum wait below.
                    if(!checkIfUnpackNeeded())
                        return true;
                    boolean alreadyUnpacked = new File(getUnpackLogFilename(files[i])).exists();
                    String packedPath = files[i];
                    Log.v(TAG, "looking at obb file: " + packedPath + ", already unpacked: " + (alreadyUnpacked ? "yes" : "no"));
                    if(!alreadyUnpacked)
                    {
                        try (ZipInputStream zis =
                                    new ZipInputStream(new BufferedInputStream(new FileInputStream(packedPath))))
                        {
                            ZipEntry ze = null;
                            byte[] buffer = new byte[1024];
                            // count restarts at zero for each archive, while totalEntries covers
                            // all unmarked archives.
                            int count = 0;

                            while((ze = zis.getNextEntry()) != null)
                            {
                                count++;
                                DownloadProgressInfo info = new DownloadProgressInfo(totalEntries, count, 0, 0f);
                                publishProgress(info);

                                // The entry name is appended directly to resourcePath, so the
                                // resource directory path must end with a separator.
                                String filename = resourcePath + ze.getName();
                                // The canonical-path check rejects entries whose names, such as
                                // "../x", resolve outside the resource directory; the throw lands
                                // in the catch below and fails the task with no marker written.
                                if(!isInsideDirectory(resourcePath, new File(filename)))
                                {
                                    throw new IOException("zip entry outside of resource dir: " + ze.getName());
                                }
                                if(!ze.isDirectory())
                                {
                                    Log.v(TAG, "unpack: " + ze.getName());

                                    // FileOutputStream does not create parent folders, so an entry
                                    // inside a folder needs that folder's directory entry to come
                                    // earlier in the archive, or the IOException fails the task.
                                    FileOutputStream fout = new FileOutputStream(filename);
                                    try
                                    {
                                        int bytesRead = 0;
                                        // read returns -1 at the end of the current entry, so each
                                        // file gets exactly that entry's bytes.
                                        while((bytesRead = zis.read(buffer)) > 0)
                                        {
                                            fout.write(buffer, 0, bytesRead);
                                        }
                                    }
                                    finally
                                    {
                                        fout.close();
                                    }
                                }
                                else
                                {
                                    Log.v(TAG, "unpack - make dir: " + ze.getName());
                                    File dir = new File(filename);
                                    dir.mkdirs();
                                }
                            }
                            // try-with-resources closes the stream as well; these calls only
                            // release it earlier.
                            zis.closeEntry();
                            zis.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            return false;
                        }

                        try
                        {
                            // The marker is written only after all of the archive's entries are
                            // extracted, so an interrupted unpack redoes the whole archive on the
                            // next run.
                            File file = new File(getUnpackLogFilename(files[i]));
                            Log.d(TAG, "creating unpack log file: " + getUnpackLogFilename(files[i]));
                            file.createNewFile();
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "unpacked successfully, but there was an error creating the log file");
                            // Returning false afterwards also makes onPostExecute show the generic
                            // unpacking error.
                            OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_CREATING_UNPACK_LOG));
                            return false;
                        }
                    }
                }


                // now delete all the asset files that have nothing to do with us
                Set<String> packedFileNames = new HashSet<String>();
                BufferedReader filelistReader = null;

                try {
                    // filelist.txt is read from the resource directory one name per line, with
                    // surrounding whitespace trimmed from each.
                    filelistReader = new BufferedReader(new FileReader(new File(resourcePath + "filelist.txt")));
                    String aParagraph;

                    while((aParagraph = filelistReader.readLine()) != null) {
                        String trimmedParagraph = aParagraph.trim();
                        packedFileNames.add(trimmedParagraph);
                    }


                } catch(IOException e) {
                    e.printStackTrace();
                    packedFileNames = null; // the list is unknown: keep every file
                } finally {
                    try {
                        if (filelistReader != null)
                            filelistReader.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }

                File folder = new File(resourcePath);
                File[] listOfFiles = folder.listFiles();

                // Only regular files at the top of the resource directory are checked; subfolders
                // and their contents are left alone.
                for(int i = 0; i < listOfFiles.length; i++)
                {
                    if (listOfFiles[i].isFile())
                    {
                        String fileName = listOfFiles[i].getName();
                        // The extension is the text after the last dot; a name with no dot gives
                        // lastIndexOf -1, so the whole name is used.
                        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
                        // The list itself and the .log unpack markers are kept whatever the list
                        // says.
                        if (!fileName.equals("filelist.txt") && !extension.equals("log"))
                        {
                            // files derived from a pvr file (e.g. "x.pvr.png") are trimmed back
                            // to the ".pvr" name so they match their entry in the list
                            int lastPos = fileName.lastIndexOf(".pvr");
                            // For "hero.pvr.png", lastIndexOf gives 4, plus 4 is 8, which is less
                            // than the length of 12, so the name becomes "hero.pvr"; for
                            // "hero.pvr", 8 equals the length and the name is unchanged.
                            if (lastPos != -1) {
                                lastPos += 4;
                                if (lastPos < fileName.length())
                                {
                                    fileName = fileName.substring(0, lastPos);
                                }
                            }

                            // A null set means the list could not be read, so nothing is deleted.
                            if(packedFileNames != null && !packedFileNames.contains(fileName))
                            {
                                Log.v(TAG, "deleting unused asset file: " + listOfFiles[i].getName());
                                listOfFiles[i].delete();
                            }
                        }
                    }
                }
                long timeFinished = System.currentTimeMillis();
                long timeEllapsed = timeFinished - timeStarted;
                // Pads the stage to at least 2000 ms: an unpack that took 500 ms sleeps for 1500
                // more.
                if(timeEllapsed < 2000)
                {
                    try
                    {
                        Thread.sleep(2000 - timeEllapsed);
                    }
                    catch (InterruptedException e)
                    {
                       e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values)
            {
                // Runs on the UI thread and turns the entry counts into the on-screen message.
                onUnpackProgress(values[0]);
                super.onProgressUpdate(values);
            }


            @Override
            protected void onPostExecute(Boolean result)
            {
                // true also covers the case where nothing needed unpacking.
                if(result)
                {
                    Log.v(TAG, "done unpacking");
                    OriginNativeActivity.nativeActivity.startOrigin();
                }
                else
                {
                    Log.e(TAG, "error unpacking");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_UNPACKING_FILES));
                }
                super.onPostExecute(result);
            }
        }.execute(new Object());
    }

    /**
     * Returns false at the first archive that is missing or has the wrong size; with app bundles
     * it always returns true without touching the disk.
     */
    public boolean expansionFilesDelivered()
    {
        // if using app bundle, all obbs are considered delivered
        if(AppVars.isUsingAndroidAppBundle())
        {
            return true;
        }
        
        for(XAPKFile xf : xAPKS)
        {
            String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
            boolean fileExists = Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false);
            Log.v(TAG, "testing if obb file exists: " + fileName + ", size: " + xf.mFileSize + ", exists: " + fileExists);
            if(!fileExists)
                return false;
        }
        return true;
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        // The proxy lets this class send commands to the service, and sending the stub's messenger
        // lets the service push state and progress back to this object.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // States are handled only while the files are still incomplete, plus the completion state;
        // once both archives are present, other states are ignored.
        if(!expansionFilesDelivered() || newState == IDownloaderClient.STATE_COMPLETED)
        {
            // The log line also resolves the library's string resource for the state to make it
            // readable.
            Log.i(TAG, "set state: " + newState + " " + OriginNativeActivity.nativeActivity.getApplicationContext().getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState)));

            switch (newState)
            {
                case IDownloaderClient.STATE_FAILED_CANCELED:
                    Log.i(TAG, "set download state: STATE_FAILED_CANCELED");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
                    break;
                case IDownloaderClient.STATE_FAILED:
                    Log.i(TAG, "set download state: STATE_FAILED");
                    // On a plain failure, read permission is requested and the download retried if
                    // it has not been asked for yet; otherwise the error is shown with the state
                    // number.
                    if(OriginNativeActivity.requestedObbReadPermissions)
                        OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
                    else
                        OriginNativeActivity.requestReadFilesAndTryObbAgain();
                    break;
                case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                    Log.i(TAG, "set download state: STATE_FAILED_FETCHING_URL");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
                    break;
                case IDownloaderClient.STATE_FAILED_UNLICENSED:
                    Log.i(TAG, "set download state: STATE_FAILED_UNLICENSED");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
                    break;
                case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                    Log.i(TAG, "set download state: need permission");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
                    break;
                case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                    Log.i(TAG, "set download state: need permission");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
                    break;
                case IDownloaderClient.STATE_PAUSED_ROAMING:
                    Log.i(TAG, "set download state: paused roaming");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
                    break;
                case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                    Log.i(TAG, "set download state: paused");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
                    break;
                case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                    Log.i(TAG, "set download state: sdcard unavailable");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
                    break;
                case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                    Log.i(TAG, "set download state: network unavailable");
                    // The network-unavailable case uses its own message instead of the generic
                    // error and state number.
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_WIFI_REQUIRED));
                    break;
                case IDownloaderClient.STATE_DOWNLOADING:
                    Log.i(TAG, "set download state: downloading");
                    break;
                case IDownloaderClient.STATE_FETCHING_URL:
                    Log.i(TAG, "set download state: fetching url");
                    break;
                case IDownloaderClient.STATE_IDLE:
                    Log.i(TAG, "set download state: idle");
                    break;
                case IDownloaderClient.STATE_CONNECTING:
                    OriginNativeActivity.showObbMessage("Connecting...");
                    Log.i(TAG, "set download state: connecting");
                    break;
                case IDownloaderClient.STATE_COMPLETED:
                    Log.i(TAG, "set download state: done downloading");
                    // Guards against repeated COMPLETED callbacks, so verification is started only
                    // once for this instance.
                    if(!downloadFinished)
                    {
                        downloadFinished = true;
                        verifyObb();
                    }
                    break;
            }
        }
    }

    /**
     * Set on the first COMPLETED state and never cleared by this class.
     */
    private boolean downloadFinished = false;
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        // Integer percentage of the bytes downloaded: 30 of 120 gives 30*100/120 = 25.
        OriginNativeActivity.showObbMessage(getProgressString(progress.mOverallProgress * 100 / progress.mOverallTotal, 0, 0));
        // The total is turned into MB by dividing by 1024 twice, with integer division.
        Log.v(TAG, AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + Long.toString( progress.mOverallProgress * 100 / progress.mOverallTotal) + "%" + " " + progress.mOverallTotal / 1024 / 1024 + " MB");
    }

    

    /**
     * With null the verify percentage shows 0; otherwise it is entries checked over total entries,
     * e.g. 50 of 200 gives 25.
     */
    private void onVerifyProgress(DownloadProgressInfo progress)
    {
        if (progress == null) {
            OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
            return;
        }
        OriginNativeActivity.showObbMessage(getProgressString(100, progress.mOverallProgress * 100 / progress.mOverallTotal, 0));
    }

    /**
     * Same conversion as onVerifyProgress, with download and verify fixed at 100.
     */
    private void onUnpackProgress(DownloadProgressInfo progress) {
        if (progress == null) {
            OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
            return;
        }
        OriginNativeActivity.showObbMessage(getProgressString(100, 100, progress.mOverallProgress * 100 / progress.mOverallTotal));
    }

    /**
     * Builds two lines, download and verify, each a localized label followed by its percentage and
     * a newline.
     */
    private String getProgressString(long downloadProgress, long verifyProgress, long unpackProgress) {
        String retv = AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_DOWNLOADING_FILES) + downloadProgress + "%\n";
        retv += AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_VERIFYING_FILES) + verifyProgress + "%\n";
        return retv;
    }
    
    /**
     * Marker path = resource dir + archive base name + lastModified in ms + ".verified"; e.g.
     * "a.obb" modified at 1000 gives "a.obb1000.verified" in that dir. A missing archive has
     * lastModified 0.
     */
    private String getVerifyLogFilename(String fileName)
    {
        File file = new File(fileName);
        String verifyLogFileName = OriginNativeActivity.getResourceDir() + file.getName() + file.lastModified() + ".verified";
        return verifyLogFileName;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the compare; adding the separator to
     * the prefix stops "/res2/x" from matching a base of "/res". getCanonicalPath can throw
     * IOException.
     */
    private static boolean isInsideDirectory(String baseDir, File target) throws IOException
    {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Same naming as getVerifyLogFilename but ending in ".log", which is the extension the
     * clean-up in unpack keeps.
     */
    private String getUnpackLogFilename(String fileName)
    {
        File file = new File(fileName);
        String unpackLogFileName = OriginNativeActivity.getResourceDir() + file.getName() + file.lastModified() + ".log";
        return unpackLogFileName;
    }
}
