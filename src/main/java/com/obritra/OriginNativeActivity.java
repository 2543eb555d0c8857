/*
 * Hosts the native game engine inside a NativeActivity and serves as the Java half of its bridge.
 * The static methods here are what native code calls to reach the platform, and OriginJNIFunctions
 * carries results and events back into native code. Loading the class links the native libraries.
 * onCreate builds the shared dialogs, the network callback and the service wrappers. onStart and
 * onResume then walk a boot chain: Play services check, permission check, expansion-file download
 * or verify, and finally startOrigin. Nearly all state is static and reached through
 * nativeActivity, so every static helper depends on onCreate having run first, and UI work is
 * posted with runOnUiThread.
 */
package com.obritra;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.obritra.game.AppVars;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OriginNativeActivity extends NativeActivity {
    /**
     * Assigned first thing in onCreate. Every static helper below reaches the activity through
     * this field, so none of them may be called before onCreate has run.
     */
    public static OriginNativeActivity nativeActivity;
    /**
     * Guards startOrigin so the native start happens once per process. Both onStart and onResume
     * can walk the boot chain, so without this guard the engine could be started more than once.
     */
    public static boolean startedOrigin = false;
    /**
     * Set only when getting the connectivity service or registering the network callback throws.
     * startOrigin then shows appFailDialog instead of starting the engine.
     */
    private static boolean errorInitializing = false;

    /**
     * Read once in onCreate from the vibrator service and passed to native code. vibrate() checks
     * it before every vibration.
     */
    public static boolean hasVibrate;

    /**
     * Identifies the native text field that currently owns the input dialog; 0 means no field is
     * waiting. It is set inside showKeyboard's UI runnable and reset to 0 after OK, Done or Cancel
     * has delivered the final text.
     */
    public static int currentInputTextHandle;
    /**
     * One EditText and one dialog are built in onCreate and reused by every showKeyboard call,
     * which only reconfigures them.
     */
    public static EditText mTextInputWidget;
    public static AlertDialog mTextInputDialog;

    public static final String TAG = "nativeactivity";
    public static final String TAG_STATECHANGE = "fm_statechange";
    /**
     * These dialogs are built once on the UI thread in onCreate. Static show helpers later display
     * them and replace their messages, and onDestroy dismisses several of them and sets their
     * references to null.
     */
    public static AlertDialog appFailDialog;
    public static AlertDialog obbDialog;
    public static AlertDialog obbTryAgainDialog;
    public static AlertDialog permissionDialog;
    public static AlertDialog permissionDeniedDialog;
    public static AlertDialog googlePlayServicesRequiredDialog;

    /**
     * Billing response values kept beside the result codes.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * Request codes for results delivered to onActivityResult. That method acts on
     * REQUEST_RESOLVE_SIGNIN_NEW and RESOLVE_SILENT_SIGNIN.
     */
    public static final int ACTIVITY_RESULT_PURCHASE = 1001;
    public static final int REQUEST_RESOLVE_ERROR = 1002;
    public static final int ACHIEVEMENT_INTENT = 1003;
    public static final int LEADERBOARD_INTENT = 1004;
    public static final int INVITATIONS_INTENT = 1005;
    public static final int REQUEST_RESOLVE_SIGNIN_NEW = 1006;
    public static final int RESOLVE_SILENT_SIGNIN = 1007;

    /**
     * Numeric outcome codes for purchases, matches, players and cloud saves.
     * END_MATCH_REASON_ERROR is the value onStop and the peer-to-peer helpers pass to
     * originOnMatchEnd.
     */
    public static final int PURCHASE_RESULT_FAIL = 0;
    public static final int PURCHASE_RESULT_SUCCESS = 1;
    public static final int PURCHASE_RESULT_CANCELLED = 2;
    public static final int PURCHASE_RESTORE_FAIL = 3;
    public static final int PURCHASE_RESTORE_SUCCESS = 4;

    public static final int END_MATCH_REASON_UNKNOWN = 0;
    public static final int END_MATCH_REASON_ERROR = 1;
    public static final int MATCH_STATE_DISCONNECTED = 1;
    public static final int PLAYER_STATE_INTIAL = 0;
    public static final int PLAYER_STATE_DISCONNECTED = 1;
    public static final int PLAYER_STATE_CONNECTED = 2;

    public static final int LOCAL_MATCH_PLAYER_STATE_UNAVAILABLE = 0;
    public static final int LOCAL_MATCH_PLAYER_STATE_AVAILABLE = 1;
    public static final int LOCAL_MATCH_PLAYER_STATE_CONNECTING = 2;
    public static final int LOCAL_MATCH_PLAYER_STATE_CONNECTED = 3;
    public static final int LOCAL_MATCH_PLAYER_STATE_DISCONNECTED = 4;

    public static final int CLOUD_UPLOAD_ERROR = 0;
    public static final int CLOUD_UPLOAD_SUCCESSFUL = 1;
    public static final int CLOUD_UPLOAD_NOT_AVAILABLE = 2;
    public static final int CLOUD_DOWNLOAD_ERROR = 3;
    public static final int CLOUD_DOWNLOAD_SUCCESSFUL = 4;
    public static final int CLOUD_DOWNLOAD_NOT_AVAILABLE = 5;
    public static final int CLOUD_BUSY = 6;
    public static final int CLOUD_DATA_TOO_LARGE = 7;
    /**
     * SharedPreferences key for the saved orientation. loadOrientationPreference returns -1 when
     * nothing is stored under it.
     */
    public static final String PREF_ORIENTATION = "pref_orientation";

    static {
        // Runs once when the class loads, before any activity instance exists. On the headset
        // platform the XR loader is linked first. A link failure there, or in the main engine
        // library, throws a RuntimeException, so the class cannot initialize and the activity
        // never starts.
        if (AppVars.isPlatformOculusQuest()) {
            try {
                System.loadLibrary("openxr_loader");
            } catch (UnsatisfiedLinkError e) {
                Log.e("origin", "couldn't link openxr_loader for vr: " + e);
                throw new RuntimeException("couldn't link openxr_loader for vr");
            }
        }
        try {
            System.loadLibrary("origingame");
        } catch (UnsatisfiedLinkError e) {
            Log.e("origin", "couldn't link main origin library: " + e);
            throw new RuntimeException("couldn't link main origin library");
        }
        // The GPU debugger library is optional, so a failure to link it is only logged and startup
        // continues.
        if (AppVars.getMaliGpuDebugEnabled()) {
            Log.d("origin", "trying to load mgd mali gpu debugger");
            try {
                System.loadLibrary("MGD");
            } catch (UnsatisfiedLinkError e) {
                Log.e("origin", "couldn't link mali gpu debug library");
            }
        } else {
            Log.d("origin", "mgd mali gpu debugger disabled");
        }
    }

    /**
     * Left null when the peer-to-peer handler reports a failed initialization. Every wifi p2p
     * helper checks for null and treats null as unavailable.
     */
    WiFiP2PHandler wifip2p = null;

    /**
     * Cleared when a sign-in result arrives in onActivityResult.
     */
    boolean resolvingGoogleApiError = false;
    /**
     * Static, so it counts every construction in this process across activity instances. onCreate
     * treats any value above 1 as a recreated activity and restarts the app.
     */
    private static int nativeActivityConstructorCount = 0;

    /**
     * Set at the end of onCreate so the first onResume runs the services and permission check. It
     * is cleared only after checkGoogleApi passes, so a failed check is retried on each later
     * resume.
     */
    boolean fromCreateNeedToCheckPermissions = false;

    public FMGoogleApiInterface googleApi = null;
    /**
     * Boot-chain progress flags. gotGooglePlayServicesDone is set once the services check passes,
     * and gotPermissionsDone once all permissions are found granted. onStart reads them to resume
     * the chain at the first unfinished step.
     */
    public static boolean gotPermissionsDone = false;
    public static boolean gotGooglePlayServicesDone = false;
    public static boolean requestedObbReadPermissions = false;
    /**
     * The try-again dialog's visibility as tracked by this class. It is set in the dialog's
     * OnShowListener and cleared only after a retry download succeeds.
     */
    public static boolean obbTryAgainShowing = false;

    /**
     * Reset to false before each back press is passed to native code. Native code replies through
     * setBackBtnHandled.
     */
    public static boolean backBtnHandledByOrigin = false;

    /**
     * Service wrappers obtained from AppVars in onCreate after super.onCreate. The lifecycle
     * methods and forwarding helpers call them without null checks, except that onResume checks
     * billing.
     */
    public static FMHeyzapInterface heyzapInterface = null;
    public static FMChartboostInterface chartboostInterface = null;
    public static FMIronsourceInterface ironsourceInterface = null;
    public static FMConsentInterface consentInterface = null;
    public static FMCrashlyticsInterface crashlyticsInterface = null;
    public static FMFirebaseInterface firebaseInterface = null;
    public static FMBillingInterface billing = null;

    /**
     * Obtained from AppVars near the end of onCreate. It drives the download and verification of
     * expansion files during boot, and its connection follows onStart and onStop.
     */
    FMObbDownloaderInterface obbDownloader;

    public OriginNativeActivity() {
        Log.d(TAG_STATECHANGE, "OriginNativeActivity constructor");
        // Incremented on every construction. Because the counter is static, a second activity
        // instance in the same process pushes it to 2.
        nativeActivityConstructorCount++;
    }

    /**
     * Builds the allowed set by OR-ing landscape (6) and portrait (1) according to the AppVars
     * flags, so an app that supports both gets 7. Native code chooses the boot orientation from
     * that set and the saved preference, which is -1 when none was saved. The result is applied
     * through setAllowedOrientations.
     */
    public static void doBootUpOrientationSelection() {
        int allowedOrientations = 0;
        if (AppVars.getOrientationSupportsLandscape()) {
            allowedOrientations |= ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        if (AppVars.getOrientationSupportsPortrait()) {
            allowedOrientations |= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        int bootUpOrientation = OriginJNIFunctions.originGetBootUpOrientationAppPreference(loadOrientationPreference(), allowedOrientations);

        Log.d("fmorientation", "booting up, set allowed orientations: " + getCurrentOrientation() + " vs " + bootUpOrientation);
        setAllowedOrientations(bootUpOrientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the native entry, the orientation query and the static helpers all
        // reach the activity through this field.
        nativeActivity = this;
        Log.d(TAG_STATECHANGE, "onCreate");

        // Native entry runs before the orientation query, because that query is itself a native
        // call.
        OriginJNIFunctions.originAppEntry();

        doBootUpOrientationSelection();

        if (nativeActivity == null) {
            Log.e(TAG, "ERROR: native activity is null");
        }
        // A second construction in this process means the activity was recreated. forceReboot
        // starts a fresh task and then exits the process, so the rest of this onCreate never runs
        // in that case.
        if (nativeActivityConstructorCount > 1) {
            //nativeActivityConstructorCount >1 means re called this.
            OriginNativeActivity.forceReboot(this.getApplicationContext());
        }

        // Window feature and fullscreen flags are applied before super.onCreate.
        // requestWindowFeature has to precede any content being added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Hides the system bars and sends safe-area fractions to native code each time the window
        // insets change.
        setUpSafeInsetCallbacks();

        // No native field owns the input dialog at start.
        currentInputTextHandle = 0;
        // The input dialog and EditText are created on the UI thread. They do not exist until this
        // runnable has run, so the keyboard helpers rely on it having been queued first.
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(nativeActivity);
                mTextInputWidget = new EditText(nativeActivity);
                mTextInputWidget.setGravity(Gravity.CENTER);
                mTextInputWidget.setHint("");
                mTextInputWidget.setLines(1);
                mTextInputWidget.setMaxLines(1);
                mTextInputWidget.setInputType(InputType.TYPE_CLASS_TEXT);
                InputFilter[] fArray = new InputFilter[1];
                // Default cap of 1000 characters. showKeyboard replaces it with each caller's
                // maxNumChars.
                fArray[0] = new InputFilter.LengthFilter(1000);
                mTextInputWidget.setFilters(fArray);
                builder.setTitle("");
                builder.setMessage("");
                builder.setView(mTextInputWidget);
                builder.setPositiveButton(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the final text to the owning field, hides the keyboard and clears
                        // the handle, so the next showKeyboard starts with no owner.
                        OriginJNIFunctions.originReceiveInputText(mTextInputWidget.getText().toString(), currentInputTextHandle);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);

                        dialog.cancel();
                        currentInputTextHandle = 0;
                    }
                });
                mTextInputWidget.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's Done action finishes input the same way the OK button
                        // does, then dismisses the dialog through the shared reference.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            //Clicked
                            OriginJNIFunctions.originReceiveInputText(mTextInputWidget.getText().toString(), currentInputTextHandle);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);
                            mTextInputDialog.cancel();
                            currentInputTextHandle = 0;
                        }
                        // Returning false leaves the editor action to the default handling after
                        // the text has been sent.
                        return false;
                    }
                });
                builder.setNegativeButton(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel delivers an empty string to the owning field instead of leaving
                        // it waiting.
                        OriginJNIFunctions.originReceiveInputText("", currentInputTextHandle);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);

                        dialog.cancel();
                        currentInputTextHandle = 0;
                    }
                });
                mTextInputWidget.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit is streamed to native code with the current handle, so the
                        // game sees the text while it is typed. Edits made while the handle is 0
                        // are still sent, tagged with 0.
                        OriginJNIFunctions.originUpdateInputText(s.toString(), currentInputTextHandle);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });
                mTextInputDialog = builder.create();
                // Not cancelable by back or an outside touch. The dialog closes only through OK,
                // Cancel or Done, and each of those reports back to native code.
                mTextInputDialog.setCancelable(false);
                mTextInputDialog.setCanceledOnTouchOutside(false);
            }
        });

        // Vibrator support is checked once here, and vibrate() uses the cached flag.
        Vibrator v = (Vibrator) nativeActivity.getSystemService(Context.VIBRATOR_SERVICE);
        hasVibrate = false;
        if (v != null) {
            if (v.hasVibrator()) {
                hasVibrate = true;
            }
        }

        OriginJNIFunctions.originSetHasVibrate(hasVibrate);
        Log.v("NativeActivity", "done initializing java side, call super.onCreate");

        // NativeActivity's own onCreate sets up the native side. The Java hooks above (the input
        // dialog and the vibrate flag) are prepared before it.
        super.onCreate(savedInstanceState);

        Log.v("NativeActivity", "done initializing java side, done calling super.onCreate");

        // Wrappers are fetched after super.onCreate. Consent and billing receive this activity.
        heyzapInterface = AppVars.getHeyzapInterface();
        chartboostInterface = AppVars.getChartboostInterface();
        ironsourceInterface = AppVars.getIronsourceInterface();
        consentInterface = AppVars.getConsentInterface(this);
        crashlyticsInterface = AppVars.getCrashlyticsInterface();
        firebaseInterface = AppVars.getFirebaseInterface();
        billing = AppVars.getFMBillingInterface(this);

        // A second UI runnable builds the boot and permission dialogs. Most start with empty
        // messages that the show helpers fill in later.
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Create the alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(nativeActivity);

                builder.setTitle(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_PREPARING_FILES));
                builder.setMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_INITIALIZING));
                obbDialog = builder.create();
                obbDialog.setCancelable(false);
                obbDialog.setCanceledOnTouchOutside(false);

                // Create the alert dialog
                AlertDialog.Builder builder3 = new AlertDialog.Builder(nativeActivity);

                builder3.setTitle(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC));
                // Generic error text with a fixed numeric suffix. startOrigin shows this dialog
                // when initialization failed.
                builder3.setMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.ERROR_GENERIC) + " : 222");
                appFailDialog = builder3.create();
                appFailDialog.setCancelable(false);
                appFailDialog.setCanceledOnTouchOutside(false);

                AlertDialog.Builder builder6 = new AlertDialog.Builder(nativeActivity);

                builder6.setTitle(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_PREPARING_FILES));
                builder6.setMessage("");
                // Placeholder listener so the positive button exists. The real handler is attached
                // in onShow below, because a listener given to the builder would close the dialog
                // on every click.
                builder6.setPositiveButton(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_TRY_AGAIN), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // null override onClick function so it doesn't auto hide the dialog.
                    }
                });

                // Not cancelable, so the user can only leave this dialog by a successful retry.
                obbTryAgainDialog = builder6.create();
                obbTryAgainDialog.setCancelable(false);
                obbTryAgainDialog.setCanceledOnTouchOutside(false);
                obbTryAgainDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        obbTryAgainShowing = true;
                        // Replacing the button's own click listener keeps the dialog open when a
                        // retry fails. The dialog hides only when download() returns true, and
                        // then the progress dialog takes over with the initializing text.
                        Button b = obbTryAgainDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                boolean success = false;
                                // Without a downloader the click changes nothing and the dialog
                                // stays up.
                                if (obbDownloader != null) {
                                    success = obbDownloader.download();
                                }
                                if (success) {
                                    obbTryAgainDialog.hide();
                                    obbTryAgainShowing = false;
                                    OriginNativeActivity.showObbMessage(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_INITIALIZING));
                                }
                            }
                        });
                    }
                });

                permissionDeniedDialog = new AlertDialog.Builder(nativeActivity)
                        .setMessage("")
                        .setPositiveButton(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_APP_SETTINGS), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Open app settings page so user can try granting permission manually.
                                Log.d("nativeactivity", "launch permissions page");
                                // Opens this app's system settings page, where a permanently
                                // denied permission can be granted by hand.
                                launchPermissionsPage();
                            }
                        })
                        .setNegativeButton(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_EXIT), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Exit the app.
                                Log.d("nativeactivity", "exit app");
                                // Exit only moves the task to the back; the process and activity
                                // stay alive.
                                manuallyExitApp();
                            }
                        })
                        .setCancelable(false)
                        .create();

                permissionDialog = new AlertDialog.Builder(nativeActivity)
                        .setMessage("")
                        .setPositiveButton(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // Asks for every permission collected in FMPermissionHelper in a
                                // single system prompt. The outcome returns through
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(nativeActivity,
                                        FMPermissionHelper.permissionsToAskFor.toArray(new String[FMPermissionHelper.permissionsToAskFor.size()]),
                                        FMPermissionHelper.REQUEST_PERMISSIONS);
                            }
                        })
                        .setCancelable(false)
                        .create();
                // Blocking dialog shown when Play services are too old; its only button exits the
                // app.
                googlePlayServicesRequiredDialog = new AlertDialog.Builder(nativeActivity)
                        .setMessage("")
                        .setNegativeButton(AppVars.getString(getApplicationContext(), AppVars.TextIds.LABEL_EXIT), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Exit the app.
                                Log.d("nativeactivity", "exit app");
                                manuallyExitApp();
                            }
                        })
                        .setCancelable(false)
                        .create();
            }
        });

        // The callback and the manager are static fields, so onDestroy can unregister the same
        // callback object that was registered here.
        networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network) {
                // When a new default network becomes available, the network counts as wifi when
                // the active network is unmetered.
                boolean hasWifi = !reachabilityManager.isActiveNetworkMetered();
                Log.d("fmreachability", "available. wifi? " + hasWifi);
                reachabilityHasConnection(hasWifi);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
            {
                // A capability change updates only the wifi flag; availability keeps its last
                // value.
                boolean hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                Log.d("fmreachability", "changed. wifi? " + hasWifi);
                reachabilityCapabilitiesChanged(hasWifi);
            }

            @Override
            public void onLost(Network network) {
                Log.d("fmreachability", "lost.");
                reachabilityLostConnection();
            }
        };

        // If the service lookup or the registration throws, reachability stays at its initial
        // state of no network, and errorInitializing makes startOrigin show the error dialog.
        try {
            reachabilityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            reachabilityManager.registerDefaultNetworkCallback(networkCallback);
        }
        catch(Exception e){
            errorInitializing = true;
        }

        FMNotifications.init();

        Log.d("googleapi", "creating googleapi in NativeActivity constructor, runOnUiThread");
        googleApi = AppVars.getGoogleApiInterface();
        // Called with true here and with false in checkGoogleApi. This first check only logs its
        // answer; the boot chain does its own check later.
        if (googleApi.isGooglePlayServicesAvailable(this, true)) {
            Log.e("googleapi", "google play services available");
        } else {
            Log.e("googleapi", "google play services not available");
        }

        // Peer-to-peer support is optional. A failed initialization leaves the field null, and the
        // helpers then report it as unavailable.
        wifip2p = new WiFiP2PHandler();
        if (!wifip2p.wasSuccessfullyInitialized()) {
            wifip2p = null;
        }

        obbDownloader = AppVars.getObbDownloaderInterface();
        // Registers storage read as a permission to ask for. The meaning of the boolean belongs to
        // FMPermission.
        FMPermissionHelper.addPermission(new FMPermission(Manifest.permission.READ_EXTERNAL_STORAGE, AppVars.getString(this, AppVars.TextIds.LABEL_PERMISSION_STORAGE), true));
        // The permission check is deferred to onResume, once the activity is visible.
        fromCreateNeedToCheckPermissions = true;

        crashlyticsInterface.initialize(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Receives the new intent for an instance that is already running.
        Log.d("mjcheck", "on new intent: " + intent);
        // onNewIntent is called when the app is relaunched while
        // the app is running and its LaunchMode is set as singleTop
        super.onNewIntent(intent);

        // Passes the new intent to the Firebase wrapper so that any dynamic link it carries is
        // handled.
        doFirebaseDynamicLinksListeners(intent);
    }

    public void doFirebaseDynamicLinksListeners(Intent intent){
        firebaseInterface.doDynamicLinks(intent);
    }

    /**
     * Returns true when Play services are not used, when Firebase is disabled, or when the
     * services are available, and the boot chain then continues. Otherwise it prompts the user to
     * get the services and returns false, so onStart and onResume stop at this step and retry on
     * their next call.
     */
    public boolean checkGoogleApi() {
        if (!AppVars.isUsingGooglePlayServices()) {
            return true;
        }
        if(!AppVars.isFirebaseEnabled()){
            return true;
        }
        boolean success = googleApi != null && googleApi.isGooglePlayServicesAvailable(this, false);
        if (!success) {
            Log.d(TAG, "google api is not available; try to make it available");
            googleApi.promptForGooglePlayServicesDownload();
        }
        return success;
    }

    /**
     * Shows the blocking services dialog on the UI thread unless the activity is finishing, then
     * sets its fixed message.
     */
    public void showGooglePlayServicesRequiredDialog() {
        if(nativeActivity.isFinishing()) return;
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!googlePlayServicesRequiredDialog.isShowing()) {
                    Log.d("nativeactivity", "showing the google play services dialog");
                    googlePlayServicesRequiredDialog.show();
                }
                Log.d("nativeactivity", "setting message: " + "This app requires a newer version of Google Play Services to run.");
                googlePlayServicesRequiredDialog.setMessage("This app requires a newer version of Google Play Services to run.");
            }
        });


    }

    /**
     * Second boot step. It records that the services check passed, then stops when any required
     * permission is missing; checkPermissions is called with false. A later onStart or a
     * permission result retries. When nothing is missing it continues to the file step.
     */
    public void googleApiIsAvailableCheckPermissions() {
        gotGooglePlayServicesDone = true;
        if (FMPermissionHelper.checkPermissions(false)) {

        } else {
            Log.e(TAG, "required permissions are not granted; will keep requesting permission");
            return;
        }
        allPermissionsGrantedContinue();  
    }

    /**
     * Third boot step. Missing expansion files start a download and return. Files that need
     * verification start verifyObb. Only when neither is needed does startOrigin run from here.
     */
    public void allPermissionsGrantedContinue() {
        gotPermissionsDone = true;
        if (false == obbDownloader.expansionFilesDelivered()) {
            // downloader needs files.
            Log.d("fmjava", "boot up step: all permissions granted, need download files");
            obbDownloader.download();
            return;
        }

        if (obbDownloader.checkIfVerifyNeeded()) {
            Log.d("fmjava", "boot up step: all permissions granted, verify obb");
            obbDownloader.verifyObb();
        } else {
            Log.d("fmjava", "boot up step: all permissions granted, start origin");
            startOrigin();
        }
    }

    /**
     * Turns the combined flag into a requested orientation. The value 7 (landscape 6 OR portrait
     * 1) must be tested first, because 7 AND 6 is also non-zero. So 7 gives full sensor rotation,
     * 6 gives sensor landscape, and 1 or 0, which share no bit with 6, give sensor portrait.
     */
    static public void setAllowedOrientations(int option) {
        if (option == (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE | ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
            Log.d("fmorientation", "set os orientation to all");
            nativeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else if ((option & ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) != 0) {
            Log.d("fmorientation", "set os orientation to landscape");
            nativeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            Log.d("fmorientation", "set os orientation to portrait");
            nativeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final View decorView = getWindow().getDecorView();

        // re-apply immersive fullscreen whenever the window regains focus
        if (hasFocus) {
            // The flags are applied only when focus is gained; losing focus leaves them unchanged.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG_STATECHANGE, "onDestroy");
        super.onDestroy();

        // The ad wrapper is told first. Then each dialog is dismissed and its static reference set
        // to null.
        if (chartboostInterface.isAvailable()) {
            chartboostInterface.onDestroy(this);
        }
        if (obbTryAgainDialog != null) {
            obbTryAgainDialog.dismiss();
            obbTryAgainDialog = null;
        }
        if (obbDialog != null) {
            obbDialog.dismiss();
            obbDialog = null;
        }
        if (mTextInputDialog != null) {
            mTextInputDialog.dismiss();
            mTextInputDialog = null;
        }
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (permissionDeniedDialog != null) {
            permissionDeniedDialog.dismiss();
            permissionDeniedDialog = null;
        }
        // Billing teardown, then the network callback registered in onCreate is unregistered from
        // the same manager.
        billing.onDestroy();
        if (reachabilityManager != null) {
            reachabilityManager.unregisterNetworkCallback(networkCallback);
        }

        // Hides the soft keyboard that may still be attached to the input field.
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);

        // When signed in, any online match is ended and the room left; a peer-to-peer match is
        // ended as well.
        if (googleApi.getAuth().isConnected()) {
            googleApi.endMatch();
            googleApi.appCloseManualOnLeftRoom();
        }

        if (wifip2p != null) {
            wifip2p.endMatch();
        }
    }


    @Override
    public void onPause() {
        Log.d(TAG_STATECHANGE, "onPause");
        super.onPause();
        // Notifications and the ad wrappers are told about the pause before input and matches are
        // handled.
        FMNotifications.onPause();
        if (chartboostInterface.isAvailable()) {
            chartboostInterface.onPause(this);
        }
        if (ironsourceInterface.isAvailable()) {
            ironsourceInterface.onPause(this);
        }

        // The keyboard is hidden only while the input field is on screen.
        if (mTextInputWidget.isShown()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);
        }

        // Pausing ends any online or peer-to-peer match; there is no resume of the match.
        if (googleApi.getAuth().isConnected()) {
            googleApi.onPause();
            googleApi.endMatch();
            googleApi.appCloseManualOnLeftRoom();
        }

        if (wifip2p != null) {
            wifip2p.onPause();
            wifip2p.endMatch();
        }
    }

    @Override
    public void onRestart() {
        Log.d(TAG_STATECHANGE, "onRestart");
        super.onRestart();
        // Tells native code that the activity is returning from the stopped state.
        OriginJNIFunctions.originRestart();
    }

    @Override
    public void onResume() {
        Log.d(TAG_STATECHANGE, "onResume");
        super.onResume();
        Intent intent = getIntent();
        // Logs the action, type and notification key extra of the intent that launched or last
        // reached the activity.
        Log.d("mjcheck", "resume intent: " + intent.getAction() + ", " + intent.getType() + ", " + intent.getStringExtra("fm_notification_key") + ", " + intent.toString());

        FMNotifications.onResume();

        // The first resume after onCreate runs the services and permission check. The flag stays
        // set until checkGoogleApi passes, so a failed check is retried on each resume.
        if (fromCreateNeedToCheckPermissions) {
            if (checkGoogleApi()) {
                googleApiIsAvailableCheckPermissions();
                fromCreateNeedToCheckPermissions = false;
            }
        }

        if (chartboostInterface.isAvailable()) {
            chartboostInterface.onResume(this);
        }
        if (ironsourceInterface.isAvailable()) {
            ironsourceInterface.onResume(this);
        }

        mTextInputWidget.isShown();

        // Finishes any purchases left pending while the app was in the background.
        if (OriginNativeActivity.billing != null) {
            OriginNativeActivity.billing.handleAllPendingPurchases();
        }

        // Play services and peer-to-peer wrappers are resumed last, each only when present.
        if (googleApi != null) {
            googleApi.onResume();
        }
        if (wifip2p != null) {
            wifip2p.onResume();
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG_STATECHANGE, "onStart");
        super.onStart();

        // The ad wrapper is started before the boot chain continues.
        if (chartboostInterface.isAvailable()) {
            chartboostInterface.onStart(this);
        }

        // Resumes the boot chain at its first unfinished step. Without a services result it starts
        // from checkGoogleApi. Otherwise it rechecks permissions and continues to the file step
        // when they are granted. After both flags are set it does nothing.
        if (!gotGooglePlayServicesDone) {
            Log.d("fmjava", "boot up step: check if google api available");
            if (checkGoogleApi()) {
                googleApiIsAvailableCheckPermissions();
            }
        } else {
            if (!gotPermissionsDone) {
                Log.d("fmjava", "boot up step: google api available, check permissions");
                if (FMPermissionHelper.checkPermissions(false)) {
                    allPermissionsGrantedContinue();
                }
            }
        }
        // should really check if a file is actually needed by origin, and if that file exists, skip download.
        obbDownloader.connectIfPossible(this);

        // Restores sign-in when the auth helper reports that the user should be logged in.
        if (googleApi != null && googleApi.getAuth().shouldBeLoggedIn()) {
            googleApi.getAuth().logIn();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG_STATECHANGE, "onStop");
        super.onStop();

        if (chartboostInterface.isAvailable()) {
            chartboostInterface.onStop(this);
        }
        // Pairs with connectIfPossible in onStart.
        obbDownloader.disconnectIfPossible(this);
        if (googleApi.getAuth().isConnected()) {
            googleApi.endMatch();
            googleApi.appCloseManualOnLeftRoom();
        }

        if (wifip2p != null) {
            wifip2p.onPause();
            wifip2p.endMatch();
        }
        // Native code is told that the match ended with an error, and is sent a restart message,
        // on every stop, whether or not a match was running.
        OriginJNIFunctions.originOnMatchEnd(END_MATCH_REASON_ERROR);
        OriginJNIFunctions.originOnMatchMakingError("Please restart multiplayer.");
    }

    @Override
    public void onBackPressed() {
        Log.d("nativeactivity", "onBackPressed");

        // The ad wrappers get the back press first. If either one consumes it, native code never
        // sees the press.
        if (chartboostInterface.isAvailable() && chartboostInterface.onBackPressed()) {
            return;
        }
        if (heyzapInterface.isAvailable() && heyzapInterface.onBackPressed()) {
            return;
        }
        // Cleared before the native call. Native code answers through setBackBtnHandled, which
        // offers to exit when the press was not used.
        backBtnHandledByOrigin = false;
        OriginJNIFunctions.originOnBackBtn();
    }

    /**
     * Final boot step, and it runs once. The first call closes both file-preparation dialogs. It
     * then either starts native code or, after an initialization failure, shows the error dialog.
     * Later calls return at once.
     */
    public void startOrigin() {
        if (startedOrigin) {
            return;
        }
        startedOrigin = true;
        if (obbDialog != null && obbDialog.isShowing()) {
            obbDialog.cancel();
        }
        if (obbTryAgainDialog != null && obbTryAgainDialog.isShowing()) {
            obbTryAgainDialog.cancel();
        }

        if (errorInitializing) {
            Log.d(TAG, "origin failed to link or failed to register network callbacks, show error window");
            appFailDialog.show();
        } else {
            Log.d(TAG, "starting origin from java");
            OriginJNIFunctions.originStart(this);
            if (AppVars.isUsingGooglePlayServices()) {
                Log.d(TAG, "using google play services, so set up the dynamic link listeners");
                // The launch intent is checked for dynamic links only after the engine has
                // started; later intents arrive through onNewIntent.
                doFirebaseDynamicLinksListeners(getIntent());
            } else {
                Log.d(TAG, "no google play services, so no dynamic link listeners");
            }
        }
    }

    /**
     * Called by native code to collect text. It binds the shared dialog to inputTextHandle,
     * configures and shows it on the UI thread, and forces the keyboard up. Text then flows back
     * through originUpdateInputText while typing and originReceiveInputText when finished. Nothing
     * happens while the activity is finishing.
     */
    public static void showKeyboard(final String title, final String message, final String hint, final String startText, final int maxNumChars, final int inputTextHandle) {
        if(nativeActivity.isFinishing())
            return;
        // A new request takes the dialog over from any field still waiting. That earlier field
        // receives no final text.
        if (currentInputTextHandle != 0) {
            Log.d("nativeactivity", "error, already showing keyboard for a different inputtextfield " + currentInputTextHandle + ". switching text target to new inputtextfield: " + inputTextHandle);
            currentInputTextHandle = 0;
        }

        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The handle is assigned on the UI thread before setText, so the text change fired
                // by setText is already reported under the new handle.
                currentInputTextHandle = inputTextHandle;

                InputFilter[] fArray = new InputFilter[1];
                // Replaces the 1000-character default with this request's limit.
                fArray[0] = new InputFilter.LengthFilter(maxNumChars);
                mTextInputWidget.setFilters(fArray);


                mTextInputWidget.setText(startText);
                mTextInputWidget.setHint(hint);
                mTextInputDialog.setTitle(title);
                mTextInputDialog.setMessage(message);

                // Puts the cursor after the starting text.
                mTextInputWidget.setSelection(mTextInputWidget.length());
                mTextInputDialog.show();
                // show the keyboard.
                InputMethodManager imm = (InputMethodManager) nativeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding before the forced toggle means the toggle shows the keyboard rather than
                // closing one that was already open.
                imm.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                // sometimes the focus isn't set correctly on text.
                mTextInputWidget.requestFocus();
            }
        });
    }

    /**
     * Posts a fixed 150 ms vibration to the UI thread. Nothing happens when onCreate found no
     * vibrator.
     */
    public static void vibrate() {
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                Vibrator v = (Vibrator) nativeActivity.getSystemService(Context.VIBRATOR_SERVICE);
                if (hasVibrate) {
                    v.vibrate(150);
                }
            }
        });
    }

    /**
     * Uses the app's external files directory when external storage is mounted and that call
     * returns a directory. Otherwise it uses the internal files directory.
     */
    public static String getResourceDir() {
        Context ctx = nativeActivity.getApplicationContext();
        String dir;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File root = ctx.getExternalFilesDir(null);

            if (root == null) {
                dir = ctx.getFilesDir().getAbsolutePath();
            } else {
                dir = root.getAbsolutePath();
            }
        } else {
            dir = ctx.getFilesDir().getAbsolutePath();
        }

        // term c++ code expects a terminating "/" char so make sure it's always there
        if (dir.charAt(dir.length() - 1) != '/') {
            dir += "/";
        }

        return dir;
    }

    /**
     * Path to the main expansion file. With app bundles it is only the file name from AppVars, on
     * the headset platform a path in the app's OBB directory, and otherwise whatever the
     * downloader reports.
     */
    public static String getMainObb() {
        if (AppVars.isUsingAndroidAppBundle()) {
            // dont need seperate download logic
            return AppVars.getMainObbName();
        } else if (AppVars.isPlatformOculusQuest()) {
            return nativeActivity.getApplicationContext().getObbDir() + "/" + AppVars.getMainObbName();
        }
        return nativeActivity.obbDownloader.getMainObb();
    }

    /**
     * Same three cases as getMainObb, for the patch file.
     */
    public static String getPatchObb() {
        if (AppVars.isUsingAndroidAppBundle()) {
            // dont need seperate download logic
            return AppVars.getPatchObbName();
        } else if (AppVars.isPlatformOculusQuest()) {
            return nativeActivity.getApplicationContext().getObbDir() + "/" + AppVars.getPatchObbName();
        }
        return nativeActivity.obbDownloader.getPatchObb();
    }

    /**
     * Total device memory in MiB: bytes divided by 1048576, which is 1024 × 1024. For example
     * 3221225472 bytes gives 3072. Available memory is only logged.
     */
    public static int getRAM() {
        ActivityManager actManager = (ActivityManager) nativeActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        Log.d("nativeactivity", "checking ram: avail: " + (int) (memInfo.availMem / 1048576L) + " total: " + (int) (memInfo.totalMem / 1048576L));

        return (int) (memInfo.totalMem / 1048576L);
    }

    /**
     * Reads the label of this package. Returns "unknown" if the package info lookup fails.
     */
    public static String getAppName() {
        String appName = "";
        PackageManager packageManager = nativeActivity.getApplicationContext().getPackageManager();

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(OriginNativeActivity.getAppId(), 0);
            appName = (String) packageManager.getApplicationLabel(info);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("NativeActivity", "couldn't get app name");
            appName = "unknown";
        }
        return appName;
    }

    public static String getAppId() {
        return nativeActivity.getPackageName();
    }

    /**
     * Returns "1.0" when the package info lookup fails.
     */
    public static String getAppVersion() {
        String version = "1.0";

        try {
            version = nativeActivity.getApplicationContext().getPackageManager().getPackageInfo(getAppId(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NativeActivity", "couldn't get app version");
        }
        return version;
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Capitalizes the first letter of the manufacturer and appends the model, so "acme" and "X1"
     * give "Acme X1". An empty manufacturer gives a leading space.
     */
    public static String getMachineName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;

        String result = "";
        if (manufacturer.length() > 0) {
            result += manufacturer.substring(0, 1).toUpperCase(Locale.getDefault()) + manufacturer.substring(1);
        } else {
            result += manufacturer;
        }

        result += " " + model;

        return result;
    }

    /**
     * The platform's per-device ANDROID_ID secure setting.
     */
    public static String getUniqueId() {
        return Settings.Secure.getString(nativeActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Delegates to the consent wrapper from getConsentObj.
     */
    public static void refreshPersonalizedAdsSetting() {
        getConsentObj().refreshPersonalizedAdsSetting();
    }

    /**
     * Returns true only when every test passes. The device must not be virtual, must have non-zero
     * vendor and product IDs, must report a button, joystick or gamepad source, must have both
     * face-button pairs and must have a d-pad.
     */
    private static boolean looksLikeRealController(InputDevice inputDevice) {
        if (inputDevice.isVirtual()) {//fake devices will report 0 still, check virtual before 0
            return false;
        }
        if (inputDevice.getVendorId() == 0 || inputDevice.getProductId() == 0) {
            return false;// "looks like a software device, not a real controller",
        }
        int requiredSourceFlags = InputDevice.SOURCE_CLASS_BUTTON | InputDevice.SOURCE_CLASS_JOYSTICK | InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

        if ((inputDevice.getSources() & requiredSourceFlags) == 0) {
            return false;//"source class is not gamepad or joystick");
        }

        //needs one of A/BUTTON_1, one of B/BUTTON_2, and a dpad (keys or hat axes)
        int[] gamepadButtons = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_2, KeyEvent.KEYCODE_DPAD_UP};
        // hasKeys answers for each entry of gamepadButtons in order. Index 0 or 2 covers A or
        // BUTTON_1, index 1 or 3 covers B or BUTTON_2, and index 4 is DPAD_UP.
        boolean[] hasKeys = inputDevice.hasKeys(gamepadButtons);
        boolean leftabxy = hasKeys[0] || hasKeys[2];
        boolean rightabxy = hasKeys[1] || hasKeys[3];
        boolean dpad = hasKeys[4];
        if (!dpad) {
            // Without a DPAD_UP key, a hat X or hat Y axis counts as the d-pad. So a pad with
            // BUTTON_1, BUTTON_2 and only hat axes still passes.
            for (InputDevice.MotionRange motionRange : inputDevice.getMotionRanges()) {
                if (motionRange.getAxis() == MotionEvent.AXIS_HAT_X || motionRange.getAxis() == MotionEvent.AXIS_HAT_Y) {
                    dpad = true;
                    break;
                }
            }
        }

        if (!leftabxy || !rightabxy || !dpad) {
            return false;//fails required buttons
        }

        //has passed all tests for being a controller
        return true;
    }

    /**
     * Collects the IDs of connected devices that pass looksLikeRealController, skipping repeats,
     * and copies them into an int array. An empty array means no controllers were found.
     */
    public static int[] getGameControllerIds() {
        ArrayList<Integer> gameControllerIds = new ArrayList<Integer>();

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if (looksLikeRealController(dev)) {
                if (!gameControllerIds.contains(deviceId)) {
                    gameControllerIds.add(deviceId);
                }
            }
        }

        int[] result = new int[gameControllerIds.size()];
        for (int i = 0; i < gameControllerIds.size(); i++) {
            result[i] = gameControllerIds.get(i);
        }

        return result;
    }

    /**
     * Physical diagonal from pixel counts and per-axis DPI. At 1080×1920 and 420 dpi on both axes
     * the sides are 2.57 and 4.57 inches and the diagonal is √(6.61 + 20.90) ≈ 5.24. The raw
     * figures also go to native code's bug-report log.
     */
    static public double getDiagonalInches() {
        double diagonalInches;
        {
            DisplayMetrics dm = new DisplayMetrics();
            nativeActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            double x = dm.widthPixels / dm.xdpi;
            double y = dm.heightPixels / dm.ydpi;
            diagonalInches = Math.sqrt(x * x + y * y);
            Log.d("NativeActivity", "is tablet? " + x + " x " + y + " => " + diagonalInches);

            OriginJNIFunctions.originLogBugReportLow("device dims: (pixels / pixels-per-inch) x: " + dm.widthPixels + " / " + dm.xdpi + ", y: " + dm.heightPixels + " / " + dm.ydpi + "\n ===> sides in inches: " + String.format("%.2f", x) + ", " + String.format("%.2f", y) + " => diagonal size in inches: " + String.format("%.2f", diagonalInches));
        }

        return diagonalInches;
    }

    /**
     * Delegates to AppVars.
     */
    public static boolean isUsingAndroidAppBundle() {
        // returns true if downloadable content is handled by google play.
        return AppVars.isUsingAndroidAppBundle();
    }

    /**
     * True for any diagonal of 7 inches or more. The 5.24-inch example above gives false; an
     * 8-inch screen gives true.
     */
    static public boolean isTablet() {
        double diagonalInches = getDiagonalInches();
        if (diagonalInches >= 9.0) {
            return true;
        }

        if (diagonalInches >= 7.0) {
            return true;
        }

        return false;
    }

    /**
     * Reachability flags are written from the network callback thread and read by native callers,
     * so they are volatile. They start as no network, with wifi assumed until a callback reports
     * otherwise.
     */
    static volatile boolean newReachabilityAvailable = false;
    static volatile boolean newReachabilityHasWifi = true;
    private static ConnectivityManager reachabilityManager;
    private static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Fields for timing and caching reachability checks.
     */
    private static boolean connectivityResult = false;
    private static long lastReachabilityTime = 0L;

    /**
     * Called from onAvailable with the unmetered test as its wifi answer.
     */
    public static void reachabilityHasConnection(boolean hasWifi)
    {
        newReachabilityAvailable = true;
        newReachabilityHasWifi = hasWifi;
    }

    /**
     * Only availability is cleared. The wifi flag keeps its last value, but isWifiAvailable still
     * returns false because it also requires availability.
     */
    public static void reachabilityLostConnection() {
        newReachabilityAvailable = false;
    }

    public static void reachabilityCapabilitiesChanged(boolean hasWifi) {
        newReachabilityHasWifi = hasWifi;
    }

    public static boolean isNetworkAvailable() {
        return newReachabilityAvailable;
    }

    public static boolean isWifiAvailable() {
        return newReachabilityAvailable && newReachabilityHasWifi;
    }

    /**
     * False when the peer-to-peer handler failed to initialize.
     */
    public static boolean isWifiP2pAvailable() {
        return nativeActivity.wifip2p != null && nativeActivity.wifip2p.isAvailable();
    }

    /**
     * Opens the URL with whichever activity handles ACTION_VIEW for it.
     */
    public static void launchURL(String url) {
        nativeActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void showReviewPrompt() {
        Log.d("reviewprompt", "show review prompt");
        // Delegates to the Play services wrapper, passing this activity.
        nativeActivity.googleApi.showReviewPrompt(nativeActivity);
    }

    /**
     * Opens the store page for the given package, or for this app when the name is null or empty.
     * It tries the store app's scheme first and falls back to the web page when no activity
     * handles that scheme.
     */
    public static void showAppInAppStore(String appPackageName) {
        if (appPackageName == null || appPackageName.isEmpty()) {
            appPackageName = OriginNativeActivity.getAppId();
        }
        if (appPackageName == null || appPackageName.isEmpty()) {
            Log.e("error", "appPackageName is still null");
            return;
        }
        Log.d("nativeactivity", "opening app in app store: " + appPackageName);
        try {
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));//navigate to app in native app
            nativeActivity.startActivity(appStoreIntent);
        } catch (ActivityNotFoundException e) { // if there is no Google Play on device
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));//navigate in Web Browser
            nativeActivity.startActivity(appStoreIntent);
        }
    }

    public static void saveToCloud(byte[] data, boolean resolveConflicts) {
        // Cloud save and load are passed straight to the Play services wrapper.
        nativeActivity.googleApi.saveToCloud(data, resolveConflicts);
    }

    public static void loadFromCloud() {
        nativeActivity.googleApi.loadFromCloud();
    }

    /**
     * Current time in whole seconds. The milliseconds are divided as a long before being widened,
     * so 5999 ms gives 5.0.
     */
    public static double getCloudDate() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime().getTime()/1000;
    }

    /**
     * Reverses getCloudDate by multiplying seconds by 1000 to get milliseconds. The result is
     * formatted as month/day, the word "at", then 12-hour time and the AM/PM marker, in US locale
     * and the device's time zone.
     */
    public static String getCloudDateString(double cloudDate) {
        String dateString = "";
        Date date = new Date();
        date.setTime((long)(cloudDate * 1000));
        SimpleDateFormat sdf = new SimpleDateFormat("M/dd 'at' h:mm a", Locale.US);
        dateString = sdf.format(date);
        return dateString;
    }

    /**
     * The product and subscription IDs are stored with the native handle before the query runs, so
     * the query sees them.
     */
    public static void requestProducts(String[] productIDs, String[] subscriptionIDs, int productHandle) {
        OriginNativeActivity.billing.setProductIds(productIDs, subscriptionIDs, productHandle);
        OriginNativeActivity.billing.requestProductsExecute();
    }

    /**
     * Purchase, restore, acknowledge and verification calls below forward to the billing wrapper.
     */
    public static void makePurchase(String productId, boolean consumable) {
        OriginNativeActivity.billing.makePurchase(productId, consumable);
    }

    public static void restorePurchases() {
        OriginNativeActivity.billing.restorePurchases();
    }

    public static void acknowledgePurchase(String transactionId, String productId) {
        OriginNativeActivity.billing.acknowledgePurchase(transactionId, productId, 1);
    }
    public static void onVerificationRequestFailed(String transactionId, String productId){
        OriginNativeActivity.billing.onVerificationRequestFailed(transactionId, productId);
    }

    public static void onVerifiedIllegitimate(String transactionId, String productId){
        OriginNativeActivity.billing.onVerifiedIllegitimate(transactionId, productId);
    }

    /**
     * Handles sign-in results. The new sign-in flow hands its data to the auth helper. A silent
     * sign-in resolution retries login on RESULT_OK when not already connected; any other result
     * records that the user should no longer be logged in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "on activity result: " + requestCode);
        if (requestCode == REQUEST_RESOLVE_SIGNIN_NEW) {
            this.resolvingGoogleApiError = false;
            googleApi.getAuth().handleSignInResult(data);
        } else if (requestCode == RESOLVE_SILENT_SIGNIN) {
            Log.d("loginevent", "(googleapiauth) got activity result for RESOLVE_SILENT_SIGNIN: " + resultCode);
            if (resultCode == RESULT_OK) {
                Log.d("loginevent", "(googleapiauth) login resolution from intent is RESULT_OK, so proceed");
                if (!googleApi.getAuth().isConnected()) {
                    googleApi.getAuth().logIn();
                }
            } else {
                Log.d("loginevent", "(googleapiauth) login resolution from intent is not RESULT_OK, " + resultCode + " == " + RESULT_CANCELED);
                googleApi.getAuth().setShouldBeLoggedInToFalse();
            }
        }
    }

    /**
     * Called by native code with a request's details. A Networking task is built and executed from
     * the main thread through a main-looper Handler, whatever thread made the call.
     */
    public static void networkRequest(final int requestId, final String url, final byte[] postBody, final int numBytes, final boolean hasFiles, final String[] headers, final int numHeadersKeysPlusValues, final boolean doPost) {

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Networking network = new Networking(requestId, postBody, numBytes, hasFiles, headers, numHeadersKeysPlusValues, doPost);

                network.execute(url, null);
            }
        });
    }

    /**
     * Forwards an event to native code. Null data is replaced by an empty array with a size of 0,
     * so native code always receives a non-null array whose size matches it.
     */
    public static void requestEvent(final int request_handle, final int origin_update_type, final byte[] data, final int opt_i1, final int opt_i2, final int opt_i3, final int opt_i4) {

        byte[] noData = new byte[0];
        byte[] serializedData = data;
        if (serializedData == null) {
            serializedData = noData;
        }

        int serializedSize = 0;
        if (data != null) {
            serializedSize = data.length;
        }
        OriginJNIFunctions.originOnRequestEvent(request_handle, origin_update_type, serializedData, serializedSize, opt_i1, opt_i2, opt_i3, opt_i4);
    }

    /**
     * Restarts the boot chain from the permission step. Clearing gotPermissionsDone lets
     * allPermissionsGrantedContinue run again and retry the download. The verify variant below
     * does exactly the same.
     */
    public static void requestReadFilesAndTryObbAgain() {
        requestedObbReadPermissions = true;
        gotPermissionsDone = false;
        nativeActivity.googleApiIsAvailableCheckPermissions();
    }

    public static void requestReadFilesAndTryVerifyAgain() {
        requestedObbReadPermissions = true;
        gotPermissionsDone = false;
        nativeActivity.googleApiIsAvailableCheckPermissions();
    }


    /**
     * Shows the try-again dialog when obbTryAgainShowing says it is not up, then replaces its
     * message, all on the UI thread. Both the flag and isShowing are logged for comparison.
     */
    public static void showObbTryAgainMessage(final String message) {
        if(nativeActivity.isFinishing()) return;
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("nativeactivity", "check: " + obbTryAgainShowing + " vs " + obbTryAgainDialog.isShowing());
                if (obbTryAgainShowing == false) {
                    Log.d("nativeactivity", "showing the try again dialog");
                    obbTryAgainDialog.show();
                }
                Log.d("nativeactivity", "setting message: " + message);
                obbTryAgainDialog.setMessage(message);
            }
        });
    }

    /**
     * Shows the progress dialog if it is not already visible and replaces its text. startOrigin
     * closes it once the engine starts.
     */
    public static void showObbMessage(final String message) {
        if(nativeActivity.isFinishing()) return;
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!obbDialog.isShowing()) {
                    obbDialog.show();
                }
                obbDialog.setMessage(message);
            }
        });
    }

    /**
     * Short or long toast, built on the UI thread with the application context.
     */
    public static void showToast(final String s, final boolean longToast) {
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                int len = Toast.LENGTH_SHORT;
                if (longToast) {
                    len = Toast.LENGTH_LONG;
                }
                Toast.makeText(nativeActivity.getApplicationContext(), s, len).show();
            }
        });
    }

    /**
     * Derives the device's natural orientation. Rotation 0 or 180 with a landscape configuration,
     * or 90 or 270 with a portrait one, means the device is naturally landscape. For example, a
     * tablet turned 90 degrees and showing portrait reports landscape.
     */
    public int getDeviceDefaultOrientation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Keeps the screen on while idle timeout is not allowed, using the decor view's keep-screen-on
     * flag.
     */
    public static void updateIdleScreenBehavior(final boolean allowScreenIdleTimeout) {
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("nativeactivity", "change screen idle state: turn off after idle? " + allowScreenIdleTimeout);
                if (allowScreenIdleTimeout) {
                    nativeActivity.getWindow().getDecorView().setKeepScreenOn(false);
                } else {
                    nativeActivity.getWindow().getDecorView().setKeepScreenOn(true);
                }
            }
        });
    }

    /**
     * Exit confirmation built on the UI thread. Choosing exit moves the task to the back instead
     * of finishing the activity.
     */
    public void promptToExitApp() {
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(nativeActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(AppVars.getString(nativeActivity.getApplicationContext(), AppVars.TextIds.LABEL_EXIT_MESSAGE))
                        .setPositiveButton(AppVars.getString(nativeActivity.getApplicationContext(), AppVars.TextIds.LABEL_EXIT), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                nativeActivity.moveTaskToBack(true);
                            }
                        })
                        .setNegativeButton(AppVars.getString(nativeActivity.getApplicationContext(), AppVars.TextIds.LABEL_CANCEL), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Native code's answer to originOnBackBtn. When native code did not use the press, the user is
     * asked whether to exit.
     */
    public static void setBackBtnHandled(boolean handled) {
        backBtnHandledByOrigin = handled;
        if (handled == false) {
            // origin doesn't handle the back button, so ask the user
            // whether they want to exit the app.
            nativeActivity.promptToExitApp();
        }
    }

    /**
     * Logs and returns when the wrapper is missing or already signed in; otherwise it starts
     * login.
     */
    public static void googlePlayLogIn() {
        if (nativeActivity.googleApi == null) {
            Log.e("googleapi","googlePlayLogIn(): trying to log in, but google api is null");
            return;
        }
        if (nativeActivity.googleApi.getAuth().isConnected()) {
            Log.e("googleapi","googlePlayLogIn(): trying to log in, but already logged in");
            return;
        }
        nativeActivity.googleApi.getAuth().logIn();
    }

    public static void googlePlayLogOut() {
        // The message is logged every time, and logOut is still called.
        Log.e("nativeactivity","can't logout of google play in-game anymore (google deprecated logout)");
        nativeActivity.googleApi.getAuth().logOut();
    }
    // ---------------------------------
    // Google Play Achievements/Leaderboards

    public static void showAchievements() {
        // Each games helper here does nothing when the Play services wrapper is null.
        if (nativeActivity.googleApi != null) {
            nativeActivity.googleApi.showAchievements();
        }
    }

    public static void reportAchievement(String achievementId, int amount) {
        if (nativeActivity.googleApi != null) {
            nativeActivity.googleApi.reportAchievement(achievementId, amount);
        }
    }

    public static void showLeaderboard(String leaderboardId) {
        if (nativeActivity.googleApi != null) {
            nativeActivity.googleApi.showLeaderboard(leaderboardId);
        }
    }

    public static void reportScore(String leaderboardId, int score) {
        if (nativeActivity.googleApi != null) {
            nativeActivity.googleApi.reportScore(leaderboardId, score);
        }
    }

    // ---------------------------------
    // Google Play Multiplayer

    public static void automatch(String[] autoMatchPlayerIds, int minOpponents, int maxOpponents, int gameMode) {
        if (nativeActivity.googleApi != null) {
            nativeActivity.googleApi.automatch(autoMatchPlayerIds, minOpponents, maxOpponents, gameMode);
        }
    }

    /**
     * Ends both kinds of match, each only if its handler exists.
     */
    public static void endMatch() {
        if (nativeActivity.googleApi != null) {
            nativeActivity.googleApi.endMatch();
        }
        if (nativeActivity.wifip2p != null) {
            nativeActivity.wifip2p.endMatch();
        }
    }

    public static void sendMatchData(byte[] data, boolean sendReliable) {
        // An active online match takes priority. Data goes over peer-to-peer only when there is no
        // online match, and with null as the destination list.
        if (nativeActivity.googleApi != null && nativeActivity.googleApi.hasMatch()) {
            nativeActivity.googleApi.sendMatchData(data, sendReliable, null);
        } else if (nativeActivity.wifip2p != null) {
            nativeActivity.wifip2p.sendMatchData(data, sendReliable, null);
        }
    }

    public static void sendMatchDataSpecific(byte[] data, boolean sendReliable, String[] originDestinations) {
        // Same routing as sendMatchData, but passes the given destination list.
        if (nativeActivity.googleApi != null && nativeActivity.googleApi.hasMatch()) {
            nativeActivity.googleApi.sendMatchData(data, sendReliable, originDestinations);
        } else if (nativeActivity.wifip2p != null) {
            nativeActivity.wifip2p.sendMatchData(data, sendReliable, originDestinations);
        }
    }

    public static void joinInvitationMatch(String invitationId) {
        if (nativeActivity.googleApi != null) {
            nativeActivity.googleApi.joinInvitationMatch(invitationId);
        }
    }

    /**
     * Returns false when there is no Play services wrapper.
     */
    public static boolean waitingForMoreMatchPlayers() {
        if (nativeActivity.googleApi != null) {
            return nativeActivity.googleApi.waitingForMorePlayers();
        }
        return false;
    }

    public static void disconnectLocalPlayerFromOthers(String playerId) {
        if (nativeActivity.wifip2p != null) {
            nativeActivity.wifip2p.disconnectPlayerFromOthers(playerId);
        }
    }

    // ---------------------------------
    // Google Play Login

    public static void authenticate() {
        // Logs and returns when either the wrapper or its auth helper is missing; otherwise it
        // starts login.
        if (nativeActivity.googleApi == null) {
            Log.e("googleapi","authenticate(): trying to log in, but google api is null");
            return;
        }
        if (nativeActivity.googleApi.getAuth() == null) {
            Log.e("googleapi","authenticate(): trying to log in, but google api auth is null");
            return;
        }
        if (nativeActivity.googleApi.getAuth() != null) {
            nativeActivity.googleApi.getAuth().logIn();
        }
    }

    /**
     * Native code's request for the local player's ID and name.
     */
    public static void syncLocalPlayer() {
        // gives origin the local player id and name.

        String userId = "";
        String displayName = "";

        // The values from Play services are used first and stay empty strings when there is no
        // auth helper.
        if (nativeActivity.googleApi.getAuth() != null) {
            userId = nativeActivity.googleApi.getAuth().getCurrentPlayerId();
            displayName = nativeActivity.googleApi.getAuth().getCurrentPlayerName();
        }
        if (nativeActivity.wifip2p != null && nativeActivity.wifip2p.hasMatch()) {
            // get local player from wifip2p if it is in a match, rather than from play auth
            userId = nativeActivity.wifip2p.getThisDeviceId();
            if (displayName.equals("")) {
                displayName = nativeActivity.wifip2p.getThisDeviceName();
            }
        }

        OriginJNIFunctions.originSyncLocalPlayer(userId, displayName);
    }

    // ---------------------------------
    // wifi p2p

    public static String startLocalMatchRoom(String groupTypeAndKey, String displayName) {
        // Without peer-to-peer support, native code is sent a matchmaking error and a match end,
        // and an empty string is returned.
        if (nativeActivity.wifip2p != null) {
            return nativeActivity.wifip2p.startLocalMatchRoom(groupTypeAndKey, displayName);
        } else {
            OriginJNIFunctions.originOnMatchMakingError("Error, wifi p2p is not available on this device. Requires Android 4.1 (jellybean)");
            OriginJNIFunctions.originOnMatchEnd(END_MATCH_REASON_ERROR);
        }
        return "";
    }

    /**
     * Without peer-to-peer support, only the matchmaking error is sent, not a match end, and an
     * empty string is returned.
     */
    public static String findWifiServers(String groupTypeAndKey, String displayName) {
        if (nativeActivity.wifip2p != null) {
            return nativeActivity.wifip2p.findWifiServers(groupTypeAndKey, displayName);
        } else {
            OriginJNIFunctions.originOnMatchMakingError("Error, wifi p2p is not available on this device. Requires Android 4.1 (jellybean)");
        }
        return "";
    }

    /**
     * Without peer-to-peer support, native code gets both the error and the match end.
     */
    public static void connectToWifiServer(String id) {
        if (nativeActivity.wifip2p != null) {
            nativeActivity.wifip2p.connectToWifiServer(id);
        } else {
            OriginJNIFunctions.originOnMatchMakingError("Error, wifi p2p is not available on this device. Requires Android 4.1 (jellybean)");
            OriginJNIFunctions.originOnMatchEnd(END_MATCH_REASON_ERROR);
        }
    }

    /**
     * Drops the current peer-to-peer connection and goes back to searching for hosts.
     */
    public static void cancelLocalMatchConnectionResumeSearch() {
        if (nativeActivity.wifip2p != null) {
            nativeActivity.wifip2p.endMatch();
            nativeActivity.wifip2p.restartFindWifiServers();
        }
    }

    public static void finishLocalMatchmaking() {
        if (nativeActivity.wifip2p != null) {
            nativeActivity.wifip2p.finishMatchmaking();
        }
    }


    /**
     * Pauses or resumes advertising of the hosted group when peer-to-peer is present.
     */
    public static void stopBroadcastingHostedGroup() {
        if(nativeActivity.wifip2p != null) {
            nativeActivity.wifip2p.stopBroadcastingHostedGroup();
        }
    }
    public static void resumeBroadcastingHostedGroup() {
        if(nativeActivity.wifip2p != null) {
            nativeActivity.wifip2p.resumeBroadcastingHostedGroup();
        }
    }
    // ---------------------------------
    // Chartboost

    public static void chartboostSetAutoCacheAds(boolean doIt) {
        // The ad helpers below forward straight to the wrappers from AppVars and do not check
        // isAvailable.
        chartboostInterface.setAutoCacheAds(doIt);
    }

    public static void chartboostSetShouldRequestInterstitialsInFirstSession(boolean doIt) {
        chartboostInterface.setShouldRequestInterstitialsInFirstSession(doIt);
    }

    public static void chartboostCacheInterstitial(String placement) {
        chartboostInterface.cacheInterstitial(placement);
    }

    public static void chartboostShowInterstitial(String placement) {
        chartboostInterface.showInterstitial(placement);
    }

    public static boolean chartboostHasInterstitial(String placement) {
        return chartboostInterface.hasInterstitial(placement);
    }


    public static void chartboostCacheRewardedVideo(String placement) {
        chartboostInterface.cacheRewardedVideo(placement);
    }

    public static void chartboostShowRewardedVideo(String placement) {
        chartboostInterface.showRewardedVideo(placement);
    }

    public static boolean chartboostHasRewardedVideo(String placement) {
        return chartboostInterface.hasRewardedVideo(placement);
    }

    // ---------------------------------
    // Heyzap

    public static void heyzapInitialize() {
        heyzapInterface.initialize();
    }

    public static void heyzapShowTestInterface() {
        heyzapInterface.showTestInterface();
    }

    public static void heyzapSetAutoCacheAds(boolean doIt) {
        heyzapInterface.setAutoCacheAds(doIt);
    }

    public static void heyzapSetShouldRequestInterstitialsInFirstSession(boolean doIt) {
        heyzapInterface.setShouldRequestInterstitialsInFirstSession(doIt);
    }

    public static void heyzapCacheInterstitial(String placement) {
        heyzapInterface.cacheInterstitial(placement);
    }

    public static void heyzapShowInterstitial(String placement) {
        heyzapInterface.showInterstitial(placement);
    }

    public static boolean heyzapHasInterstitial(String placement) {
        return heyzapInterface.hasInterstitial(placement);
    }


    public static void heyzapCacheRewardedVideo(String placement) {
        heyzapInterface.cacheRewardedVideo(placement);
    }

    public static void heyzapShowRewardedVideo(String placement) {
        heyzapInterface.showRewardedVideo(placement);
    }

    public static boolean heyzapHasRewardedVideo(String placement) {
        return heyzapInterface.hasRewardedVideo(placement);
    }

    public static boolean heyzapHasOfferWall() {
        return heyzapInterface.hasOfferWall();
    }

    public static void heyzapCacheOfferWall() {
        heyzapInterface.cacheOfferWall();
    }

    public static void heyzapShowOfferWall() {
        heyzapInterface.showOfferWall();
    }

    public static void heyzapCheckPendingOfferWall(String placement) {
        heyzapInterface.checkPendingOfferWall(placement);
    }

    // ---------------------------------
    // Ironsource

    public static FMIronsourceInterface getIronsourceObj() {
        // Accessors returning the static wrappers set in onCreate.
        return ironsourceInterface;
    }

    public static FMConsentInterface getConsentObj() {
        return consentInterface;
    }

    /**
     * Locale in its toString form, such as language and country joined by an underscore.
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().toString();
    }

    /**
     * Splits the AppVars language list on ", " when it contains any space, otherwise on ",". So
     * "en, fr" and "en,fr" both give ["en", "fr"].
     */
    public static String[] getAppLanguages() {
        if (AppVars.getOtherLanguagesString().indexOf(" ") != -1) {
            return AppVars.getOtherLanguagesString().split(", ");
        }
        return AppVars.getOtherLanguagesString().split(",");
    }

    /**
     * The text and a space are placed before the link only when the text is non-empty, so "Play"
     * and "L" give "Play L". The chooser title is shareTooltip.
     */
    public static void shareLink(String shareLink, String shareText, String shareTooltip) {
        String body = "";
        if (!"".equals(shareText)) {
            body += shareText + " ";
        }
        body += shareLink;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);

        nativeActivity.startActivity(Intent.createChooser(intent, shareTooltip));
    }

    /**
     * ACTION_SENDTO with the bare mailto data keeps the choice to mail handlers. If no activity
     * handles it, the failure is only logged.
     */
    public static void sendEmail(String supportEmail, String bodyTitle, String message, String headerData) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);

        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        String[] emailRecipient = new String[]{supportEmail};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailRecipient);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, bodyTitle);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        try {
            Log.d("sendemail", "send email with recipient: " + supportEmail);
            Log.d("sendemail", "send email with subject: " + bodyTitle);
            Log.d("sendemail", "send email with message length: " + message.length());
            Log.d("sendemail", "start email activity");
            nativeActivity.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Log.d("sendemail", "error starting activity!");
            // no email app installed!
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // FMPermissionHelper decides whether the request code is its own; other codes go to the
        // superclass.
        if (FMPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            // handled by FMPermissionHelper.
        } else {
            // not handled, default behavior
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the permission-request dialog if it is not already up and replaces its message.
     * Pressing OK triggers the system request.
     */
    public static void showPermissionDialog(final String message) {
        if(nativeActivity.isFinishing()) return;
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!permissionDialog.isShowing()) {
                    Log.d("nativeactivity", "showing the permission dialog");
                    permissionDialog.show();
                }
                Log.d("nativeactivity", "setting message: " + message);
                permissionDialog.setMessage(message);
            }
        });
    }

    /**
     * Same pattern for the denied-permission dialog, which offers app settings or exit.
     */
    public static void showPermissionDeniedDialog(final String message) {
        if(nativeActivity.isFinishing()) return;
        nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!permissionDeniedDialog.isShowing()) {
                    Log.d("nativeactivity", "showing the permission denied forever dialog");
                    permissionDeniedDialog.show();
                }
                Log.d("nativeactivity", "setting message: " + message);
                permissionDeniedDialog.setMessage(message);
            }
        });
    }

    public static void launchPermissionsPage() {
        // The package URI points the settings screen at this app. NEW_TASK opens it in its own
        // task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", nativeActivity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nativeActivity.startActivity(intent);
    }

    /**
     * Only moves the task to the back; the process keeps running.
     */
    public static void manuallyExitApp() {
        nativeActivity.moveTaskToBack(true);
    }

    /**
     * Restarts the app. It takes the launcher component, builds a restart intent that clears the
     * existing task, starts it, then exits the process with status 0 so the new task starts in a
     * fresh process.
     */
    public static void forceReboot(Context ctx) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        ComponentName componentName = i.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        ctx.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    // ---------------------------------
    // Crashlytics
    public static void crashlyticsLogException(String message) {
        // Forwards the message to the crash wrapper's crash method.
        crashlyticsInterface.crash(message);
    }

    /**
     * Requests collection through both APIs; the runtime treats each call as a hint.
     */
    public static void forceGarbageCollection() {
        Runtime.getRuntime().gc();
        System.gc();
    }


    // -------------------------------
    // Orientation / safe areas

    public static boolean supportsOrientationPortrait() {
        // Orientation support comes from AppVars flags.
        return AppVars.getOrientationSupportsPortrait();
    }

    public static boolean supportsOrientationLandscape() {
        return AppVars.getOrientationSupportsLandscape();
    }

    /**
     * Stored in this activity's private preferences. apply writes in the background, so a crash
     * immediately afterwards could lose the value.
     */
    public static void saveOrientationPreference(int orientation) {
        // Save the chosen orientation
        SharedPreferences.Editor editor = nativeActivity.getPreferences(MODE_PRIVATE).edit();
        editor.putInt(PREF_ORIENTATION, orientation);
        editor.apply();

        Log.d("fmorientation", "saving pref: " + orientation);
    }

    /**
     * Returns -1 when no orientation was ever saved; doBootUpOrientationSelection passes that on
     * to native code.
     */
    public static int loadOrientationPreference() {
        SharedPreferences savedPreferences = nativeActivity.getPreferences(MODE_PRIVATE);
        return savedPreferences.getInt(PREF_ORIENTATION, -1);//-1 if nothing was saved
    }

    /**
     * Maps the configuration to the same constants setAllowedOrientations uses: landscape gives 6,
     * portrait gives 1, and an undefined orientation also gives 6.
     */
    public static int getCurrentOrientation() {
        Configuration config = nativeActivity.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
    }

    /**
     * Builds an Exception that is never thrown, only to log the current call stack under the given
     * tag.
     */
    public static void logStackTrace(String tag) {
        Log.d(tag, Log.getStackTraceString(new Exception()));
    }
    
    /**
     * Draws edge to edge with the system bars hidden. API 30 and later use the insets controller,
     * with bars that reappear briefly on a swipe; earlier versions use the legacy UI flags.
     */
    private void setUpSafeInsetCallbacks() {
        View mainView = this.findViewById(android.R.id.content);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), mainView);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // For each side, takes the larger of the system-bar inset and the display-cutout safe
        // inset, then divides by the screen size to send fractions to native code. For example, a
        // 96-pixel left cutout on a 2400-pixel-wide screen gives a left value of 0.04.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (view, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            DisplayCutoutCompat displayCutout = windowInsets.getDisplayCutout();

            int left = systemInsets.left;
            int top = systemInsets.top;
            int right = systemInsets.right;
            int bottom = systemInsets.bottom;
            if (displayCutout != null) {
                left = Math.max(left, displayCutout.getSafeInsetLeft());
                top = Math.max(top, displayCutout.getSafeInsetTop());
                right = Math.max(right, displayCutout.getSafeInsetRight());
                bottom = Math.max(bottom, displayCutout.getSafeInsetBottom());
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            double width = metrics.widthPixels;
            double height = metrics.heightPixels;

            OriginJNIFunctions.originSetSafeInsets(left / width, top / height, right / width, bottom / height);

            // Returns the insets unchanged, so child views still receive them.
            return windowInsets;
        });
    }
}
