/*
 * Builds the fake phone the tests share. connect saves a "HomeNet" configuration, points WifiInfo
 * and DhcpInfo at it and marks the active network connected with the given type; launch finds the
 * launcher activity in the manifest and runs it through setup. The remaining helpers send the
 * connectivity broadcast, press dialog buttons and read dialog messages, running the main looper
 * so posted work finishes before a test asserts.
 */
package htmt.changedns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone's part: a connected Wi-Fi network, and MainActivity started as the launcher starts it. */
class Phone {
    /**
     * Stored the way intToIp reads them, first octet in the lowest byte: 0x1701A8C0 gives C0, A8,
     * 01, 17, which is 192.168.1.23.
     */
    static final int IP = 0x1701A8C0; // 192.168.1.23
    static final int GATEWAY = 0x0101A8C0; // 192.168.1.1
    static final int NETMASK = 0x00FFFFFF; // 255.255.255.0
    static final int DNS1 = 0x08080808; // 8.8.8.8
    static final int DNS2 = 0x04040808; // 8.8.4.4

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static WifiManager wifi() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    /** Connects to "HomeNet" through the given network type; returns the saved network's id. */
    static int connect(int type) {
        WifiConfiguration conf = new WifiConfiguration();
        // The configuration keeps the SSID quoted, while WifiInfo gets it unquoted; the header
        // shows the quoted form.
        conf.SSID = "\"HomeNet\"";
        int id = wifi().addNetwork(conf);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // The networkId links the current connection to the saved configuration that apply edits.
        shadowOf(info).setNetworkId(id);
        shadowOf(wifi()).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = IP;
        dhcp.gateway = GATEWAY;
        dhcp.netmask = NETMASK;
        dhcp.dns1 = DNS1;
        dhcp.dns2 = DNS2;
        shadowOf(wifi()).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The type given here decides whether the app sees Wi-Fi or another network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        return id;
    }

    /** Starts the app's launcher activity from the manifest. */
    static MainActivity launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The cast below throws ClassCastException if the manifest's launcher is not MainActivity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Connects to Wi-Fi and starts the app. */
    static MainActivity start() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        return launch();
    }

    /** The system's CONNECTIVITY_CHANGE broadcast. */
    static void networkChanged() {
        // Extra value 1 is ConnectivityManager.TYPE_WIFI; the looper is then run so registered
        // receivers handle the broadcast.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", 1));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which) {
        // getButton returns null for a button the dialog lacks, and the click then throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
