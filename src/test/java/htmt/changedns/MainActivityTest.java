/*
 * Checks MainActivity's start-up screen, the DNS profile spinner with its add, edit and remove
 * dialogs, the options menu, and the ad view with the connectivity receiver, all on the fake phone
 * built by Phone. Profiles come from two places: the built-in string arrays (names plus primary
 * and secondary DNS) and custom rows in Globals.db. The spinner lists the custom rows before the
 * built-in ones, and dns_idList maps a spinner position to a database id. The database survives a
 * second launch within a test, which the restart check relies on.
 */
package htmt.changedns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import htmt.changedns.db.DNSItem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(MainActivity a) {
        return a.findViewById(R.id.spinner);
    }

    /** Opens a profile dialog with the button and answers it with Ok. */
    private static void profileDialog(MainActivity a, int button, String name, String dns1, String dns2) {
        a.findViewById(button).performClick();
        // The profile dialog's view is a LinearLayout whose first three children are the name,
        // DNS1 and DNS2 fields, in that order.
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(dns1);
        ((EditText) fields.getChildAt(2)).setText(dns2);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void startShowsTheWifiAndSelectsTheMatchingProfile() throws Exception {
        MainActivity a = Phone.start();
        // These values are Phone's DhcpInfo integers converted by intToIp, lowest byte first.
        assertEquals("192.168.1.23", text(a, R.id.txtIPAddr));
        assertEquals("192.168.1.1", text(a, R.id.txtGateway));
        assertEquals("8.8.8.8", text(a, R.id.txtDNS1));
        assertEquals("8.8.4.4", text(a, R.id.txtDNS2));
        // The header shows the SSID as the saved configuration stores it, with quotes.
        assertEquals("Wifi Settings - \"HomeNet\"", text(a, R.id.header_text));
        assertEquals(a.getResources().getStringArray(R.array.dnsname_array).length, spinner(a).getCount());
        assertEquals("Google", spinner(a).getSelectedItem());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(24, a.netmask);
    }

    @Test
    public void mobileNetworkIsWarnedAbout() throws Exception {
        // A connected mobile network makes CheckConnectionStatus return 2, which only gets the
        // warning toast.
        Phone.connect(ConnectivityManager.TYPE_MOBILE);
        Phone.launch();
        assertEquals("This app only supports Wi-Fi network!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unopenableDatabaseLeavesTheBuiltInList() throws Exception {
        Phone.connect(ConnectivityManager.TYPE_WIFI);
        // A directory in place of the database file makes opening it fail; the spinner then holds
        // only the built-in entries.
        new File(Environment.getExternalStorageDirectory(), "htmt/wifi/HTMT-DNS").mkdirs();
        MainActivity a = Phone.launch();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to open database file"));
        assertEquals(a.getResources().getStringArray(R.array.dnsname_array).length, spinner(a).getCount());
    }

    @Test
    public void pickingAProfileFillsTheDnsFields() throws Exception {
        MainActivity a = Phone.start();
        spinner(a).setSelection(1);
        // The selection listener is posted, so the looper must run before the DNS fields change.
        Phone.idle();
        assertEquals(a.getResources().getStringArray(R.array.dns_primary_array)[1], text(a, R.id.txtDNS1));
        assertEquals(a.getResources().getStringArray(R.array.dns_secondary_array)[1], text(a, R.id.txtDNS2));
    }

    @Test
    public void addedProfileIsStoredListedFirstAndKeptAfterRestart() throws Exception {
        MainActivity a = Phone.start();
        // Names are cut to 19 characters: "A name longer than nineteen" keeps "A name longer than
        // ", with its trailing space.
        profileDialog(a, R.id.btnadd, "A name longer than nineteen", "10.0.0.1", "10.0.0.2");
        assertEquals("Insert DNS profile successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("A name longer than ", spinner(a).getItemAtPosition(0));
        assertEquals(0, spinner(a).getSelectedItemPosition());
        assertEquals(1, Globals.db.getDNSCount());
        DNSItem stored = Globals.db.getDNS(a.dns_idList.get(0));
        assertEquals("10.0.0.1", stored.getDns1());
        assertEquals("10.0.0.2", stored.getDns2());

        // A second launch reads the same database, so the custom profile is listed again.
        MainActivity again = Phone.launch();
        assertEquals("A name longer than ", spinner(again).getItemAtPosition(0));
    }

    @Test
    public void addRejectsBadAddressesAndTakenNames() throws Exception {
        MainActivity a = Phone.start();
        // An IPv6 DNS address is refused with the insert toast, while a name already in use gets a
        // dialog; neither adds a row.
        profileDialog(a, R.id.btnadd, "Mine", "10.0.0.1", "fe80::1");
        assertEquals("Unable to insert the new DNS profile", ShadowToast.getTextOfLatestToast());
        profileDialog(a, R.id.btnadd, "Google", "10.0.0.1", "10.0.0.2");
        assertTrue(Phone.message().contains("already existed"));
        assertEquals(0, Globals.db.getDNSCount());
    }

    @Test
    public void editChangesACustomProfileOnly() throws Exception {
        MainActivity a = Phone.start();
        // Right after start the selected profile is built-in, so edit only shows the refusal.
        a.findViewById(R.id.btnedit).performClick();
        assertEquals("You can change your custom DNS only", Phone.message());

        profileDialog(a, R.id.btnadd, "Mine", "10.0.0.1", "10.0.0.2");
        // Adding selects the new profile at position 0, so this edit changes it: name and both
        // addresses are rewritten in the database.
        profileDialog(a, R.id.btnedit, "Mine too", "10.0.0.3", "10.0.0.4");
        assertEquals("Update DNS profile successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Mine too", spinner(a).getItemAtPosition(0));
        DNSItem stored = Globals.db.getDNS(a.dns_idList.get(0));
        assertEquals("Mine too", stored.getDnsname());
        assertEquals("10.0.0.4", stored.getDns2());
    }

    @Test
    public void removeDeletesACustomProfileOnly() throws Exception {
        MainActivity a = Phone.start();
        a.findViewById(R.id.btnremove).performClick();
        assertEquals("You can remove your custom DNS only!", Phone.message());

        profileDialog(a, R.id.btnadd, "Mine", "10.0.0.1", "10.0.0.2");
        int count = spinner(a).getCount();
        // Removing asks first; only the positive button deletes the row and drops it from the
        // spinner.
        a.findViewById(R.id.btnremove).performClick();
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Delete DNS profile successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(count - 1, spinner(a).getCount());
        assertEquals("Google", spinner(a).getItemAtPosition(0));
        assertEquals(0, Globals.db.getDNSCount());
    }

    @Test
    public void menuItemsShareRateAndOpenTheStore() throws Exception {
        MainActivity a = Phone.start();
        // The header's left button opens the options menu.
        a.findViewById(R.id.header_left_btn).performClick();
        assertNotNull(shadowOf(a).getOptionsMenu());

        // Each item is checked only by the intent it starts: a chooser for item 2, market links
        // for items 15 and 16.
        shadowOf(a).clickMenuItem(2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a).clickMenuItem(15);
        assertEquals("market://search?q=pub:ExampleDev", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(16);
        assertEquals("market://details?id=htmt.wifisettings", shadowOf(a).getNextStartedActivity().getDataString());

        // Item 14 asks first: negative only thanks and starts nothing, positive thanks and opens
        // the app's store page.
        shadowOf(a).clickMenuItem(14);
        Phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(a).clickMenuItem(14);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Thank you very much!", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=htmt.changedns", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsComeWithTheNetworkAndTheReceiverRefreshesTheScreen() throws Exception {
        Phone.connect(ConnectivityManager.TYPE_WIFI);
        ConnectivityManager cm = (ConnectivityManager) Phone.context().getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network at launch, the ad view is not added and the fields stay empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = Phone.launch();
        assertNull(a.findViewById(R.id.adView));
        assertEquals("", text(a, R.id.txtIPAddr));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The broadcast with a network back adds the ad view, sets Globals.hasCreated and refills
        // the fields.
        Phone.networkChanged();
        assertTrue(a.findViewById(R.id.adView).isShown());
        assertTrue(Globals.hasCreated);
        assertEquals("192.168.1.23", text(a, R.id.txtIPAddr));

        shadowOf(cm).setActiveNetworkInfo(null);
        // Losing the network again clears Globals.hasCreated.
        Phone.networkChanged();
        assertFalse(Globals.hasCreated);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dpToPixelScalesByTheDensity() throws Exception {
        // hdpi has density 1.5, so 10 dp becomes 15 px.
        assertEquals(15, Globals.DPToPixel(Phone.start(), 10));
    }
}
