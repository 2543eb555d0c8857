// Stand-in for the Wi-Fi Direct device where Robolectric's own WifiP2pManager shadow lacks the calls the
// game makes: service discovery (local services, service requests, discovery), the peer list, connect and
// cancelConnect. Each call is answered on the main thread with success, or with failure as many times as
// a test has asked for that call. What the game advertises, and the device it connects to, are kept to be read back.
package stubs;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pServices extends ShadowWifiP2pManager {
    public static final Map<String, Integer> failures = new HashMap<String, Integer>(); // action -> times it fails
    public static final List<String> actions = new ArrayList<String>();
    public static final List<WifiP2pServiceInfo> localServices = new ArrayList<WifiP2pServiceInfo>();
    public static WifiP2pConfig lastConnect = null;
    public static WifiP2pDeviceList peers = new WifiP2pDeviceList();
    public static WifiP2pManager.DnsSdServiceResponseListener serviceListener;
    public static WifiP2pManager.DnsSdTxtRecordListener txtRecordListener;

    /**
     * Failures are counted by action name: after failures.put("connect", 2), the next two connects
     * report BUSY and the third one succeeds; a real manager takes its reason from the framework's
     * reply.
     */
    private static void answer(String action, final WifiP2pManager.ActionListener listener) {
        actions.add(action);
        Integer left = failures.get(action);
        final boolean fail = left != null && left > 0;
        if (fail) {
            failures.put(action, left - 1);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (fail) {
                    listener.onFailure(WifiP2pManager.BUSY);
                } else {
                    listener.onSuccess();
                }
            }
        });
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener servListener, WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        serviceListener = servListener;
        txtRecordListener = txtListener;
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo servInfo, WifiP2pManager.ActionListener listener) {
        localServices.add(servInfo);
        answer("addLocalService", listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        localServices.clear();
        answer("clearLocalServices", listener);
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest req, WifiP2pManager.ActionListener listener) {
        answer("addServiceRequest", listener);
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer("clearServiceRequests", listener);
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer("discoverServices", listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer("stopPeerDiscovery", listener);
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        lastConnect = config;
        answer("connect", listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        answer("cancelConnect", listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, final WifiP2pManager.PeerListListener listener) {
        actions.add("requestPeers");
        // Peers come from the static peers field that a test sets, read when the call is made, and
        // not from discovery.
        final WifiP2pDeviceList current = peers;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(current);
            }
        });
    }
}
