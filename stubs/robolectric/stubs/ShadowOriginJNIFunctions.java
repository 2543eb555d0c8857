// Stand-in for the Origin engine (the native library liborigingame behind every native method of
// OriginJNIFunctions), as a Robolectric shadow. It is for watching: each call is recorded with its
// arguments, where the launcher and the tests read them, and logged. It plays no game.
package stubs;

import android.app.NativeActivity;
import android.util.Log;

import com.obritra.OriginJNIFunctions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(OriginJNIFunctions.class)
public class ShadowOriginJNIFunctions {

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        Log.i("origin-engine", call.toString());
    }

    @Implementation protected static boolean originIsDebug() { return false; }
    @Implementation protected static void originLogOutPlayer() { record("originLogOutPlayer"); }
    @Implementation protected static void originOnBackBtn() { record("originOnBackBtn"); }
    @Implementation protected static void originOnBootUpFromNotificationEvent(String param) { record("originOnBootUpFromNotificationEvent", param); }

    // the saved preference when there is one, else the allowed orientations
    @Implementation protected static int originGetBootUpOrientationAppPreference(int preference, int allowed) {
        record("originGetBootUpOrientationAppPreference", preference, allowed);
        return preference != -1 ? preference : allowed;
    }

    @Implementation protected static void originLogBugReport(String s) { record("originLogBugReport", s); }
    @Implementation protected static void originLogBugReportLow(String s) { record("originLogBugReportLow", s); }
    @Implementation protected static void originAppEntry() { record("originAppEntry"); }
    @Implementation protected static void originUpdateInputText(String text, int glInputId) { record("originUpdateInputText", text, glInputId); }
    @Implementation protected static void originReceiveInputText(String text, int glInputId) { record("originReceiveInputText", text, glInputId); }
    @Implementation protected static void originSetHasVibrate(boolean hasVibrate) { record("originSetHasVibrate", hasVibrate); }
    @Implementation protected static void originOnRequestEvent(int requestId, int type, byte[] data, int size, int curSent, int totalSent, int curReceived, int totalReceived) { record("originOnRequestEvent", requestId, type, data, size, curSent, totalSent, curReceived, totalReceived); }
    @Implementation protected static void originSetSafeInsets(double left, double top, double right, double bottom) { record("originSetSafeInsets", left, top, right, bottom); }
    @Implementation protected static void originStart(NativeActivity nativeActivityObj) { record("originStart", nativeActivityObj.getClass().getSimpleName()); }
    @Implementation protected static void originRestart() { record("originRestart"); }
    @Implementation protected static void originOnPlayerAuthenticated() { record("originOnPlayerAuthenticated"); }
    @Implementation protected static void originSyncLocalPlayer(String userId, String displayName) { record("originSyncLocalPlayer", userId, displayName); }
    @Implementation protected static void originLocalPlayerChangedState(String id, String name, int state) { record("originLocalPlayerChangedState", id, name, state); }
    @Implementation protected static void originOnMatchMakingError(String message) { record("originOnMatchMakingError", message); }
    @Implementation protected static void originOnMatchEnd(int state) { record("originOnMatchEnd", state); }
    @Implementation protected static void originOnMatchDataReceived(String accountId, byte[] data) { record("originOnMatchDataReceived", accountId, data); }
    @Implementation protected static void originOnCloudData(byte[] data) { record("originOnCloudData", data); }
    @Implementation protected static void originOnCloudEvent(int eventType, int errorCode) { record("originOnCloudEvent", eventType, errorCode); }
    @Implementation protected static void originOnRequestedProductsInfoChanged(boolean newData) { record("originOnRequestedProductsInfoChanged", newData); }
    @Implementation protected static void originAddAvailableProduct(String productId, String title, String description, String priceString, String priceAscii, double priceAmount) { record("originAddAvailableProduct", productId, title, description, priceString, priceAscii, priceAmount); }
    @Implementation protected static void originOnPurchaseResult(int purchaseType, String productId, int quantity, String message, String token, boolean verify, boolean restore) { record("originOnPurchaseResult", purchaseType, productId, quantity, message, token, verify, restore); }
}
