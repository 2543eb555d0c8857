package com.obritra.game;

import android.content.Context;

import com.obritra.FMChartboostInterface;
import com.obritra.FMChartboostStub;
import com.obritra.FMHeyzapInterface;
import com.obritra.FMHeyzapStub;
import com.obritra.heroesandcastles2.R;

public class AppVars {
	public static boolean getMaliGpuDebugEnabled() { return false; }

	public static String getOtherLanguagesString() { return ""; }

	public static String getHeyzapId() { return ""; }
	public static FMHeyzapInterface getHeyzapInterface() { return new FMHeyzapStub(); }

	public static String getChartboostAppId() { return ""; }
	public static String getChartboostAppSig() { return ""; }
	public static FMChartboostInterface getChartboostInterface() { return new FMChartboostStub(); }

	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// OBB types
	public static final int OBB_TYPE_ASTC = 0;
	public static final int OBB_TYPE_PVR = 1;
	public static final int OBB_TYPE_ETC2 = 2;
	public static final int OBB_TYPE_ATC = 3;
	public static final int OBB_TYPE_DXT = 4;
	public static final int OBB_TYPE_ETC = 5;

	public static final int OBB_TYPE_TO_USE =  1;
  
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
		int stringId;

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
			case ERROR_CREATING_UNPACK_LOG: stringId = R.string.error_creating_unpack_log; break;
			case ERROR_UNPACKING_FILES: stringId = R.string.error_unpacking_files; break;
			case ERROR_WIFI_REQUIRED: stringId = R.string.error_wifi_required; break;
			case ERROR_GENERIC: stringId = R.string.error_generic; break;
			case ERROR_NOT_ALL_OBBS_DOWNLOADED: stringId = R.string.error_not_all_obbs_downloaded; break;
			case ERROR_OBB_VERIFICATION: stringId = R.string.error_obb_verification; break;
			case LABEL_DOWNLOADING_FILES: stringId = R.string.label_downloading_files; break;
			case LABEL_VERIFYING_FILES: stringId = R.string.label_verifying_files; break;
			case MESSAGE_DENIED_REQUIRES_PERMISSIONS: stringId = R.string.message_denied_requires_permissions; break;

			default: return "unhandled string id: " + textId;
		}

		return context.getResources().getString(stringId);
	}
}
