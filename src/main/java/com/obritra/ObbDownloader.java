/*
 * Manages the APK expansion (OBB) files for the native activity. It picks the main and patch file
 * version and size for one texture format and starts the Google Play downloader service when
 * either file is missing or has the wrong size. It can check every entry of each file against its
 * stored CRC, and unpack the files into the resource directory. download() is the entry point, and
 * onDownloadStateChanged calls verifyObb() once the service reports STATE_COMPLETED. Marker files
 * named from each OBB's name and modification time record which files are already verified or
 * unpacked, and both background tasks end in startOrigin on success.
 */
package com.obritra;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.jalsanex.FMDownloaderService;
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

/**
 * Acts as the downloader client: the service calls back into onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress once download() has created and connected the
 * client stub.
 */
public class ObbDownloader implements IDownloaderClient {
    public static final String TAG = "obb";

    /**
     * Read after every chunk in the CRC loop; when true, verification stops at once and the task
     * returns an empty string, which onPostExecute handles as success.
     */
    private boolean mCancelValidation = false;
	
	/**
	 * Weight of the newest speed sample in the moving average of verification speed; each chunk
	 * moves the average only 0.5% toward the latest sample, so the estimate stays steady.
	 */
	private static final float SMOOTHING_FACTOR = 0.005F;
	
	/**
	 * One entry per texture format, each holding the main and patch version and size for that
	 * format; AppVars.OBB_TYPE_TO_USE picks one of these six entries.
	 */
	private static final OBBFile[] obbFiles = {
            new OBBFile(AppVars.mainObbVersion_astc, AppVars.mainObbSize_astc, AppVars.patchObbVersion_astc, AppVars.patchObbSize_astc),
            new OBBFile(AppVars.mainObbVersion_pvr, AppVars.mainObbSize_pvr, AppVars.patchObbVersion_pvr, AppVars.patchObbSize_pvr),
            new OBBFile(AppVars.mainObbVersion_etc2, AppVars.mainObbSize_etc2, AppVars.patchObbVersion_etc2, AppVars.patchObbSize_etc2),
            new OBBFile(AppVars.mainObbVersion_atc, AppVars.mainObbSize_atc, AppVars.patchObbVersion_atc, AppVars.patchObbSize_atc),
            new OBBFile(AppVars.mainObbVersion_dxt, AppVars.mainObbSize_dxt, AppVars.patchObbVersion_dxt, AppVars.patchObbSize_dxt),
            new OBBFile(AppVars.mainObbVersion_etc, AppVars.mainObbSize_etc, AppVars.patchObbVersion_etc, AppVars.patchObbSize_etc),
	};
	
	/**
	 * Static fields are initialized in the order they are written, so obbFiles must stay above
	 * these four lines and they must stay above xAPKS; an OBB_TYPE_TO_USE outside 0 to 5 makes
	 * class initialization fail with an array index error.
	 */
	private static final int obbMainVersion = obbFiles[AppVars.OBB_TYPE_TO_USE].mainVersion;
	private static final long obbMainSize = obbFiles[AppVars.OBB_TYPE_TO_USE].mainSize;
	private static final int obbPatchVersion = obbFiles[AppVars.OBB_TYPE_TO_USE].patchVersion;
	private static final long obbPatchSize = obbFiles[AppVars.OBB_TYPE_TO_USE].patchSize;
		
	/**
	 * Index 0 is the main file and index 1 the patch file; getMainObb and getPatchObb depend on
	 * this order.
	 */
	private static final XAPKFile[] xAPKS = {
			new XAPKFile(true, obbMainVersion, obbMainSize), 
			new XAPKFile(false, obbPatchVersion, obbPatchSize) 
	};
	
	/**
	 * Proxy to the downloader service, set in onServiceConnected.
	 */
	public IDownloaderService mRemoteService;
	/**
	 * Created in download() before connect(); onServiceConnected reads its messenger, so it must
	 * exist before the service connects.
	 */
	public IStub mDownloaderClientStub;
	
	/**
	 * Goes through the static activity, so OriginNativeActivity.nativeActivity must be set before
	 * any method of this class runs.
	 */
	public Context getApplicationContext() {
	     return OriginNativeActivity.nativeActivity.getApplicationContext();
	}
	
	/**
	 * Makes sure a STATE_COMPLETED callback starts verifyObb() only once per instance, even if the
	 * service reports it again.
	 */
	private boolean downloadFinished = false;
	
	/**
	 * Builds the expected expansion file name from the main flag and version, then turns it into
	 * the full path where the downloader stores it.
	 */
	public String getMainObb() {
		XAPKFile xf = xAPKS[0];
        String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
        fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
		return fileName;
	}
	
	/**
	 * Same as getMainObb but for the patch entry at index 1.
	 */
	public String getPatchObb() {
		XAPKFile xf = xAPKS[1];
        String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
        fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
		return fileName;
	}
		
	/**
     * Starts the downloader service if the APK expansion files are missing,
     * otherwise verifies the files that are already present.
     *
     * @return false if the download could not be started.
     */
	public boolean download() {
		// Stays true whenever the service is started or the files are already present; only the
		// two failure paths set it to false.
		boolean result = true;
		
        // Check that expansion files exist and have the required size
        if (!expansionFilesDelivered())
        {
        	Log.e(TAG, "expansion files do not exist");
        	
    		try {
    			// Shows the initializing label before the service starts, so the user sees text
    			// while the service connects.
    			OriginNativeActivity.showObbMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_INITIALIZING));

    			// The notification intent copies the action and categories of the intent that
    			// launched the activity, so tapping the notification reopens the same activity.
    			Intent launchIntent = OriginNativeActivity.nativeActivity.getIntent();
                Intent intentToLaunchThisActivityFromNotification = new Intent(OriginNativeActivity.nativeActivity, OriginNativeActivity.nativeActivity.getClass());
                // NEW_TASK together with CLEAR_TOP brings the existing activity to the front
                // instead of stacking a second copy.
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                
                // getCategories() returns null when the launch intent has no categories, so the
                // copy loop is guarded.
                if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
                    	intentToLaunchThisActivityFromNotification.addCategory(category);
                	}
            	} else {
            		Log.e(TAG, "launchIntent.getCategories() is null");
            	}

                // Build PendingIntent used to open this activity from
                // Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(OriginNativeActivity.nativeActivity, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                // Request to start the download
                Log.d(TAG, "start the downloader service");
                // Returns NO_DOWNLOAD_REQUIRED when the service decides nothing has to be fetched;
                // any other value means it has been started and this client should connect to it.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(OriginNativeActivity.nativeActivity, pendingIntent, FMDownloaderService.class);
                Log.d(TAG, "done starting the downloader service");

                // NO_DOWNLOAD_REQUIRED here means the files are missing locally but the service
                // will not fetch them, so the user is told to retry.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                	// prepare to start downloading
                    // The DownloaderServiceMarshaller must be initialized with the application context and
                    // the name of the downloader service that will be downloading the APK expansion files.
                    // Callbacks will be invoked on the current activity's thread.
                	Log.d(TAG, "connect download service");
                	// Hides an earlier retry dialog before the new download reports its progress.
                	OriginNativeActivity.obbTryAgainDialog.dismiss();
                	// The stub routes service callbacks to this object; connect() binds it to the
                	// service, which then calls onServiceConnected.
                	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, FMDownloaderService.class);
                	mDownloaderClientStub.connect(OriginNativeActivity.nativeActivity);
                	Log.d(TAG, "done with mDownloaderClientStub.connect call");
                } else {
                	// couldn't start download
                    Log.d(TAG, "New expansion files are needed, but are currently unavailable for download. Please try again later.");
                	result = false;
                	OriginNativeActivity.showObbTryAgainMessage("New expansion files are needed, but are currently unavailable for download. Please try again later.");
                }                
            } catch (PackageManager.NameNotFoundException e) {
                // Thrown when the package lookup fails while the service is started; download()
                // then returns false with no message shown.
                Log.e(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            	result = false;
            }			
        } else {
        	// Both files already have the expected size, so the download is skipped and validation
        	// starts at once.
        	verifyObb();
        }				
				
		return result;
	}

    /**
     * Runs the CRC check of both expansion files in an AsyncTask: doInBackground works on a worker
     * thread, while onProgressUpdate and onPostExecute run on the UI thread. An empty result
     * string means success and launches the game; any other string is a short reason added to the
     * error message.
     */
    public void verifyObb() {
    	// Check that expansion files exist and have the required size
        if (!expansionFilesDelivered())
        {
        	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_NOT_ALL_OBBS_DOWNLOADED));
        } else {
		 	// Download shows as 100% and verification as 0% until the first progress update comes
		 	// in.
		 	OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
		 	AsyncTask<Object, DownloadProgressInfo, String> validationTask = new AsyncTask<Object, DownloadProgressInfo, String>() {

				@Override
				protected void onProgressUpdate(DownloadProgressInfo... values) {
					onVerifyProgress(values[0]);
					super.onProgressUpdate(values);
				}

				@Override
	            protected String doInBackground(Object... params) {
	    			Log.d(TAG,"verifying obb with better error message");
	                // Sum of the entry counts of the OBBs that still need checking; each entry
	                // counts as one step, so a file's share of the bar follows its entry count,
	                // not its byte size.
	                int totalProgress = 0;
	                
		            // checks whether the zip files and unpacked stuff hasn't been tampered with
		            if (checkIfVerifyNeeded())
		            {
			   			// check how many files we have to verify first so we have an equal weighted progressbar
			   			int apkNumber = 0;
			   			// First pass only counts entries; a missing or wrongly sized file ends the
			   			// task with a reason holding the index of the file, 0 for main and 1 for
			   			// patch.
			   			for (XAPKFile xf : xAPKS)
			   			{
	                		String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
	               			if (!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false)) {
	               				return "files do not exist first: " + apkNumber;
							}
	               			
	               			// if already verified, then don't verify anymore
	               			fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
	               			boolean alreadyVerifiedThisObb = false;
	               			// A marker for this name and modification time means the file was
	               			// checked before, so it adds no steps to the total.
	               			File testfile = new File(getVerifyLogFilename(fileName));
	               			if (testfile.exists())
	               			{
	               				alreadyVerifiedThisObb = true;
	               			}	               			
	               			
	               			if (!alreadyVerifiedThisObb)
							{
		               			try {
		               				ZipFile zf = new ZipFile(fileName);
		               				// ZipFile.size() is the number of entries. Example: 300
		               				// entries in main and 100 in patch give 400, so after 200
		               				// checked entries onVerifyProgress shows 50%.
		               				totalProgress += zf.size();
		               				zf.close();
		               			} catch (IOException e) {
		                            e.printStackTrace();
		               				return "zip file exception first: " + e.getMessage() + ": " + apkNumber;
		                        }	               			
							}	               			
		               		
		               		apkNumber += 1;               		
			   			}
			   			
			   			// verify the obb zip files
			   			int currentProgress = 0;
			   			// Second pass does the real check, using the same index numbering in its
			   			// error strings.
			   			apkNumber = 0;
			   			for (XAPKFile xf : xAPKS)
			   			{
	                		// Checked again for each file: once every OBB has a verify marker, the
	                		// task ends with success.
	                		if (!checkIfVerifyNeeded()) {
	                			return "";
							}
	                		
	                		String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
	               			if (!Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false)) {
	               				return "files do not exist second: " + apkNumber;
							}
	               			
	               			// if already verified, then don't verify anymore
	               			fileName = Helpers.generateSaveFileName(OriginNativeActivity.nativeActivity, fileName);
	               			boolean alreadyVerifiedThisObb = false;
	               			File testfile = new File(getVerifyLogFilename(fileName));
	               			if (testfile.exists())
	               			{
	               				alreadyVerifiedThisObb = true;
	               			}

	               			if (!alreadyVerifiedThisObb)
	               			{
		                		// buffer for verification input stream
		                        final byte[] buf = new byte[0x40000];
		                        try {
		                			// When every OBB already has an unpack marker, the task
		                			// returns success here without computing any CRC.
		                			if (!checkIfUnpackNeeded()) {
		                				return "";
		                			}
		                			
		                            ZipResourceFile zrf = new ZipResourceFile(fileName);	                            
		                            ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
	
									long totalCompressedLength = 0;
		                            /**
		                             * First calculate the total compressed length
		                             */
		                            for (ZipResourceFile.ZipEntryRO entry: entries) {
										// Only feeds the remaining-bytes count used for the time
										// estimate; progress itself counts entries.
										totalCompressedLength += entry.mCompressedLength;
		                            }
		                            float averageVerifySpeedHelper = 0;
		                            long TotalBytesRemaining = totalCompressedLength;
		                            long timeRemaining;
	
		                            /**
		                             * Then calculate a CRC for every file in the
		                             * Zip file, comparing it to what is stored in
		                             * the Zip directory. Entries without a stored
		                             * CRC are skipped.
		                             */
	                                for (ZipResourceFile.ZipEntryRO entry: entries) {
	                                    // Every entry counts toward progress, including those
	                                    // skipped for having no stored CRC.
	                                    currentProgress += 1;
	                                    if (-1 != entry.mCRC32) {
											long length = entry.mUncompressedLength;
		                                    CRC32 crc = new CRC32();
		                                    DataInputStream dis = null;
		                                    try {
		                                    	dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
		                                    	// calculate how much time we need to wait
		                                    	long startTime = SystemClock.uptimeMillis();
		                                    	long currentTime;
		                                    	long timePassed;
		                                    	float currentSpeedSample;
		                                    	int itemsRead;

		                                    	while (length > 0) {
		                                        	// Reads at most one buffer, 262144 bytes, at a time,
		                                        	// so the cast to int cannot overflow. Example: a
		                                        	// 600000-byte entry is read as 262144, 262144 and
		                                        	// 75712 bytes.
		                                        	itemsRead = (int) (length > buf.length ? buf.length : length); 
	
		                                        	// readFully throws EOFException when the entry ends
		                                        	// before its stated uncompressed length; the outer
		                                        	// catch turns that into a zip file exception result.
		                                        	dis.readFully(buf, 0, itemsRead);
		                                        	crc.update(buf, 0, itemsRead);
		                                        	length -= itemsRead;
		                                        
		                                        	currentTime = SystemClock.uptimeMillis();
		                                        	timePassed = currentTime - startTime;
		                                        	// Zero elapsed milliseconds would divide by zero, so
		                                        	// such fast chunks publish no progress and leave the
		                                        	// average unchanged.
		                                        	if (timePassed > 0) {
		                                        		// Speed in bytes per millisecond. Example: 262144
		                                        		// bytes in 100 ms gives 2621.44; the first sample
		                                        		// becomes the average, and a next sample of 2000
		                                        		// moves it to 0.005*2000 + 0.995*2621.44, about
		                                        		// 2618.3.
		                                        		currentSpeedSample = (float) itemsRead / timePassed;
		                                        		if (0 != averageVerifySpeedHelper) {
		                                        			averageVerifySpeedHelper =
		                                                    	SMOOTHING_FACTOR * currentSpeedSample
		                                                    	+ (1 - SMOOTHING_FACTOR) * averageVerifySpeedHelper;
		                                        		} else {
		                                        			averageVerifySpeedHelper = currentSpeedSample;
		                                        		}
		                                        		TotalBytesRemaining -= itemsRead;
		                                        		// Remaining bytes divided by bytes per millisecond
		                                        		// gives the estimated time left in milliseconds.
		                                        		timeRemaining = (long) (TotalBytesRemaining / averageVerifySpeedHelper);
	
		                                        		DownloadProgressInfo progress = new DownloadProgressInfo(
		                                        			totalProgress,
                                                        	currentProgress,
                                                        	timeRemaining,
                                                        	averageVerifySpeedHelper
                                                    	);
	
		                                        		publishProgress(progress);
		                                        	}
		                                        	// Resetting the start after each chunk makes the
		                                        	// next sample measure only that chunk.
		                                        	startTime = currentTime;
		                                        
		                                        	if (mCancelValidation) {
		                                            	return "";
		                                        	}
		                                    	}
	
		                                    	// A single mismatching entry fails the whole
		                                    	// verification, with the file index in the reason.
		                                    	if (crc.getValue() != entry.mCRC32) {
		                                    		Log.e(TAG, "CRC does not match for entry: " + entry.mFileName);
		                                    		Log.e(TAG, "In file: " + entry.getZipFileName());
													return "crc mismatch: " + apkNumber;
		                                    	}
		                                    } finally {
		                                        // The stream is closed on every exit path, including
		                                        // the early returns for cancel and mismatch.
		                                        if (dis != null) {
		                                            dis.close();
		                                        }
		                                    }
	                                    }
	                                }
		                        } catch (IOException e) {
		                            e.printStackTrace();
		                            return "zip file exception second: " + e.getMessage() + ": " + apkNumber;
		                        }
	               			}

               				// set flag that we don't need to verify this obb anymore
               				File f = new File(getVerifyLogFilename(fileName));
				        	// The marker is written after the file passes its check or when it
				        	// already had one; if writing it fails, only a log line is written and
				        	// the task still succeeds, so the file is checked again next time.
				        	Log.d(TAG, "creating verify log file: " + getVerifyLogFilename(fileName));
               				try {
								f.createNewFile();
							}
							catch (IOException e) {
								Log.e(TAG, "error creating verify log file: " + getVerifyLogFilename(fileName));
							}
	               			// apk verified
	               			apkNumber += 1;
			   			}
		            }

		            return "";
				}

	
	            @Override
	            protected void onPostExecute(String result) {
	                if (result.length() == 0) {
	                	Log.e(TAG,"obbs are valid");
	                	OriginNativeActivity.nativeActivity.startOrigin();
	                } else {
	                	Log.e(TAG, "obb is invalid");
	                	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_OBB_VERIFICATION) + result);
	                }
	                super.onPostExecute(result);
	            }
	          	 	
		 	};
		 	validationTask.execute(new Object());
        }
    }
    
    /**
     * Returns true as soon as any expansion file lacks its verify marker, and false when all have
     * one or when the helper returns no files.
     */
    public boolean checkIfVerifyNeeded()
    {
        File testfile;
        String[] obbFiles = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), obbMainVersion, obbPatchVersion);
        for (int i = 0; i < obbFiles.length; i++)
        {
            testfile = new File(getVerifyLogFilename(obbFiles[i]));
            Log.v(TAG, "testing if file is verified: " + testfile + " " + (testfile.exists() ? "yes" : "no"));

            if (!testfile.exists())
            {
            	return true;
            }
        }
        return false;
    }
    
    /**
     * Same test as checkIfVerifyNeeded but with the unpack markers ending in .log.
     */
    public boolean checkIfUnpackNeeded()
    {
        File testfile;
        String[] obbFiles = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), obbMainVersion, obbPatchVersion);
        for (int i = 0; i < obbFiles.length; i++)
        {
            testfile = new File(getUnpackLogFilename(obbFiles[i]));
            Log.v(TAG, "testing if file is unpacked: " + testfile + " " + (testfile.exists() ? "yes" : "no"));

            if (!testfile.exists())
            {
            	return true;
            }
        }
        return false;
    }
    
	/**
	 * Extracts every expansion file that lacks an unpack marker into the resource directory, then
	 * deletes top-level files that filelist.txt does not name. Runs in an AsyncTask; true from the
	 * worker starts the game, false shows the unpack error.
	 */
	public void unpack() {
		// Download and verification both show as 100% while unpacking.
		OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onUnpackProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
            protected Boolean doInBackground(Object... params) {
    			long timeStart = System.currentTimeMillis();
    			String[] obbFiles = FMHelpers.getAPKExpansionFiles(OriginNativeActivity.nativeActivity.getApplicationContext(), obbMainVersion, obbPatchVersion);

		     	// Names are joined to this path by plain concatenation, so the resource directory
		     	// string has to end with a separator.
		     	String path = OriginNativeActivity.getResourceDir();
		        String zipname;

	            // count the entries of all obbs that still have to be unpacked
	            int totalProgress = 0;
		        // Counts the entries of the files still to unpack, giving the total for the
		        // progress bar; a file that cannot be opened as a zip ends the task with false.
		        for (int i = 0; i < obbFiles.length; i++) {
		        	File testfile = new File(getUnpackLogFilename(obbFiles[i]));
		            if (!testfile.exists())
		            {
		            	zipname = obbFiles[i];
		   				try {
		   					ZipFile zf = new ZipFile(zipname);
		   					totalProgress += zf.size();
		   					zf.close();
		   				} catch (IOException e) {
		                        e.printStackTrace();
		                        return false;
		                }	                    
		            }
	            }
	            
	            for (int i = 0; i < obbFiles.length; i++) {
	                // Checked again before each file: once all markers exist, the remaining files
	                // are skipped and the task succeeds.
	                if (!checkIfUnpackNeeded()) {
	                	return true;
	                }
	                
	                // if already unpacked, then don't unpack anymore
	                boolean alreadyUnpackedThisObb = false;
	                File testfile = new File(getUnpackLogFilename(obbFiles[i]));
	                if (testfile.exists())
	                {
	                	alreadyUnpackedThisObb = true;
	                }
	                
	                // now actually do the unpacking
                    zipname = obbFiles[i];
            		Log.v(TAG, "looking at obb file: " + zipname + ", already unpacked: " + (alreadyUnpackedThisObb ? "yes" : "no"));
                    if (!alreadyUnpackedThisObb)
                    {                        
                    	// try-with-resources closes the stream on both normal exit and exceptions.
                    	try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipname))))
                    	{
                            int currentFilesProcessed = 0;
                            
                            ZipEntry ze = null;
                            byte[] buffer = new byte[1024];
                            int count;
                            String filename;
                            FileOutputStream fout;
                            // The separator is added so that a sibling directory whose name starts
                            // with the same text does not pass the prefix test below.
                            String canonicalResourceDir = new File(path).getCanonicalPath() + File.separator;
                            
                            while ((ze = zis.getNextEntry()) != null) {
								// One progress step per entry, including directories and skipped
								// entries, matching the ZipFile.size() count above.
								currentFilesProcessed += 1;
								DownloadProgressInfo progress = new DownloadProgressInfo(
										totalProgress,
										currentFilesProcessed,
										0,
										0
								 );
								publishProgress(progress);
								
								filename = ze.getName();
								// never write outside of the resource directory
								if (!new File(path+filename).getCanonicalPath().startsWith(canonicalResourceDir)) {
									// The entry name resolves outside the resource directory, for
									// example through ".." parts, so it is not written.
									Log.e(TAG, "unpack - skipping entry outside resource dir: " + filename);
									continue;
								}
								if (ze.isDirectory()) {
									Log.v(TAG, "unpack - make dir: " + filename);
									File dir = new File(path+filename);
									// mkdirs also creates any missing parent directories; the
									// result is not checked.
									dir.mkdirs();
									continue;
								}
								
								Log.v(TAG, "unpack: " + filename);
								// FileOutputStream replaces an existing file of the same name.
								fout = new FileOutputStream(path+filename);
								
								// read the zip entry and write it to the file
								try {
									// read() returns -1 at the end of the current entry, which
									// ends the copy for this file.
									while ((count = zis.read(buffer)) > 0) {
										fout.write(buffer, 0, count);
									}
								} finally {
									fout.close();
								}
                            }
                            // Runs after the last entry; getNextEntry has already closed each
                            // earlier entry.
                            zis.closeEntry();
                            zis.close();
                    	} catch (IOException e) {
                    		e.printStackTrace();
        					// Any read or write error fails the whole unpack, and no marker is
        					// written for this file, so it is unpacked again next time.
        					return false;
                    	}
                    	     
                    	// set flag that we don't need to unpack anymore
    	   				File f = new File(getUnpackLogFilename(obbFiles[i]));
    		        	// The marker is written only after every entry of this file has been
    		        	// extracted.
    		        	Log.d(TAG, "creating unpack log file: " + getUnpackLogFilename(obbFiles[i]));
    		        	try { 
    		        		f.createNewFile();
    					} catch (IOException e) {
    		        		Log.e(TAG, "unpacked successfully, but there was an error creating the log file");
    		        		OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_CREATING_UNPACK_LOG));
    						// The files are in place, but without the marker they would be
    						// unpacked again on the next run, so this counts as a failure.
    						return false;
    					}                            
	                }
            	}

			    // read the list of files that belong to the resources
     			Set<String> allFiles = new HashSet<>();
     			// Each trimmed line of filelist.txt is the name of a file that must be kept.
     			BufferedReader reader = null;
     			try {
     				reader = new BufferedReader(new FileReader(new File(path + "filelist.txt")));
     				String line;
     				while ((line = reader.readLine()) != null) {
     					allFiles.add(line.trim());
     				}
     			} catch (IOException e) {
     				e.printStackTrace();
     				// null switches off the deletion step below, so a missing or unreadable list
     				// never removes files.
     				allFiles = null; // the list is unknown: keep every file
     			} finally {
     				if (reader != null) {
     					try {
     						reader.close();
     					} catch (IOException e) {
     						e.printStackTrace();
     					}
     				}
     			}

			    // delete files in the resource directory that are not in filelist.txt
		     	File[] dirFiles = (new File(path)).listFiles();
			     // Only regular files directly in the resource directory are checked;
			     // subdirectories and their contents are left alone.
			     for (int i = 0; i < dirFiles.length; ++i) {
			     	if (dirFiles[i].isFile())
			     	{
			     		String filename = dirFiles[i].getName();
				     	// Text after the last dot; a name without a dot yields the whole name.
				     	// filelist.txt itself and the .log unpack markers are always kept.
				     	String ext = filename.substring(filename.lastIndexOf('.') + 1);
				     	if (filename.equals("filelist.txt") || ext.equals("log")) {
			     			continue;
			     		}
				     	
			     		// Names containing .pvr are cut right after the last .pvr before lookup.
			     		// Example: "atlas.pvr.gz" is looked up as "atlas.pvr", and "atlas.pvrz"
			     		// also as "atlas.pvr".
			     		int idx = -1;
				     	if ((idx = filename.lastIndexOf(".pvr")) != -1) {
				     		// cut off anything after the .pvr extension
				     		idx += 4;
				     		if (idx < filename.length())
				     			filename = filename.substring(0, idx);
				     	}
				     	
			     		if (allFiles != null && !allFiles.contains(filename))
					     {
			     			Log.v(TAG, "deleting unused asset file: " + dirFiles[i].getName());
			     			// The result of delete() is ignored; a file that cannot be deleted
			     			// just stays.
			     			dirFiles[i].delete();
					     }
			     	}
			     }

                // show the progress for at least two seconds
                long timeEnd = System.currentTimeMillis();
                // Example: if unpacking took 500 ms, the worker sleeps 1500 ms more so the
                // progress screen stays up for two seconds.
                if (timeEnd - timeStart < 2000) {
	                  	try {
	          			Thread.sleep(2000 - (timeEnd - timeStart));
	          		} catch (InterruptedException e) {
	          			e.printStackTrace();
	          		}
                }

                return true;
	        }
            
	        @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                	Log.v(TAG, "done unpacking");
                    OriginNativeActivity.nativeActivity.startOrigin();
                } else {
                	Log.e(TAG, "error unpacking");
                    OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_UNPACKING_FILES));
                }
                super.onPostExecute(result);
            }
		};
		validationTask.execute(new Object());
	}
	
	/**
	 * True only if both the main and the patch file exist under their expected names with exactly
	 * the size given in xAPKS; it stops at the first file that fails.
	 */
	public boolean expansionFilesDelivered()
    {
        for (XAPKFile xf : xAPKS)
        {
            String fileName = Helpers.getExpansionAPKFileName(OriginNativeActivity.nativeActivity, xf.mIsMain, xf.mFileVersion);
            boolean fileExists = Helpers.doesFileExist(OriginNativeActivity.nativeActivity, fileName, xf.mFileSize, false);
            Log.v(TAG, "testing if obb file exists: " + fileName + ", size: " + xf.mFileSize + ", exists: " + fileExists);
            if (!fileExists)
            {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Wraps the service messenger in a proxy, then hands the service this client's messenger so
	 * that state and progress callbacks reach this object; mDownloaderClientStub must already be
	 * set by download().
	 */
	@Override
	public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// States are handled only while a file is still missing or wrongly sized, or when the
		// state is STATE_COMPLETED; other late callbacks after delivery change nothing on screen.
		if (!expansionFilesDelivered() || newState == IDownloaderClient.STATE_COMPLETED) {
	        Resources res = OriginNativeActivity.nativeActivity.getApplicationContext().getResources();
	        // Turns the state code into its text resource; the text is only logged, while the
	        // screen shows the messages below.
	        String statusText = res.getString(Helpers.getDownloaderStringResourceIDFromState(newState));
	        Log.i(TAG, "set state: " + newState + " " + statusText);
	        switch (newState) {
	            case IDownloaderClient.STATE_IDLE:
	                Log.i(TAG, "set download state: idle");
	                break;
	            case IDownloaderClient.STATE_FETCHING_URL:
	                Log.i(TAG, "set download state: fetching url");
	                break;
	            case IDownloaderClient.STATE_CONNECTING:
			    	OriginNativeActivity.showObbMessage("Connecting...");
	                Log.i(TAG, "set download state: connecting");
	                break;
	            case IDownloaderClient.STATE_DOWNLOADING:
	                Log.i(TAG, "set download state: downloading");
	                break;
	
	            case IDownloaderClient.STATE_FAILED_CANCELED:
	                Log.i(TAG, "set download state: STATE_FAILED_CANCELED");
			    	// Each failure and pause state shows the generic error with the numeric state
			    	// code added, so the user can report which one it was.
			    	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
	                break;
	            case IDownloaderClient.STATE_FAILED:
	                Log.i(TAG, "set download state: STATE_FAILED");
			    	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
	                break;
	            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
	                Log.i(TAG, "set download state: STATE_FAILED_FETCHING_URL");
			    	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
	                break;
	            case IDownloaderClient.STATE_FAILED_UNLICENSED:
	                Log.i(TAG, "set download state: STATE_FAILED_UNLICENSED");
			    	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
	                break;
	            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
	                Log.i(TAG, "set download state: paused");
			    	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
	                break;
	            case IDownloaderClient.STATE_PAUSED_ROAMING:
	                Log.i(TAG, "set download state: paused roaming");
			    	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
	                break;
	            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
	                Log.i(TAG, "set download state: sdcard unavailable");
			    	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
	                break;
	            case IDownloaderClient.STATE_COMPLETED:
	                Log.i(TAG, "set download state: done downloading");
	            	// Verification starts on the first completion callback only; later ones just
	            	// log.
	            	if (!downloadFinished) {
	            		downloadFinished = true;
	            		verifyObb();
	            	}
	                break;
	            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
	            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
	                Log.i(TAG, "set download state: need permission");
			    	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " " + newState);
	                break;
	
	            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
	                Log.i(TAG, "set download state: network unavailable");
			    	// The only state with its own message: the network is unavailable.
			    	OriginNativeActivity.showObbTryAgainMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_WIFI_REQUIRED));
	                break;
			}
		}
    }

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Multiplying before dividing keeps integer precision. Example: 50 MB done of 200 MB gives
		// 5000/200 = 25%.
		OriginNativeActivity.showObbMessage(getProgressString(progress.mOverallProgress * 100 / progress.mOverallTotal, 0, 0));
		Log.v(TAG, AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "% " + progress.mOverallTotal / (1024 * 1024) + " MB");
	}

	/**
	 * A null update shows verification at 0%; otherwise verification progress is done entries
	 * times 100 divided by total entries.
	 */
	private void onVerifyProgress(DownloadProgressInfo progress) {
		if (progress == null) {
			OriginNativeActivity.showObbMessage(getProgressString(100, 0, 0));
		} else {
			OriginNativeActivity.showObbMessage(getProgressString(100, progress.mOverallProgress * 100 / progress.mOverallTotal, 0));
		}
	}

	/**
	 * A null update shows the unpack screen with no progress; otherwise the entry share is
	 * computed the same way as for verification.
	 */
	private void onUnpackProgress(DownloadProgressInfo progress) {
		if (progress == null) {
			OriginNativeActivity.showObbMessage(getProgressString(100, 100, 0));
		} else {
			OriginNativeActivity.showObbMessage(getProgressString(100, 100, progress.mOverallProgress * 100 / progress.mOverallTotal));
		}
	}

	/**
	 * Builds two text lines, the downloading label with its percentage and the verifying label
	 * with its percentage, each ending in a newline.
	 */
	private String getProgressString(long downloadProgress, long verifyProgress, long unpackProgress) {
		String result = AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_DOWNLOADING_FILES) + downloadProgress + "%\n";
		result += AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_VERIFYING_FILES) + verifyProgress + "%\n";
		return result;
	}
	
	
	/**
	 * Marker path is the resource directory plus the OBB name, its modification time in
	 * milliseconds and ".verified". Example: main.obb with time 1234 gives
	 * "main.obb1234.verified"; a replaced file gets a new time, so it is checked again.
	 */
	private String getVerifyLogFilename(String obb)
	{
		File zipfile = new File(obb);
        String path = OriginNativeActivity.getResourceDir();
        
        return path + zipfile.getName() + zipfile.lastModified() + ".verified";
	}
	
	/**
	 * Same naming as the verify marker but ending in ".log"; the cleanup step always keeps files
	 * with that extension.
	 */
	private String getUnpackLogFilename(String obb)
	{
		File zipfile = new File(obb);
        String path = OriginNativeActivity.getResourceDir();
        
        return path + zipfile.getName() + zipfile.lastModified() + ".log";
	}
	
	/**
     * Used by the file delivery system to store information about an OBB file.
     */
    private static class OBBFile {
        /** The version of the expansion file */
        public final int mainVersion;
        /** The size of the expansion file. */
        public final long mainSize;
        /** The version of the patch file */
        public final int patchVersion;
        /** The size of the patch file. */
        public final long patchSize;

        /**
         * Holds the four values for one texture format; they are read once when the class is
         * initialized.
         */
        OBBFile(int _version, long _size, int _patchVersion, long _patchSize)
        {
            mainVersion = _version;
            mainSize = _size;
            patchVersion = _patchVersion;
            patchSize = _patchSize;
        }
    }

    /**
     * Used by the file delivery system to store information about a XAPK file.
     */
    private static class XAPKFile
    {
        /**
         * Main or patch
         */
        public final boolean mIsMain;

        /**
         * File Version
         */
        public final int mFileVersion;

        /**
         * File Size (bytes)
         */
        public final long mFileSize;

        /**
         * isMain selects the main or patch name in Helpers.getExpansionAPKFileName; fileSize must
         * match the file length exactly for expansionFilesDelivered to accept it.
         */
        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

}
