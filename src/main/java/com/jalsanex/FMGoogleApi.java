/*
 * Bridges the native game to Google Play Games and Play Store services. It checks for Play
 * Services and prompts for them, shows and updates achievements and leaderboards, launches the
 * in-app review flow, and saves or loads one cloud snapshot named by the app id. Any operation
 * that needs an account first asks the shared FMGoogleApiAuth whether it is connected, and results
 * go back to native code through OriginJNIFunctions callbacks rather than return values. The three
 * Play Games clients are created lazily against OriginNativeActivity.nativeActivity and dropped in
 * onDisconnected, so they are rebuilt after the next sign-in. Cloud saves and loads each keep a
 * busy marker that is set before the asynchronous task starts and cleared in its last listener, so
 * a second request made meanwhile is rejected with CLOUD_BUSY.
 */
package com.jalsanex;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obritra.FMGoogleApiAuthInterface;
import com.obritra.FMGoogleApiInterface;
import com.obritra.OriginJNIFunctions;
import com.obritra.OriginNativeActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.IOException;

public class FMGoogleApi implements FMGoogleApiInterface {
	
	public static final String TAG = "googleapi";
	
	private static FMGoogleApi instance;
	
	public int MAX_KEYS;
	/**
	 * Count of outstanding upload steps. saveToCloud refuses to start while it is above zero, and
	 * each terminal path of the upload listeners sets it back to 0.
	 */
	public int uploadResultsPending;
	/**
	 * -1 means no error has been recorded. processUploadResults passes any other value to native
	 * code as the event type.
	 */
	public int uploadErrorType;
	/**
	 * processUploadResults treats an upload as successful only when this equals numBytesToUpload.
	 */
	public int numBytesUploaded;
	public int numBytesToUpload;
	
	/**
	 * True from the start of loadFromCloud until its completion listener runs. A load requested in
	 * between is rejected with CLOUD_BUSY.
	 */
	public boolean downloadBusy;
	
	private AchievementsClient achievementsClient;
    private LeaderboardsClient leaderboardsClient;
    private SnapshotsClient snapshotsClient;
	
    /**
     * Constructing the auth object also initializes the Play Games SDK against
     * OriginNativeActivity.nativeActivity, so that activity must already be set when this class is
     * built.
     */
    public FMGoogleApiAuth googleAuth;
    
	public FMGoogleApi() {
		instance = this;
		MAX_KEYS = 4;
		uploadResultsPending = 0;
		uploadErrorType = -1;
		numBytesUploaded = 0;
		numBytesToUpload = 0;
		downloadBusy = false;
		googleAuth = new FMGoogleApiAuth();
		
		achievementsClient = null;
        leaderboardsClient = null;
        snapshotsClient = null;
	}
	
	/**
	 * Returns true only when the availability check reports ConnectionResult.SUCCESS.
	 * showErrorDialog only decides whether the failure code is logged, and the check is run a
	 * second time to get that code.
	 */
	public boolean isGooglePlayServicesAvailable(Activity activity,boolean showErrorDialog) {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)!=ConnectionResult.SUCCESS) {
			if (showErrorDialog) {
				Log.e(TAG,"google play services unavailable..."+GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity));
			}
			return false;
		}
		return true;
	}
	
	public void promptForGooglePlayServicesDownload() {
		// makeGooglePlayServicesAvailable may show the system's install or enable prompt. On
		// success the activity is flagged and goes on to its permission checks. A failed task and
		// a thrown error both show the required-services dialog.
		GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(OriginNativeActivity.nativeActivity).addOnCompleteListener(
				new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							Log.d(TAG,"google api is available, proceed");
							OriginNativeActivity.gotGooglePlayServicesDone = true;
							OriginNativeActivity.nativeActivity.googleApiIsAvailableCheckPermissions();
						} else {
							OriginNativeActivity.nativeActivity.showGooglePlayServicesRequiredDialog();
						}
					}
				}
		).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				OriginNativeActivity.nativeActivity.showGooglePlayServicesRequiredDialog();
			}
		});
	}
	
	@Override
	public FMGoogleApiAuthInterface getAuth() {
		return googleAuth;
	}
	
	@Override
	public void showReviewPrompt(Activity activity) {
		// The review flow takes two asynchronous steps. requestReviewFlow obtains a ReviewInfo,
		// and launchReviewFlow starts on the native activity only if that request succeeds. A
		// failed request is only logged, so the caller gets no result either way.
		final ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				if (task.isSuccessful()) {
					ReviewInfo reviewInfo = task.getResult();
					Log.d("reviewprompt", "review prompt success: "+reviewInfo.toString());
					manager.launchReviewFlow(OriginNativeActivity.nativeActivity, reviewInfo);
				} else {
					Log.d("reviewprompt", "review prompt failure");
				}
			}
		});
	}

	//-------------------------------------------------------------------------------------
	// show achievements and leaderboards
	
	private AchievementsClient getAchievementsClient() {
        // Each getter creates its client on first use and caches it. onDisconnected clears the
        // cache, so the next call binds a fresh client to the current activity.
        if (achievementsClient==null)
            achievementsClient = PlayGames.getAchievementsClient(OriginNativeActivity.nativeActivity);
        return achievementsClient;
    }
    private LeaderboardsClient getLeaderboardsClient() {
        if (leaderboardsClient==null)
            leaderboardsClient = PlayGames.getLeaderboardsClient(OriginNativeActivity.nativeActivity);
        return leaderboardsClient;
    }
    private SnapshotsClient getSnapshotsClient() {
        if (snapshotsClient==null)
            snapshotsClient = PlayGames.getSnapshotsClient(OriginNativeActivity.nativeActivity);
        return snapshotsClient;
    }

	@Override
	public void onDisconnected() {
	    // clear references to clients so they are recreated on next use
		achievementsClient = null;
		leaderboardsClient = null;
		snapshotsClient = null;
		// Native code is told the player logged out only after the cached clients are cleared.
		// FMGoogleApiAuth._disconnect calls this method after resetting its own player state.
		OriginJNIFunctions.originLogOutPlayer();
	}
	
	public void showAchievements() {
		if (!googleAuth.isConnected()) {
			Log.e(TAG,"trying to showAchievements, but not connected to google play services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see achievements!",true);
			return;
		}
		Log.d(TAG,"showing achievements");
		// The intent arrives asynchronously. It is started for result with ACHIEVEMENT_INTENT, so
		// the activity can recognize the return.
		getAchievementsClient()
        .getAchievementsIntent()
        .addOnSuccessListener(new OnSuccessListener<Intent>() {

            @Override
            public void onSuccess(Intent intent) {
                OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.ACHIEVEMENT_INTENT);
            }
        });
	}
	public void reportAchievement(String id, int percentCompletion) {
		// A null or empty id is dropped before the connection check, so it is not even logged.
		if (id==null || id.length()==0) return;
		if (!googleAuth.isConnected()) {
			Log.e(TAG,"trying to reportAchievement, but not connected to google play services");
			return;
		}
		
		Log.d(TAG,"reporting achievement: "+id+" : "+percentCompletion+"%");
		
		// percentCompletion is passed straight through as the step count. For example, 100 sets
		// 100 steps and then also unlocks the achievement, while 99 only sets 99 steps.
		getAchievementsClient().setSteps(id, percentCompletion);
		if (percentCompletion>=100) {
		    getAchievementsClient().unlock(id);
		}
		
	}
	
	public void showLeaderboard(String id) {
	    // Null is ignored, but the empty string has a meaning: below it selects the screen that
	    // lists all leaderboards.
	    if (id==null) return;
			
		if (!googleAuth.isConnected()) {
			Log.e(TAG,"trying to showLeaderboard, but not connected to Google Play Services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to view leaderboards!",true);
			return;
		}
		
		if (id.equals("")) { // if no leaderboard is supplied, show all of them
		    Log.d(TAG,"showing all leaderboards");
            getLeaderboardsClient()
            .getAllLeaderboardsIntent()
            .addOnSuccessListener(new OnSuccessListener<Intent>() {

                @Override
                public void onSuccess(Intent intent) {
                    OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.LEADERBOARD_INTENT);
                }
            });
		    
		} else {
		    Log.d(TAG,"showing leaderboard: "+id);
            getLeaderboardsClient()
            .getLeaderboardIntent(id)
            .addOnSuccessListener(new OnSuccessListener<Intent>() {

                @Override
                public void onSuccess(Intent intent) {
                    OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.LEADERBOARD_INTENT);
                }
            });
		}
	}
	public void reportScore(String id, int score) {
		if (!googleAuth.isConnected()) {
			Log.e(TAG,"trying to reportScore, but not connected to google play services");
			return;
		}
		// The connection is checked before the id here, the reverse of reportAchievement, so an
		// empty id sent while disconnected logs only the connection error.
		if (id==null || id.length()==0) {
			Log.e(TAG,"trying to reportScore, but leaderboard id is null: "+id);
			return;
		}
		Log.d(TAG,"reporting score: "+id+" : "+score);
		// Only the call is made; the returned task is not observed.
		getLeaderboardsClient().submitScore(id, score);
	}
	
	//----------------------------------------------------
	// turn-based multiplayer
	@Override
	public void appCloseManualOnLeftRoom() {
	    // implementation not needed
	}
	@Override
	public void sendMatchData(byte[] buf, boolean reliable, String[] intendedRecipientIds) {
        // implementation not needed
	}
	@Override
    public void endMatch() {
        // implementation not needed
    }
	@Override
	public void automatch(String[] invitedPlayerIds, int randomAutoMatches, int minOpponents, int maxOpponents) {
	    // implementation not needed
	}
	/**
	 * No match is ever active, so both of these queries report false.
	 */
	@Override
	public boolean hasMatch() {
		return false;
	}
	@Override
	public boolean waitingForMorePlayers() {
		return false;
	}
	@Override
	public void joinInvitationMatch(String match_id) {
	    // implementation not needed
	}
	@Override
	public void showInvitations() {
	    // implementation not needed
	}
	
	//----------------------------------------------------------------------
	// save to cloud
	
	public void saveToCloud(final byte[] data,boolean deleteOldCloudDataIfPresent) {
		// Each early return reports its own event type to native code and leaves
		// uploadResultsPending unchanged.
		if (!googleAuth.isConnected()) {
			Log.e(TAG,"trying to save to cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_NOT_AVAILABLE,1);
			return;
		}
		// 1024*1024 is 1,048,576 bytes. A buffer of exactly that size is accepted; one byte more
		// is rejected with CLOUD_DATA_TOO_LARGE.
		if (data.length>1024*1024) { // maximum is 1 mb of data
			Log.e(TAG,"trying to save to cloud, but data is more than 1 MB");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DATA_TOO_LARGE,2);
			return;
		}
		// A value above zero means an earlier save has not yet reached a terminal listener.
		if (uploadResultsPending>0) {
			Log.e(TAG,"trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_BUSY,3);
			return;
		}
		Log.d(TAG,"saving to cloud: "+data.length+" bytes");
		
		uploadResultsPending = MAX_KEYS; // reset
		uploadErrorType = -1;
		numBytesUploaded = 0;
		numBytesToUpload = data.length;

		// From here until a listener sets it back to 0, the value 1 marks this save as in flight.
		uploadResultsPending = 1;
		
        // The snapshot is named by the app id and is created if absent (second argument true), so
        // each app uses a single save slot.
        getSnapshotsClient()
                .open(OriginNativeActivity.getAppId(), true)
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        SnapshotsClient.DataOrConflict<Snapshot> result;
                        // getResult throws RuntimeExecutionException when the open task failed.
                        // That case becomes a CLOUD_UPLOAD_ERROR event and clears the busy marker.
                        try {
	                    	result = task.getResult();
	                    } catch (RuntimeExecutionException ex) {
	                    	OriginJNIFunctions.originLogBugReportLow("cloud: RuntimeExecutionException trying to get result from cloud upload");
	                    	Log.e(TAG,"RuntimeExecutionException trying to get result from cloud upload");
	                    	OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR,12);
	                    	uploadResultsPending = 0;
	                    	return;
	                    }
                    	if (result==null) {
	                    	Log.e(TAG,"null task result");
	                    	OriginJNIFunctions.originLogBugReportLow("cloud: null task result");
	                    	OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR,13);
	                    	uploadResultsPending = 0;
	                    	return;
	                    }
                        Snapshot snapshot;
                        // On a conflict the conflicting snapshot is taken and overwritten with the
                        // new data. The two versions are not merged.
                        if (result.isConflict()) {
							// There was a conflict; grab it
							snapshot = result.getConflict().getSnapshot();
						} else {
	                       snapshot = result.getData();
						}
                        
                        // Each failure branch resets uploadResultsPending to 0 before returning.
                        // Without that reset, every later save would be rejected as busy.
                        if (snapshot==null || snapshot.getSnapshotContents()==null) {
                        	Log.e(TAG,"snapshot is null");
                        	OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR,4);
                        	uploadResultsPending = 0;
                        	return;
                        }
                        
                        // writeBytes replaces the snapshot contents with the whole buffer.
                        snapshot.getSnapshotContents().writeBytes(data);
                    	
                        // Metadata is copied from the existing snapshot, then the description is
                        // set to the app name and the played time to 0.
                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                        								.fromMetadata(snapshot.getMetadata())
                                                        .setDescription(OriginNativeActivity.getAppName())
                                                        .setPlayedTimeMillis(0)
                                                        .build();
                        
                        // Only the commit result decides success. Native code gets
                        // CLOUD_UPLOAD_SUCCESSFUL or CLOUD_UPLOAD_ERROR here, and the busy marker
                        // is cleared in both cases.
                        getSnapshotsClient().commitAndClose(snapshot, metadataChange)
                                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {

                                    @Override
                                    public void onComplete(Task<SnapshotMetadata> task) {
                                    	if (!task.isSuccessful()) {
    										Log.e(TAG,"failed to commit Snapshot.");
    										OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR,5);
    									} else {
    										OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_SUCCESSFUL,0);
    									}
                                    	uploadResultsPending = 0;
                                    }
                                });
                    } 
           });
		
	}
	
	public void loadFromCloud() {
		if (!googleAuth.isConnected()) {
			Log.e(TAG,"trying to load from cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_NOT_AVAILABLE,6);
			return;
		}
		// downloadBusy is separate from uploadResultsPending, so a load can run while a save is in
		// progress.
		if (downloadBusy) {
			Log.e(TAG,"trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_BUSY,7);
			return;
		}
		Log.d(TAG,"starting cloud load");

		downloadBusy = true;
		
		// Opens the same app-id snapshot without creating it (second argument false). The
		// continuation turns the open result into bytes: an empty array means nothing could be
		// read, and null means a failure.
		getSnapshotsClient().open(OriginNativeActivity.getAppId(),false,3)
						.continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>,byte[]>() {
							@Override
							public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
								if (task.isSuccessful()) {
									// The finally block discards and closes the snapshot after the
									// read, whether or not readFully threw, because a load has
									// nothing to commit.
									Snapshot s = task.getResult().getData();
									
									// An IOException while reading yields this empty array instead
									// of an error, so native code receives zero bytes.
									byte[] emptyBytes = new byte[0];
									
									try {
										return s.getSnapshotContents().readFully();
									} catch (IOException e) { // snapshot contents could not be read
										Log.e(TAG,"Exception reading snapshot: "+e.getMessage());
										return emptyBytes;
									} finally {
										getSnapshotsClient().discardAndClose(s);
									}
									
								} else {
									// handle snapshot error, including checking for null: a failed open has no result
									Snapshot s = task.getException() == null ? task.getResult().getData() : null;
									
									// When the failed task carries an exception, s is null, and
									// the load ends with an empty array rather than an error
									// event.
									if (s==null) { // no snapshot, return empty data
										return new byte[0];
									} 
									
									else if (task.getResult().isConflict()) {
										// In the conflict case the data snapshot s is read and
										// discarded in the same way as in the success branch.
										byte[] emptyBytes = new byte[0];
										
										try {
											return s.getSnapshotContents().readFully();
										} catch (IOException e) { // snapshot contents could not be read
											Log.e(TAG,"Exception reading snapshot: "+e.getMessage());
											return emptyBytes;
										} finally {
											getSnapshotsClient().discardAndClose(s);
										}
									} else {
										Log.e(TAG,"cloud save fail: "+task.getException().toString());
										// Null marks a real failure; the listener below maps it to
										// CLOUD_DOWNLOAD_ERROR.
										return null;
									}									
								}
							}							
						})
						.addOnCompleteListener(new OnCompleteListener<byte[]>() {
							@Override
							public void onComplete(Task<byte[]> task) {
								// This is cleared before anything else, so every outcome below
								// frees the slot for the next load.
								downloadBusy = false;
								byte[] data = null;
								try {
									// If the continuation threw, getResult here rethrows it
									// wrapped in RuntimeExecutionException.
									data = task.getResult();
								} catch (RuntimeExecutionException ex) {
									Log.e(TAG,"cloud load fail: RuntimeExecutionException: "+task.getException().toString());
									OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_ERROR,8);
									return;
								}
								if (data==null) {
									Log.e(TAG,"cloud load fail: null result: "+task.getException());
									OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_ERROR,9);
									return;
								}
								// Empty arrays also reach native code here, so zero bytes arrive
								// whenever no snapshot could be read.
								OriginJNIFunctions.originOnCloudData(data);
							}
						});
	}
	
	//----------------------------------------------------------------------
	
	@Override
	public void onResume() {
		// Only a user who asked to log in and has not logged out is rechecked on resume.
		// refreshLogInStatus never shows the sign-in UI.
		if (googleAuth.shouldBeLoggedIn()) {
			googleAuth.refreshLogInStatus();
		}
	}
	
	@Override
	public void onPause() {
		
	}
	
	//----------------------------------------------------------------------------
	// error recovery 
	
	private String getOldCloudDataFilePath() {
		// A fixed file name inside the activity's resource directory.
		return OriginNativeActivity.getResourceDir() + "/oldCloud.dat";
	}
	private boolean oldCloudDataExists() {
		File f = new File(getOldCloudDataFilePath());
		return f.exists();
	}
    private void deleteLocalOldCloudData() {
    	 File f = new File(getOldCloudDataFilePath());
    	 f.delete();
    }
   
	//----------------------------------------------------------------------------
    
    private void processUploadResults() {
    	// Nothing happens while steps are still pending. Once the count is 0, it reports success
    	// if the byte counts match, otherwise the recorded error type, otherwise a generic upload
    	// error.
    	if (uploadResultsPending>0)  {
    		return;
    	}
    	if (numBytesUploaded==numBytesToUpload) {
	    	OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_SUCCESSFUL,0);
    	} else {
    		// For example, 500 of 1000 bytes uploaded with uploadErrorType still -1 takes the
    		// generic CLOUD_UPLOAD_ERROR branch below.
    		if (uploadErrorType!=-1) {
    			OriginJNIFunctions.originLogBugReportLow("cloud: upload error: "+uploadErrorType);
    			OriginJNIFunctions.originOnCloudEvent(uploadErrorType,10);
    		} else {
    			OriginJNIFunctions.originLogBugReportLow("cloud: num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
    			Log.e(TAG,"num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
    			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR,11);
    		}
    	}
    }
    
}
