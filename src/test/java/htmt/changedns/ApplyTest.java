/*
 * Drives MainActivity's apply button under Robolectric and checks what ends up in the saved Wi-Fi
 * network held by ShadowWifiManager. Each test connects the fake phone through Phone.connect,
 * launches the activity, fills or changes the fields, clicks apply and reads back the stored
 * StaticIpConfiguration or IP assignment for the network id that connect returned. The cases are
 * plain static settings, a malformed DNS entry, a removed saved network, DHCP, and Wi-Fi switched
 * off, where the apply is held until a connectivity broadcast arrives.
 */
package htmt.changedns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {

    /** A phone whose WifiManager lists no saved networks while Wi-Fi is off. */
    @Implements(android.net.wifi.WifiManager.class)
    public static class WifiOffPhone extends ShadowWifiManager {
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    /**
     * Replaces whatever launch filled in from DhcpInfo, in layout order: IP, gateway, DNS1, DNS2.
     */
    private static void type(MainActivity a, String ip, String gateway, String dns1, String dns2) {
        ((EditText) a.findViewById(R.id.txtIPAddr)).setText(ip);
        ((EditText) a.findViewById(R.id.txtGateway)).setText(gateway);
        ((EditText) a.findViewById(R.id.txtDNS1)).setText(dns1);
        ((EditText) a.findViewById(R.id.txtDNS2)).setText(dns2);
    }

    private static StaticIpConfiguration saved(int id) {
        return shadowOf(Phone.wifi()).getWifiConfiguration(id).getIpConfiguration().getStaticIpConfiguration();
    }

    @Test
    public void staticSettingsGoIntoTheSavedNetwork() throws Exception {
        // This id is both the current connection's networkId and the saved configuration's id, so
        // the apply writes into the one configuration that saved() reads.
        int id = Phone.connect(ConnectivityManager.TYPE_WIFI);
        MainActivity a = Phone.launch();
        type(a, "192.168.1.50", "192.168.1.254", "1.1.1.1", "1.0.0.1");
        a.findViewById(R.id.btnapply).performClick();
        StaticIpConfiguration conf = saved(id);
        assertEquals("192.168.1.50/24", conf.getIpAddress().toString());
        assertEquals(InetAddress.getByName("192.168.1.254"), conf.getGateway());
        // DNS1 is expected first and DNS2 second, in the order typed.
        assertEquals(Arrays.asList(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1")), conf.getDnsServers());
        assertEquals(IpConfiguration.IpAssignment.STATIC, shadowOf(Phone.wifi()).getWifiConfiguration(id).getIpAssignment());
        assertTrue(shadowOf(Phone.wifi()).wasConfigurationSaved());
        // Apply stays disabled after a successful save until the restart dialog is answered.
        assertFalse(a.findViewById(R.id.btnapply).isEnabled());
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Restarting Wi-Fi connection to apply the new settings...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badAddressOrNoSavedNetworkIsReported() throws Exception {
        int id = Phone.connect(ConnectivityManager.TYPE_WIFI);
        MainActivity a = Phone.launch();
        // "1::zz" does not parse as an address, so the whole apply fails with the error toast and
        // apply is enabled again for another try.
        type(a, "192.168.1.50", "192.168.1.254", "1::zz", "1.0.0.1");
        a.findViewById(R.id.btnapply).performClick();
        assertEquals("Error occurred while updating the Wi-Fi settings!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btnapply).isEnabled());

        // With the saved network gone, the connection's id matches no configuration, and the
        // activity answers with a dialog instead of a toast.
        Phone.wifi().removeNetwork(id);
        type(a, "192.168.1.50", "192.168.1.254", "1.1.1.1", "1.0.0.1");
        a.findViewById(R.id.btnapply).performClick();
        assertTrue(Phone.message().contains("use another app"));
        assertTrue(a.findViewById(R.id.btnapply).isEnabled());
    }

    @Test
    public void dhcpIsAppliedOnceAndTheBoxCleared() throws Exception {
        int id = Phone.connect(ConnectivityManager.TYPE_WIFI);
        MainActivity a = Phone.launch();
        CheckBox dhcp = a.findViewById(R.id.chkdhcp);
        // Checking the box switches apply to DHCP; the box is expected to be unchecked once the
        // apply has run.
        dhcp.setChecked(true);
        a.findViewById(R.id.btnapply).performClick();
        assertEquals(IpConfiguration.IpAssignment.DHCP, shadowOf(Phone.wifi()).getWifiConfiguration(id).getIpAssignment());
        assertFalse(dhcp.isChecked());
    }

    @Test
    @Config(shadows = WifiOffPhone.class)
    public void wifiOffIsTurnedOnAndTheApplyRunsWhenTheNetworkIsBack() throws Exception {
        int id = Phone.connect(ConnectivityManager.TYPE_WIFI);
        MainActivity a = Phone.launch();
        // Wi-Fi goes off only after launch, so the fields still hold the values read while
        // connected.
        Phone.wifi().setWifiEnabled(false);
        a.findViewById(R.id.btnapply).performClick();
        assertTrue(Phone.message().startsWith("Turn-on Wi-Fi"));
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.wifi().isWifiEnabled());

        ((EditText) a.findViewById(R.id.txtIPAddr)).setText("");
        Phone.networkChanged();
        assertEquals("192.168.1.23/24", saved(id).getIpAddress().toString());
        assertTrue(Phone.message().startsWith("Wi-Fi settings are successfully updated"));
        // updatereq is the pending-apply flag; it must be cleared once the held apply has run.
        assertFalse(a.updatereq);
    }
}
