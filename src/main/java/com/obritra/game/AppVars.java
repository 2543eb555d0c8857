/*
 * AppVars gathers the game's fixed build settings as static methods and constants, so callers
 * share no mutable state and need no call order. Its feature flags return constant answers. Its
 * service getters build a new interface object on every call and cache nothing. For OBB expansion
 * files, OBB_TYPE_TO_USE indexes four parallel version and size arrays, and the file names are
 * built from the chosen version plus BuildConfig.APPLICATION_ID. Its getString maps each TextIds
 * value to an Android string resource and resolves it through the caller's Context.
 */
package com.obritra.game;

import android.app.Activity;
import android.content.Context;

import com.jalsanex.FMBilling;
import com.jalsanex.FMGoogleApi;
import com.jalsanex.FMObbDownloader;
import com.obritra.FMAdjustInterface;
import com.obritra.FMAdjustStub;
import com.obritra.FMBillingInterface;
import com.obritra.FMChartboostInterface;
import com.obritra.FMChartboostStub;
import com.obritra.FMConsentInterface;
import com.obritra.FMConsentStub;
import com.obritra.FMCrashlyticsInterface;
import com.obritra.FMCrashlyticsStub;
import com.obritra.FMFirebaseInterface;
import com.obritra.FMFirebaseStub;
import com.obritra.FMGoogleApiInterface;
import com.obritra.FMHeyzapInterface;
import com.obritra.FMHeyzapStub;
import com.obritra.FMIronsourceInterface;
import com.obritra.FMIronsourceStub;
import com.obritra.FMObbDownloaderInterface;
import com.obritra.heroesandcastles2.BuildConfig;
import com.obritra.heroesandcastles2.R;

public class AppVars {
	public static boolean getMaliGpuDebugEnabled() { return false; }

	public static String getOtherLanguagesString() { return ""; }

	public static String getHeyzapId() { return ""; }
	/**
	 * Each call returns a fresh FMHeyzapStub, so two calls never hand back the same object.
	 */
	public static FMHeyzapInterface getHeyzapInterface() { return new FMHeyzapStub(); }

	public static String getChartboostAppId() { return ""; }
	public static String getChartboostAppSig() { return ""; }
	/**
	 * The two Chartboost strings and this interface object are separate calls; nothing here links
	 * them together.
	 */
	public static FMChartboostInterface getChartboostInterface() { return new FMChartboostStub(); }

	public static FMIronsourceInterface getIronsourceInterface() { return new FMIronsourceStub(); }
	public static FMConsentInterface getConsentInterface(Activity activity) { return new FMConsentStub(); }
	public static FMCrashlyticsInterface getCrashlyticsInterface() { return new FMCrashlyticsStub(); }
	public static FMFirebaseInterface getFirebaseInterface() { return new FMFirebaseStub(); }
	/**
	 * As above, each of these getters creates a new stub object per call, and only
	 * getConsentInterface takes an Activity argument.
	 */
	public static FMAdjustInterface getAdjustInterface() { return new FMAdjustStub(); }

	/**
	 * These three getters return the com.jalsanex classes rather than stubs, each freshly built
	 * per call.
	 */
	public static FMGoogleApiInterface getGoogleApiInterface() { return new FMGoogleApi(); }
	public static FMObbDownloaderInterface getObbDownloaderInterface() { return new FMObbDownloader(); }
	/**
	 * The activity is passed into the FMBilling constructor, so billing is tied to whichever
	 * Activity the caller supplies.
	 */
	public static FMBillingInterface getFMBillingInterface(Activity activity) { return new FMBilling(activity); }

	public static boolean isPlatformOculusQuest() { return false; }
	/**
	 * Only landscape is reported as supported; portrait returns false below.
	 */
	public static boolean getOrientationSupportsLandscape() { return true; }
	public static boolean getOrientationSupportsPortrait() { return false; }
	public static boolean isUsingGooglePlayServices() { return true; }
	public static boolean isFirebaseEnabled() { return false; }
	public static boolean isUsingAndroidAppBundle() { return false; }
	// receipt verification
	public static boolean doSpecial() { return false; }

	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// OBB types
	public static final int OBB_TYPE_ASTC = 0;
	/**
	 * Each value doubles as an index into the four OBB arrays further down, so the numbering must
	 * stay 0 to 5 with no gaps.
	 */
	public static final int OBB_TYPE_PVR = 1;
	public static final int OBB_TYPE_ETC2 = 2;
	public static final int OBB_TYPE_ATC = 3;
	public static final int OBB_TYPE_DXT = 4;
	public static final int OBB_TYPE_ETC = 5;

	/**
	 * The OBB type is fixed here at compile time and is not read from BuildConfig.FLAVOR or
	 * TEXTURETYPE. With PVR, which is 1, every OBB getter reads the second array slot.
	 */
	public static final int OBB_TYPE_TO_USE =  OBB_TYPE_PVR;
  
	// this is for ASTC OBB
	public static final int mainObbVersion_astc = 101045;
	public static final long mainObbSize_astc = 570073378;

	// this is for PVR OBB
	public static final int mainObbVersion_pvr = 101044;
	public static final long mainObbSize_pvr = 454855234;

	// this is for ETC2 OBB
	public static final int mainObbVersion_etc2 = 101043;
	public static final long mainObbSize_etc2 = 610403528;

	// this is for ATC OBB
	public static final int mainObbVersion_atc = 101042;
	public static final long mainObbSize_atc = 500675972;

	// this is for DXT OBB
	public static final int mainObbVersion_dxt = 101041;
	public static final long mainObbSize_dxt = 532380673;

	// this is for ETC OBB
	public static final int mainObbVersion_etc = 101040;
	public static final long mainObbSize_etc = 555434195;

  
	// this is for ASTC OBB
	public static final int patchObbVersion_astc = 101045;
	/**
	 * Every patch entry shares this size, while their versions match the main OBB version of the
	 * same type.
	 */
	public static final long patchObbSize_astc = 15231189;

	// this is for PVR OBB
	public static final int patchObbVersion_pvr = 101044;
	public static final long patchObbSize_pvr = 15231189;

	// this is for ETC2 OBB
	public static final int patchObbVersion_etc2 = 101043;
	public static final long patchObbSize_etc2 = 15231189;

	// this is for ATC OBB
	public static final int patchObbVersion_atc = 101042;
	public static final long patchObbSize_atc = 15231189;

	// this is for DXT OBB
	public static final int patchObbVersion_dxt = 101041;
	public static final long patchObbSize_dxt = 15231189;

	// this is for ETC OBB
	public static final int patchObbVersion_etc = 101040;
	public static final long patchObbSize_etc = 15231189;

	// versions and sizes of each OBB type, in the order of the OBB_TYPE_ values
	private static final int[] mainObbVersions = { mainObbVersion_astc, mainObbVersion_pvr, mainObbVersion_etc2, mainObbVersion_atc, mainObbVersion_dxt, mainObbVersion_etc };
	/**
	 * A new OBB type needs a new constant plus an entry at that same index in all four arrays.
	 * Otherwise the getters read another type's values or throw ArrayIndexOutOfBoundsException.
	 */
	private static final long[] mainObbSizes = { mainObbSize_astc, mainObbSize_pvr, mainObbSize_etc2, mainObbSize_atc, mainObbSize_dxt, mainObbSize_etc };
	private static final int[] patchObbVersions = { patchObbVersion_astc, patchObbVersion_pvr, patchObbVersion_etc2, patchObbVersion_atc, patchObbVersion_dxt, patchObbVersion_etc };
	private static final long[] patchObbSizes = { patchObbSize_astc, patchObbSize_pvr, patchObbSize_etc2, patchObbSize_atc, patchObbSize_dxt, patchObbSize_etc };

	/**
	 * With OBB_TYPE_TO_USE = 1 this returns 101044, and getMainObbSize returns 454855234.
	 */
	public static int getMainObbVersion() { return mainObbVersions[OBB_TYPE_TO_USE]; }
	public static long getMainObbSize() { return mainObbSizes[OBB_TYPE_TO_USE]; }
	/**
	 * With PVR selected this gives patch version 101044 and size 15231189.
	 */
	public static int getPatchObbVersion() { return patchObbVersions[OBB_TYPE_TO_USE]; }
	public static long getPatchObbSize() { return patchObbSizes[OBB_TYPE_TO_USE]; }

	/**
	 * The format is "main.<version>.<applicationId>.obb". With the PVR version this gives
	 * "main.101044.com.obritra.heroesandcastles2.obb".
	 */
	public static String getMainObbName() { return "main." + getMainObbVersion() + "." + BuildConfig.APPLICATION_ID + ".obb"; }
	/**
	 * This is built the same way with the "patch." prefix, for example
	 * "patch.101044.com.obritra.heroesandcastles2.obb".
	 */
	public static String getPatchObbName() { return "patch." + getPatchObbVersion() + "." + BuildConfig.APPLICATION_ID + ".obb"; }


	/**
	 * Each constant here has its own case in getString. A constant added without a matching case
	 * falls to the default branch there.
	 */
	public enum TextIds {
		LABEL_APP_USES_PERMISSIONS,
		LABEL_PERMISSION_STORAGE,
		LABEL_PERMISSION_CONTACTS,
		LABEL_PERMISSION_PHONE,
		LABEL_PERMISSION_LOCATION,
		LABEL_PERMISSION_CALENDAR,
		LABEL_PERMISSION_MICROPHONE,
		LABEL_PREPARING_FILES,
		LABEL_INITIALIZING,
		LABEL_TRY_AGAIN,
		LABEL_APP_SETTINGS,
		LABEL_EXIT,
		LABEL_OK,
		LABEL_CANCEL,
		LABEL_EXIT_MESSAGE,
		ERROR_CREATING_UNPACK_LOG,
		ERROR_UNPACKING_FILES,
		ERROR_WIFI_REQUIRED,
		ERROR_GENERIC,
		ERROR_NOT_ALL_OBBS_DOWNLOADED,
		ERROR_OBB_VERIFICATION,
		LABEL_DOWNLOADING_FILES,
		LABEL_VERIFYING_FILES,
		MESSAGE_DENIED_REQUIRES_PERMISSIONS,
	};


	// mapping from string ids to local resources
	public static String getString(Context context, TextIds textId) {
		// stringId has no initial value; every case assigns it and the default returns early, so
		// it is always set before use below.
		int stringId;

		// Switching on a null textId throws NullPointerException before any case runs.
		switch (textId) {
			case LABEL_APP_USES_PERMISSIONS: stringId = R.string.label_app_uses_permissions; break;
			case LABEL_PERMISSION_STORAGE: stringId = R.string.label_permission_storage; break;
			case LABEL_PERMISSION_CONTACTS: stringId = R.string.label_permission_contacts; break;
			case LABEL_PERMISSION_PHONE: stringId = R.string.label_permission_phone; break;
			case LABEL_PERMISSION_LOCATION: stringId = R.string.label_permission_location; break;
			case LABEL_PERMISSION_CALENDAR: stringId = R.string.label_permission_calendar; break;
			case LABEL_PERMISSION_MICROPHONE: stringId = R.string.label_permission_microphone; break;
			case LABEL_PREPARING_FILES: stringId = R.string.label_preparing_files; break;
			case LABEL_INITIALIZING: stringId = R.string.label_initializing; break;
			case LABEL_TRY_AGAIN: stringId = R.string.label_try_again; break;
			case LABEL_APP_SETTINGS: stringId = R.string.label_app_settings; break;
			case LABEL_EXIT: stringId = R.string.label_exit; break;
			case LABEL_OK: stringId = R.string.label_ok; break;
			case LABEL_CANCEL: stringId = R.string.label_cancel; break;
			case LABEL_EXIT_MESSAGE: stringId = R.string.label_exit_message; break;
			case ERROR_CREATING_UNPACK_LOG: stringId = R.string.error_creating_unpack_log; break;
			case ERROR_UNPACKING_FILES: stringId = R.string.error_unpacking_files; break;
			case ERROR_WIFI_REQUIRED: stringId = R.string.error_wifi_required; break;
			case ERROR_GENERIC: stringId = R.string.error_generic; break;
			case ERROR_NOT_ALL_OBBS_DOWNLOADED: stringId = R.string.error_not_all_obbs_downloaded; break;
			case ERROR_OBB_VERIFICATION: stringId = R.string.error_obb_verification; break;
			case LABEL_DOWNLOADING_FILES: stringId = R.string.label_downloading_files; break;
			case LABEL_VERIFYING_FILES: stringId = R.string.label_verifying_files; break;
			case MESSAGE_DENIED_REQUIRES_PERMISSIONS: stringId = R.string.message_denied_requires_permissions; break;

			// Only an enum constant with no case reaches this branch. It returns a readable
			// diagnostic with the constant's name instead of throwing.
			default: return "unhandled string id: " + textId;
		}

		// The text comes from the context's resources, so it follows that context's current locale
		// configuration.
		return context.getResources().getString(stringId);
	}
}
