/*
 * Wraps the Google Play Games client for a native game: sign-in, achievements, leaderboards,
 * real-time multiplayer rooms and snapshot cloud saves, with every outcome reported to native code
 * through static OriginJNIFunctions calls. The constructor builds one GoogleApiClient and makes
 * this object its connection listener, so logIn leads to onConnected, which loads the player and
 * friends list and registers for invitations. A room starts with automatch or joinInvitationMatch,
 * gets its id in onRoomCreated and its participants in onRoomConnected, and is torn down by
 * endMatch and then onLeftRoom. onLeftRoom also replays any create or join request queued while a
 * leave was in progress. Cloud saves write a snapshot on an AsyncTask and loads read it in a
 * result callback; uploadResultsPending and downloadBusy make overlapping requests fail with
 * CLOUD_BUSY.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the client and room listener interfaces itself, so this single instance is passed as
 * the callback target to the client builder, every RoomConfig and every leave call.
 */
public class FMGoogleApi
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
RoomUpdateListener, RealTimeMessageReceivedListener,
RoomStatusUpdateListener, OnInvitationReceivedListener
{

	public static final String TAG = "googleapi";


	// google play services api
	public GoogleApiClient			googleApiClient;
	 
	
	// properties
	public int MAX_KEYS									= 4;
	/**
	 * Nonzero while a cloud save is running; saveToCloud rejects new saves until the background
	 * task resets it to 0.
	 */
	public int uploadResultsPending						= 0;
	/**
	 * Read by processUploadResults: -1 means no error was recorded, and any other value is sent to
	 * native code as the cloud event.
	 */
	public int uploadErrorType							= -1;
	/**
	 * processUploadResults reports success when this equals numBytesToUpload.
	 */
	public int numBytesUploaded							= 0;
	public int numBytesToUpload							= 0;
	
	/**
	 * Set in onConnected and cleared on suspension; onRoomConnected and sendMatchData compare its
	 * player id to tell the local player apart from remote ones.
	 */
	private Player currentPlayer						= null;
	/**
	 * Holds the Play Games player id after onConnected, but onRoomConnected replaces it with the
	 * local participant id of the room, and getCurrentPlayerId returns whichever was stored last.
	 */
	private String currentPlayerId						= null;
	/**
	 * Null whenever no room exists; set by updateCurrentRoom and cleared by onLeftRoom or
	 * appCloseManualOnLeftRoom. hasMatch, automatch and endMatch all branch on it.
	 */
	private String currentRoomId						= null;
	/**
	 * Defaults to 2 and is overwritten in updateCurrentRoom; waitingForMorePlayers compares the
	 * participant count against it.
	 */
	private int currentRoomMinPlayers					= 2;
	/**
	 * Participant ids of the current room, refreshed by updateMatchPlayers; null before
	 * onRoomConnected and after leaving.
	 */
	private ArrayList<String> currentParticipantIds		= null;
	/**
	 * Maps each participant id to its Player; a value may be null, and every lookup in this class
	 * checks for that.
	 */
	private HashMap<String, Player> currentPlayers		= null;
	/**
	 * Set by endMatch and cleared in onLeftRoom; it tells onLeftRoom that the leave was requested
	 * and tells onRoomCreated to leave a room that is still being created.
	 */
	private boolean leavingRoom							= false;
	/**
	 * Time endMatch started leaving; automatch and endMatch treat leavingRoom as still in progress
	 * only within 5000 ms of it.
	 */
	private long leavingRoomTime						= 0;
	/**
	 * True only between onRoomConnected and the next leave, so hasMatch is false while a room is
	 * created but not yet connected.
	 */
	private boolean currentRoomConnected				= false;
	/**
	 * True from a create or join call until onRoomCreated, onRoomConnected or onLeftRoom; endMatch
	 * uses it to defer cancelling a room that has no id yet.
	 */
	private boolean pendingRoomCreation					= false;                  
	/**
	 * When set, onLeftRoom calls automatch again with the four recreate fields below.
	 */
	private boolean tryToCreateRoomOnLeave				= false;
	private String[] recreatePlayersToInvite			= null;
	private int recreateMinPlayers						= 0;
	private int recreateMaxPlayers						= 0;
	private int recreateGroupId							= 0;
	/**
	 * When set, onLeftRoom calls joinInvitationMatch with recreateInvitationId; an automatch
	 * request queued at the same time takes priority.
	 */
	private boolean tryToCreateInvitationRoomOnLeave	= false;
	private String recreateInvitationId					= "";
	
	/**
	 * True from the start of loadFromCloud until its result callback finishes.
	 */
	public boolean downloadBusy							= false;
	/**
	 * Set in onConnected and cleared on suspension or successful sign-out; most public methods
	 * check both this and googleApiClient.isConnected().
	 */
	public boolean connected							= false;
	/**
	 * Records the sign-in state the caller asked for: true after logIn, false after logOut.
	 */
	public boolean shouldBeLoggedIn;
	/**
	 * Starts true because the builder already registered this object through
	 * addConnectionCallbacks; the flag keeps register and unregister from being applied twice.
	 */
	private boolean registeredCallbacks					= true;
	

	/**
	 * Needs OriginNativeActivity.nativeActivity to be set before construction. Requests the Games
	 * and Drive APIs with the games scope and the Drive app-folder scope, which the snapshots API
	 * used for cloud saves requires.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	FMGoogleApi()
	{
        // activity, connection callbacks, connection failed listener
        googleApiClient = new GoogleApiClient.Builder(OriginNativeActivity.nativeActivity).
                addApi(Games.API).
                addApi(Drive.API).addScope(Games.SCOPE_GAMES).addScope(Drive.SCOPE_APPFOLDER).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                build();
	}
	
	
	public void registerCallbacks()
	{
		if(registeredCallbacks == false)
		{
			registeredCallbacks = true;
			googleApiClient.registerConnectionCallbacks(this);
		}
	}
	
	public void unregisterCallbacks()
	{
		if(registeredCallbacks == true)
		{
			registeredCallbacks = false;
			googleApiClient.unregisterConnectionCallbacks(this);		
		}
	}
	
	/**
	 * Returns an empty string rather than null when no player is signed in, so native code always
	 * receives a string.
	 */
	public String getCurrentPlayerName()
	{
		String name = "";
		
		if(currentPlayer != null)
			name = currentPlayer.getDisplayName();
		
		return name;
	}
	
	public String getCurrentPlayerId()
	{
		String pid = "";
		
		if(currentPlayerId != null)
			pid = currentPlayerId;
		
		return pid;
	}

	

	/**
	 * Re-registers the connection callbacks that logOut removes, then connects; the result arrives
	 * later in onConnected or onConnectionFailed.
	 */
	public void logIn()
	{
		Log.d(TAG, "logging in");
		shouldBeLoggedIn = true;
		registerCallbacks();
		googleApiClient.connect();
	}
	
	
	/**
	 * Ends any match first, while the client can still send the leave. The client is disconnected
	 * and callbacks unregistered only after sign-out succeeds; on failure the client stays
	 * connected and the connected flag is unchanged.
	 */
	public void logOut()
	{
	    Log.d(TAG, "logging out");
	    shouldBeLoggedIn = false;
	    endMatch();
	    Games.signOut(googleApiClient).setResultCallback(
	    		new ResultCallback<com.google.android.gms.common.api.Status>()
	        {
            	public void onResult(com.google.android.gms.common.api.Status result)
            	{
            		if (result.isSuccess())
            		{
            			Log.e(TAG, "logged out successfully");
            			FMGoogleApi.this.connected = false;
            			googleApiClient.disconnect();
            			unregisterCallbacks();
            			OriginJNIFunctions.originLogOutPlayer();
            		}
            		else
            		{
            			Log.e(TAG, "error logging out");
            		}
                }
            }
        );
	}
	
	
	public void showAchievements()
	{
		// Both checks are needed: the flag tracks what this class saw in its callbacks, while
		// isConnected reflects the client's current state.
		if(!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to showAchievements, but not connected to google play services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see achievements!", true);
			return;
		}
		
		Log.d(TAG, "showing achievements");
	    Intent achIntent = Games.Achievements.getAchievementsIntent(googleApiClient);
	    OriginNativeActivity.nativeActivity.startActivityForResult(achIntent, OriginNativeActivity.ACHIEVEMENT_INTENT);
	}
	
	
	/**
	 * An empty or null id is ignored silently. The percent is passed as the step count of an
	 * incremental achievement, and at 100 or above the achievement is also unlocked explicitly.
	 */
	public void reportAchievement(String achievementId, int percent)
	{
		if(achievementId == null || achievementId.length() == 0)
			return;
		
		if(!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to reportAchievement, but not connected to google play services");
			return;
		}
		
		Log.d(TAG, "reporting achievement: " + achievementId + " : " + percent + "%");
		
		Games.Achievements.setSteps(googleApiClient, achievementId, percent);
		if(percent >= 100)
		{
			Games.Achievements.unlock(googleApiClient, achievementId);
		}
	}
	
	
	public void showLeaderboard(String id)
	{
		if(id == null)
			return;
		
		if(!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to showLeaderboard, but not connected to Google Play Services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to view leaderboards!", true);
			return;
		}
		else
		{
			// A null id is ignored, but an empty string opens the list of all leaderboards instead
			// of a single one.
			if(id.equals(""))
			{
				Log.d(TAG, "showing all leaderboards");
			    Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient);
				OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.LEADERBOARD_INTENT);
			}
			else
			{
				Log.d(TAG, "showing leaderboard: " + id);
				Intent intent = Games.Leaderboards.getLeaderboardIntent(googleApiClient, id);
				OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.LEADERBOARD_INTENT);
			}
		}
	}
	
	public void reportScore(String id, int score)
	{
		if(!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to reportScore, but not connected to google play services");
			return;
		}
		
		// Unlike the other checks this runs after the connection test, so a disconnected client
		// logs only the connection error.
		if(id == null || id.length() == 0)
		{
			Log.e(TAG, "trying to reportScore, but leaderboard id is null: " + id);
			return;
			
		}
		else
		{
			Log.d(TAG, "reporting score: " + id + " : " + score);
			Games.Leaderboards.submitScore(googleApiClient, id, score);
		}
	}
	
	
	
	
	
	public void showInvitations()
	{
		if(!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to showInvites, but not connected to google play services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see invitations!", true);
			return;
		}
		
	    Intent intent = Games.Invitations.getInvitationInboxIntent(googleApiClient);
	    OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.INVITATIONS_INTENT);
	}
	
	
	
	/**
	 * A room that is created but not yet connected counts as no match, so sendMatchData refuses to
	 * send until onRoomConnected has run.
	 */
	public boolean hasMatch()
	{
		return (currentRoomId != null) && currentRoomConnected;
	}
	
	/**
	 * Must only be called while currentParticipantIds is set, that is after updateMatchPlayers;
	 * the participant count includes the local player.
	 */
	public boolean waitingForMorePlayers()
	{
		Log.e(TAG, "CHECK: " + currentParticipantIds.size() + " < " + recreateMinPlayers);
		return (currentParticipantIds.size() < currentRoomMinPlayers);
	}

	
	public void automatch(String[] playersToInvite, int minPlayers, int maxPlayers, int groupId)
	{
		// When disconnected it starts a reconnect but still returns without creating a room, so
		// the caller must request the match again after logging in.
		if(!connected || !googleApiClient.isConnected())
		{
			googleApiClient.connect();
			Log.e(TAG, "trying to automatch, but not connected to google play services");
			OriginNativeActivity.showToast("Error: You must be logged in.", true);
			return;
		}
		
		// Within 5 seconds of endMatch the arguments are queued and onLeftRoom replays them; after
		// 5 seconds the old leave is assumed finished and creation proceeds.
		if(leavingRoom && ((System.currentTimeMillis()-leavingRoomTime) < 5000))
		{
			Log.d(TAG, "trying to create a match, but currently leaving a room. will try to create once old room is done");
			tryToCreateRoomOnLeave = true;
			recreatePlayersToInvite = playersToInvite;
			recreateMinPlayers = minPlayers;
			recreateMaxPlayers = maxPlayers;
			recreateGroupId = groupId;			
			return;
		}
		
		// Only one room at a time; a second request while a room exists is dropped without being
		// queued.
		if(currentRoomId != null)
		{
			Log.d(TAG, "trying to create a match, but already have room");
			return;
		}

		// Player counts include the local player, so one is subtracted to get opponents, and each
		// bound is clamped to the range 1 to 3.
		int numOpponentsMin = minPlayers-1;
		int numOpponentsMax = maxPlayers-1;
			
		if(numOpponentsMin < 1)
			numOpponentsMin = 1;
		else if(numOpponentsMin > 3)
			numOpponentsMin = 3;
		
		if(numOpponentsMax < 1)
			numOpponentsMax = 1;
		else if(numOpponentsMax > 3)
			numOpponentsMax = 3;
		
		// Invited players use up opponent slots. Example: minPlayers 2, maxPlayers 4 with one
		// invite gives min 1, max 3 minus 1 = 2. With minPlayers 4, maxPlayers 4 and three
		// invites, max becomes 0 and min is lowered to 0, so no auto-match criteria are added.
		int numPlayersToInvite = playersToInvite.length;
		numOpponentsMax = numOpponentsMax - numPlayersToInvite;
		
		if(numOpponentsMax < numOpponentsMin)
			numOpponentsMin = numOpponentsMax;
		
		Log.e(TAG, "matching:");
		Log.e(TAG, "   group id: " + groupId);
		for(int i=0; i<playersToInvite.length; i++)
		{
			Log.e(TAG, "   inviting: " + playersToInvite[i]);
		}
		Log.e(TAG, "   automatching: num opponents: " + numOpponentsMin + " - " + numOpponentsMax);
		
		// The groupId becomes the room variant, so auto-matching only pairs players who asked for
		// the same variant.
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this).
				setMessageReceivedListener(this).
				setRoomStatusUpdateListener(this).
				setVariant(groupId);
		
		if(numPlayersToInvite > 0)
			roomConfigBuilder.addPlayersToInvite(playersToInvite);
		
		if(numOpponentsMin > 0)
		{
			// The final 0 is the exclusive-role bit mask, so no role restriction is applied to
			// auto-matched players.
			Bundle am = RoomConfig.createAutoMatchCriteria(numOpponentsMin, numOpponentsMax, 0);
			roomConfigBuilder.setAutoMatchCriteria(am);
		}
		
		// The outcome arrives through onRoomCreated and then onRoomConnected, both of which clear
		// pendingRoomCreation.
		currentRoomConnected = false;
		pendingRoomCreation = true;
		Games.RealTimeMultiplayer.create(googleApiClient, roomConfigBuilder.build());
	}
	
	
	/**
	 * Three paths: while a leave is in progress the invitation is queued for onLeftRoom; with an
	 * existing room it is queued and the room is left; otherwise the invitation is accepted now.
	 */
	public void joinInvitationMatch(String invitationId)
	{
		Log.d(TAG, "joining invitation match: " + invitationId);
		if(leavingRoom)
		{
			Log.d(TAG, "trying to join an invitation match, but currently leaving a room. will try to create once old room is done");
			tryToCreateInvitationRoomOnLeave = true;
			recreateInvitationId = invitationId;			
		}
		else if(currentRoomId != null)
		{
			Log.d(TAG, "trying to join an invitation match, but already have room. leave room, then join");
			tryToCreateInvitationRoomOnLeave = true;
			recreateInvitationId = invitationId;
			// endMatch sets leavingRoom, so onLeftRoom treats the leave as requested and then
			// calls this method again with the stored id.
			endMatch();
		}
		else
		{
			RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this).
					setMessageReceivedListener(this).
					setRoomStatusUpdateListener(this).
					setInvitationIdToAccept(invitationId);
			currentRoomConnected = false;
			pendingRoomCreation = true;
			Games.RealTimeMultiplayer.join(googleApiClient, roomConfigBuilder.build());
		}
	}
	
	
	/**
	 * A repeat call within 5 seconds of a leave does nothing. With no room id, a pending creation
	 * is marked for cancellation once onRoomCreated supplies the id; otherwise the room is left
	 * and onLeftRoom finishes the cleanup.
	 */
	public void endMatch()
	{
		Log.d(TAG, "ending global match...");
		if(leavingRoom && ((System.currentTimeMillis()-leavingRoomTime) < 5000))
		{
			Log.d(TAG, "api end match, but already leaving room.");
			return;
		}
		else if(currentRoomId == null)
		{
			// currently matching, but functionally there is no room
			if(pendingRoomCreation)
			{
				Log.d(TAG, "api end match, but room has not been created yet. Will cancel once room is created.");
				leavingRoomTime = System.currentTimeMillis();
				leavingRoom = true;
			}
			else
			{
				Log.d(TAG, "api end match, but matching has not been started");
			}
			return;
		}
		else
		{
			leavingRoomTime = System.currentTimeMillis();
			leavingRoom = true;
			currentRoomConnected = false;
			Games.RealTimeMultiplayer.leave(googleApiClient, this, currentRoomId);
		}
	}
	

	
	
	/**
	 * Needs a connected room. With reliable delivery, each recipient gets its own message; a null
	 * recipient list means every participant, and the local player is always skipped. Unreliable
	 * delivery with no list uses a single broadcast to the others.
	 */
	public void sendMatchData(byte[] data, boolean reliable, String[] recipients)
	{
		if(!hasMatch())
		{
			Log.e(TAG, "error, trying to send data but current room is null");
			return;
		}
		
		if(reliable)
		{
			int numPlayersToSendTo = currentParticipantIds.size();
			if(recipients != null)
				numPlayersToSendTo = recipients.length;			
			
			for(int i=0; i<numPlayersToSendTo; i++)
			{
				String pid;
				if(recipients == null)
					pid = currentParticipantIds.get(i);
				else
					pid = recipients[i];
					
				Player p = currentPlayers.get(pid);
				// A participant whose Player is null is treated as remote and is sent to;
				// currentPlayer must be non-null here, which onConnected ensures.
				boolean isCurrentPlayer = (p!=null && p.getPlayerId().equals(currentPlayer.getPlayerId()));
				
				if(isCurrentPlayer == false)
				{
					// The sent callback is empty, so delivery failures of reliable messages are
					// not reported.
					Games.RealTimeMultiplayer.sendReliableMessage(googleApiClient, new RealTimeMultiplayer.ReliableMessageSentCallback()
					{
						@Override
						public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) 
						{
						}
					}, data, currentRoomId, pid);
				}
			}		
		}
		else
		{
			if(recipients == null)
			{
				Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(googleApiClient, data, currentRoomId);
			}
			else
			{
				// Only reached with a non-null recipient list, so the count is always
				// recipients.length.
				int numPlayersToSendTo = currentParticipantIds.size();
				if(recipients != null)
					numPlayersToSendTo = recipients.length;			
				
				for(int i=0; i<numPlayersToSendTo; i++)
				{
					String pid;
					if(recipients == null)
						pid = currentParticipantIds.get(i);
					else
						pid = recipients[i];
						
					Player p = currentPlayers.get(pid);
					boolean isCurrentPlayer = (p!=null && p.getPlayerId().equals(currentPlayer.getPlayerId()));
					
					if(isCurrentPlayer == false)
					{
						Games.RealTimeMultiplayer.sendUnreliableMessage(googleApiClient, data, currentRoomId, pid);
					}
				}
			}
		}
	}
	
	
	
	
	/**
	 * Location of a local save file in the resource directory; loadFromCloud hands its contents
	 * over when no snapshot exists yet.
	 */
	private String getOldCloudDataFilePath()
	{
		return OriginNativeActivity.getResourceDir()+"/oldCloud.dat";
	}
	
	private boolean oldCloudDataExists()
	{
		File testfile = new File(getOldCloudDataFilePath());
		return testfile.exists(); 
	}
	
	private void deleteLocalOldCloudData()
	{
		File toDelete = new File(getOldCloudDataFilePath());
		toDelete.delete();
	}
	
	
	/**
	 * Checks in order: connection, a size limit of 1024*1024 = 1,048,576 bytes, then whether a
	 * save is already running; each failure is reported as a cloud event instead of throwing.
	 */
	public void saveToCloud(byte[] dataToSave, boolean immediate)
	{
		if(!connected)
		{
			Log.e(TAG, "trying to save to cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_NOT_AVAILABLE);
			return;
		}
		else if(dataToSave.length > (1024*1024))
		{
			Log.e(TAG, "trying to save to cloud, but data is more than 1 MB");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DATA_TOO_LARGE);
			return;			
		}
		else if(uploadResultsPending > 0)
		{
			Log.e(TAG, "trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_BUSY);
			return;
		}

		Log.d(TAG, "saving to cloud: " + dataToSave.length + " bytes");
		
		uploadResultsPending = MAX_KEYS;
		uploadErrorType = -1;
		numBytesUploaded = 0;
		numBytesToUpload = dataToSave.length;
        // One snapshot write is now outstanding; the background task resets this to 0 whichever
        // way the write ends.
        uploadResultsPending = 1;
        
		// An AsyncTask is used because the await() calls below block, and a blocking await must
		// not run on the main thread.
		AsyncTask<Void, Void, Boolean> migrateTask = new AsyncTask<Void, Void, Boolean>()
		{
			
			@Override
			protected void onPreExecute() 
			{
	    		Log.d(TAG, "starting cloud save");
			}
			
			@Override
			protected Boolean doInBackground(Void... params) 
			{
				// Open the save snapshot, creating it if it doesn't exist yet.
				Snapshots.OpenSnapshotResult open = Games.Snapshots.open(googleApiClient, OriginNativeActivity.getAppId(), true).await();
				
				// Check the result of our Open.
				if (!open.getStatus().isSuccess()) 
				{
					Log.e(TAG, "Could not open Snapshot for migration.");
				}
				
				// When the open fails the snapshot can be null, which sends the task to the error
				// branch below.
				Snapshot migrateSnapshot = open.getSnapshot();
				if(migrateSnapshot != null && migrateSnapshot.getSnapshotContents() != null)
				{
					// Write the new save data to the snapshot.
					migrateSnapshot.getSnapshotContents().writeBytes(dataToSave);						
					// Create the change list
					SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().fromMetadata(migrateSnapshot.getMetadata()).
							// Set the Descriptor of the Save-game.
							setDescription(OriginNativeActivity.getAppName()).
							// Set the play-time.
							setPlayedTimeMillis(0)
							.build();
					// Commit and close the snapshot, waiting for the result.
					Snapshots.CommitSnapshotResult commit = Games.Snapshots.commitAndClose(googleApiClient, migrateSnapshot, metadataChange).await();
					if (!commit.getStatus().isSuccess()) 
					{
						Log.e(TAG, "Failed to commit Snapshot.");
						OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR);
					} 
					else
					{
						OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_SUCCESSFUL);
					}
					
					// Cleared after either commit outcome so the next saveToCloud is accepted.
					uploadResultsPending = 0;
					
					 
				}
				else
				{
					Log.e(TAG, "snapshot is null");
					OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR);
					uploadResultsPending = 0;
				}
				return true;
			}
		};
		migrateTask.execute();
	}
	
	
	
	
	/**
	 * Opens without creating the snapshot, so a missing save returns STATUS_SNAPSHOT_NOT_FOUND
	 * instead of an empty snapshot. The callback always clears downloadBusy, and every branch
	 * except the last delivers data rather than an error event.
	 */
	public void loadFromCloud()
	{
		if(!connected)
		{
			Log.e(TAG, "trying to load from cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_NOT_AVAILABLE);
			return;
		}
		else if(downloadBusy)
		{
			Log.e(TAG, "trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_BUSY);
			return;
		}
		
    	Log.d(TAG, "starting cloud load");
    	this.downloadBusy = true;

		PendingResult<Snapshots.OpenSnapshotResult> pendingResult = Games.Snapshots.open(googleApiClient, OriginNativeActivity.getAppId(), false);
        ResultCallback<Snapshots.OpenSnapshotResult> callback = new ResultCallback<Snapshots.OpenSnapshotResult>()
        {
        	public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult)
        	{
                if (openSnapshotResult.getStatus().isSuccess())
                {
                	// If reading fails, an empty array is still delivered as the cloud data.
                	byte[] data = new byte[0];
                	
                	try
                	{
                		data = openSnapshotResult.getSnapshot().getSnapshotContents().readFully();
                	}
                	catch (IOException e)
                	{
                	    Log.e(TAG, "Exception reading snapshot: " + e.getMessage());
                	}
                	// The snapshot was only read, so it is closed without committing anything.
                	Games.Snapshots.discardAndClose(googleApiClient, openSnapshotResult.getSnapshot());

               		OriginJNIFunctions.originOnCloudData(data);
                }
                else if(openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND)
            	{
                	// new cloud save doesnt exist yet. if the old one does, hand its data over instead
                	if(oldCloudDataExists())
                	{
                		Log.d(TAG, "new cloud is empty, but has old cloud data");
                		File file = new File(getOldCloudDataFilePath());
                		// The buffer is sized to the file length; if reading fails, the array is
                		// still delivered, filled with zeros at that length.
                		byte[] fileData = new byte[(int)file.length()];
                		try
                		{
                		    DataInputStream dis = new DataInputStream(new FileInputStream(file));
                		    dis.readFully(fileData);
                		    dis.close();
                		}
                		catch (FileNotFoundException e)
                		{
                		    e.printStackTrace();
                		}
                		catch (IOException e)
                		{
                		    e.printStackTrace();
                		}

                		OriginJNIFunctions.originOnCloudData(fileData);
                	}
                	else
                	{
                		// Neither save exists, so an empty array is delivered through the data
                		// callback rather than an error event.
                		byte[] data = new byte[0];
                		OriginJNIFunctions.originOnCloudData(data);
                	}
            	}
                else if(openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
            	{
                	// there was a conflict. just return whatever is in all of them
                	byte[] data = new byte[0];
                	
                	try
                	{
                		data = openSnapshotResult.getSnapshot().getSnapshotContents().readFully();
                	}
                	catch (IOException e)
                	{
                	    Log.e(TAG, "Exception reading snapshot: " + e.getMessage());
                	}
                	Games.Snapshots.discardAndClose(googleApiClient, openSnapshotResult.getSnapshot());
                	
               		OriginJNIFunctions.originOnCloudData(data);
                }
                else
                {
                	Log.e(TAG, "cloud save fail: " + openSnapshotResult.getStatus().getStatusCode() + " : " + openSnapshotResult.getStatus().getStatusMessage());
                	OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_DOWNLOAD_ERROR);
                }
                downloadBusy = false;
            }
        };
        pendingResult.setResultCallback(callback);
    }
	
	
	
	/**
	 * Acts only once no results are pending. Success is checked first, so a recorded error is
	 * reported only when the byte counts differ. Example: 0 bytes to upload and 0 uploaded reports
	 * success even when uploadErrorType is set.
	 */
	private void processUploadResults()
	{
		if(uploadResultsPending <= 0)
		{
        	if(numBytesUploaded == numBytesToUpload)
        	{
        		OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_SUCCESSFUL);
        	}
        	else if(uploadErrorType != -1)
        	{
        		OriginJNIFunctions.originOnCloudEvent(uploadErrorType);
        	}
        	else
        	{
        		Log.e(TAG, "num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
        		OriginJNIFunctions.originOnCloudEvent(OriginNativeActivity.CLOUD_UPLOAD_ERROR);
        	}
		}
	}
	
	
	
	@Override
	public void onConnected(Bundle connectionHint)
	{	
		Log.d(TAG, "connected to google api");
		
		// Set before the native callback below, so native code that calls back into this class
		// right away passes the connection checks.
		this.connected = true;

		// retrieve the current player
		currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
    	currentPlayerId = currentPlayer.getPlayerId();

    	OriginJNIFunctions.originOnPlayerAuthenticated();
    	
   		Log.d(TAG, "local player: " + currentPlayerId + ", " + currentPlayer.getDisplayName());
		
		Log.d(TAG, "loading friends list...");
		// Requests up to 25 invitable players per page; false allows cached data to be used
		// instead of forcing a reload.
		Games.Players.loadInvitablePlayers(googleApiClient, 25, false).setResultCallback(
				new ResultCallback<Players.LoadPlayersResult>()
        {
        	public void onResult(Players.LoadPlayersResult result)
        	{
        		Log.d(TAG, "loaded friends list result: " + result.toString());  
        		Log.d(TAG, "loaded friends list result: " + result.getStatus()); 
        		if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)
        		{
        			Log.e(TAG, "error loading friends list: " + result.getStatus().getStatusCode() + ", " + result.getStatus());
        		}
        		else
        		{
        			ArrayList<String> friendIds = new ArrayList<String>();
        			ArrayList<String> friendNames = new ArrayList<String>();
        			for(Player p : result.getPlayers())
        			{
        				String pId = p.getPlayerId();
        				String pName = p.getDisplayName();
        				
        				if(pId != null && pName != null)
        				{
        					// After NFKD decomposition this strips combining marks, modifier
        					// letters and modifier symbols; the ASCII round trip then replaces any
        					// remaining non-ASCII character with '?'. Example: "José" decomposes
        					// to "Jose" plus a combining accent, which is removed, giving "Jose".
        					String regex = "[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+";

        					try
        					{
        						pId = Normalizer.normalize(pId, Normalizer.Form.NFKD);
        						pId = new String(pId.replaceAll(regex, "").getBytes("ascii"), "ascii");

        						pName = Normalizer.normalize(pName, Normalizer.Form.NFKD);
        						pName = new String(pName.replaceAll(regex, "").getBytes("ascii"), "ascii");
        					}
        					catch(UnsupportedEncodingException e)
        					{
        						Log.e(TAG, "error normalizing friend names");
        					}
        					
	        				Log.d(TAG, "got friend from api: " + pId + ", " + pName);
	        				friendIds.add(pId);
	        				friendNames.add(pName);        					
        				}
        			}
        			
        			String[] friendIdsArray = friendIds.toArray(new String[friendIds.size()]);
        			String[] friendNamesArray = friendNames.toArray(new String[friendNames.size()]);
        			// Both lists always grow together, so their lengths match; the sync is skipped
        			// when no friend was loaded.
        			if(friendIdsArray != null && friendNamesArray != null)
        			{
        				if(friendIdsArray.length > 0 && friendNamesArray.length > 0)
        				{
        					if(friendIdsArray.length == friendNamesArray.length)
        					{
        						OriginJNIFunctions.originSyncFriendsList(friendIdsArray, friendNamesArray);
        					}
        				}
        			}        			
        		}
            }
        });

		
		
	    // Invitations received while the app runs arrive in onInvitationReceived.
	    Games.Invitations.registerInvitationListener(googleApiClient, this);
		
		
		
		
	    // When the app was launched from an invitation, the hint carries it and it is forwarded to
	    // native code along with its variant.
	    if (connectionHint != null)
	    {
	      Invitation inv = connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
	      if (inv != null)
	      {
	    	Log.d(TAG, "started by invite: " + inv.getInvitationId() + ", " + inv.getVariant());
	    	OriginJNIFunctions.originOnReceivedInvite(inv.getInvitationId(), inv.getVariant());
	      }
	    }
	}
	
	
	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.d(TAG, "connection suspended");
		
		// A suspension is handled like a logout: the player is cleared and native code is told the
		// player logged out.
		this.connected = false;
		currentPlayer = null;
		currentPlayerId = null;
		
		OriginJNIFunctions.originLogOutPlayer();
	}

	
	
	
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.d(TAG, "connection failed");
		// The flag on the activity keeps a second resolution or error dialog from starting while
		// one is already showing. The resolution's result is delivered to the activity under
		// REQUEST_RESOLVE_ERROR.
		if (OriginNativeActivity.nativeActivity.resolvingGoogleApiError == false)
		{
			if(result.hasResolution())
			{
				try
			    {
					Log.d(TAG, "error when trying to connect, but google play services can resolve it");
			    	OriginNativeActivity.nativeActivity.resolvingGoogleApiError = true;
			    	result.startResolutionForResult(OriginNativeActivity.nativeActivity, OriginNativeActivity.REQUEST_RESOLVE_ERROR);
			    } 
				catch (IntentSender.SendIntentException e) 
	      		{
				    // There was an error with the resolution intent. Try again.
					googleApiClient.connect();
	      		}
			}
			else 
			{
	    		GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), OriginNativeActivity.nativeActivity, 0).show();
				Log.e(TAG, "developer error when trying to connect: " + result.toString());

	    		// Also set after an error dialog, so later failures do not show it again until the
	    		// activity clears the flag.
	    		OriginNativeActivity.nativeActivity.resolvingGoogleApiError = true;
			}
		}
	}

	
	
	/**
	 * Any non-OK status ends the match with an error and leaves the room state as it was. On
	 * success it fills the room and player state and sends native code the remote participants;
	 * the local player's entry is used to replace currentPlayerId and sync the local player.
	 */
	@Override
	public void onRoomConnected(int statusCode, Room room)
	{
		pendingRoomCreation = false;
		if (statusCode != GamesStatusCodes.STATUS_OK)
		{
			Log.e(TAG, "onRoomConnected, error: " + statusCode);
			OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
			return;
		}
		
		Log.d(TAG, "onRoomConnected: " + room.getRoomId());

		updateCurrentRoom(room);
		updateMatchPlayers(room);
		
		
		currentRoomConnected = true;

		int numPlayers = currentParticipantIds.size();
		// Sized for everyone but the local player, which must appear exactly once among the
		// participants. Example: three participants give two slots each.
		String[] ids = new String[numPlayers-1];
		String[] playerIds = new String[numPlayers-1];
		String[] displayNames = new String[numPlayers-1];
		
		int i=0;

		for(String id : room.getParticipantIds())
		{
			Player p = currentPlayers.get(id);
			boolean isCurrentPlayer = (p!=null && p.getPlayerId().equals(currentPlayer.getPlayerId()));
			
			if(isCurrentPlayer == false)
			{
				ids[i] = id;
				// The display name comes from the room participant, so it exists even when the
				// Player is null; the player id is then an empty string.
				displayNames[i] = room.getParticipant(id).getDisplayName();
				playerIds[i] = ((p==null) ? "" : p.getPlayerId());
				i++;
			}
			else
			{
				currentPlayerId = id;
				OriginJNIFunctions.originSyncLocalPlayer(currentPlayerId, currentPlayer.getDisplayName()); 
			}
		}		
		
		OriginJNIFunctions.originOnRoomConnected(ids, displayNames, playerIds);
	}
	
	
	
	
	
	/**
	 * Clears all room state. If leavingRoom is false the leave was not requested and native code
	 * is told the match ended with an error. At most one queued request is replayed afterwards,
	 * automatch first.
	 */
	@Override
	public void onLeftRoom(int statusCode, String roomId)
	{
		pendingRoomCreation = false;
		currentRoomId = null;
		currentParticipantIds = null;
		currentPlayers = null;
		currentRoomConnected = false;
		
		if(leavingRoom == false)
		{
			Log.d(TAG, "onLeftRoom (disconnect event)");
			OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
		}
		else
		{
			Log.d(TAG, "onLeftRoom (endMatch was manually called)");
			leavingRoom = false;
		}
		
		if(tryToCreateRoomOnLeave)
		{
			Log.d(TAG, "pending a recreate, so restart match");
			tryToCreateRoomOnLeave = false;
			automatch(recreatePlayersToInvite, recreateMinPlayers, recreateMaxPlayers, recreateGroupId);
		}
		else if(tryToCreateInvitationRoomOnLeave)
		{
			Log.d(TAG, "pending a recreate, so restart invitation match");
			tryToCreateInvitationRoomOnLeave = false;
			joinInvitationMatch(recreateInvitationId);
		}
	}
	
	
	/**
	 * Resets the same room state as onLeftRoom and also drops both queued requests, without
	 * notifying native code or replaying anything.
	 */
	public void appCloseManualOnLeftRoom()
	{
		pendingRoomCreation = false;
		currentRoomId = null;
		currentParticipantIds = null;
		currentPlayers = null;
		currentRoomConnected = false;
		
		leavingRoom = false;
		tryToCreateRoomOnLeave = false;
		tryToCreateInvitationRoomOnLeave = false;
	}
	
	
	
	
	
	/**
	 * Records the room id but not its participants, which arrive in onRoomConnected; if endMatch
	 * was called during creation, the room is left as soon as its id is known.
	 */
	@Override
	public void onRoomCreated(int statusCode, Room room)
	{
		pendingRoomCreation = false;
		if (statusCode != GamesStatusCodes.STATUS_OK)
		{
			Log.e(TAG, "onRoomCreated, error: " + statusCode);
			OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
			return;
		}
		
		Log.d(TAG, "onRoomCreated: " + room.getRoomId());
		
		updateCurrentRoom(room);
		currentParticipantIds = null;
		currentRoomConnected = false;
		
		if(leavingRoom)
		{
			Log.d(TAG, "match was cancelled before room finished getting created, so leaving room now");
			currentRoomConnected = false;
			Games.RealTimeMultiplayer.leave(googleApiClient, this, currentRoomId);
		}
	}
	
	
	

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message)
	{
		// Forwards the sender's participant id and the raw payload without interpreting it.
		OriginJNIFunctions.originOnMatchDataReceived(message.getSenderParticipantId(), message.getMessageData());
	}
	
	
	@Override
	public void onConnectedToRoom(Room room)
	{
		Log.d(TAG, "onConnectedToRoom");
	}
	
	
	@Override
	public void onDisconnectedFromRoom(Room room)
	{
		Log.d(TAG, "onDisconnectedFromRoom");
	}
	
	@Override
	public void onPeerDeclined(Room room, List<String> participantIds)
	{
		Log.d(TAG, "onPeerDeclined");
	}
	
	
	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds)
	{
		Log.d(TAG, "onPeerInvitedToRoom");
	}
	
	
	@Override
	public void onPeerJoined(Room room, List<String> participantIds)
	{
		Log.d(TAG, "onPeerJoined");

		
		for(String arg : participantIds)
		{
			Log.d(TAG, "peer joined: " + arg);
		}
	}
	
	
	@Override
	public void onPeerLeft(Room room, List<String> participantIds)
	{
		Log.d(TAG, "onPeerLeft");

		
		for(String pId : participantIds)
		{
			Log.d(TAG, "peer left: " + pId);
		}
	}
	
	
	@Override
	public void onPeersConnected(Room room, List<String> participantIds)
	{
		Log.d(TAG, "onPeersConnected");

		
		for(String pId : participantIds)
		{
			Log.d(TAG, "peer connected: " + pId);
			// Each peer state change is forwarded before the participant list is refreshed.
			OriginJNIFunctions.originPlayerChangedState(pId, OriginNativeActivity.PLAYER_STATE_CONNECTED);
		}
		updateMatchPlayers(room);
	}
	
	
	@Override
	public void onPeersDisconnected(Room room, List<String> participantIds)
	{
		Log.d(TAG, "onPeersDisconnected");

		
		for(String pId : participantIds)
		{
			Log.d(TAG, "peer disconnected: " + pId);
			OriginJNIFunctions.originPlayerChangedState(pId, OriginNativeActivity.PLAYER_STATE_DISCONNECTED);
		}
		updateMatchPlayers(room);
	}

	
	@Override
	public void onP2PConnected(String participantId)
	{
		Log.d(TAG, "onP2PConnected");
	}
	
	
	@Override
	public void onP2PDisconnected(String participantId)
	{
		Log.d(TAG, "onP2PDisconnected");
	}
	
	@Override
	public void onRoomAutoMatching(Room room)
	{
		Log.d(TAG, "onRoomAutoMatching");
	}
	
	@Override
	public void onRoomConnecting(Room room)
	{
		Log.d(TAG, "onRoomConnecting");
	}
	
	
	@Override
	public void onInvitationReceived(Invitation invitation)
	{
		Log.d(TAG, "got invitation: " + invitation.getInvitationId());
		// Opens the invitation inbox at once; if disconnected, showInvitations shows a toast
		// instead.
		showInvitations();
	}
	
	@Override
	public void onInvitationRemoved(String invitationId)
	{
		
	}
	
	
	public void onPause()
	{
	}
	
	
	public void onResume()
	{
	}
	

	
	
	/**
	 * Rebuilds the participant list and the id-to-Player map from scratch on each call, so
	 * departed participants do not linger.
	 */
	private void updateMatchPlayers(Room room)
	{
		// update the room's participants
		currentParticipantIds = room.getParticipantIds();
		currentPlayers = new HashMap<String, Player>();
		for(String id : currentParticipantIds)
		{
			currentPlayers.put(id, room.getParticipant(id).getPlayer());
		}
		
		if(waitingForMorePlayers())
		{
			Log.e(TAG, "still waiting");
		}
	}
	
	/**
	 * Rooms without auto-match criteria, such as invitation-only rooms, keep a minimum of 2.
	 * Otherwise the value comes from EXTRA_MIN_AUTOMATCH_PLAYERS in the criteria, which automatch
	 * filled with numOpponentsMin; for example, a minimum of 1 opponent stores 1.
	 */
	private void updateCurrentRoom(Room room)
	{
		currentRoomId = room.getRoomId();
		currentRoomMinPlayers = 2;
		
		Bundle automatchCriteria = room.getAutoMatchCriteria();
		if(automatchCriteria != null)
			currentRoomMinPlayers = automatchCriteria.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS);
	}

	
}
