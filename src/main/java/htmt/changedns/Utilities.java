package htmt.changedns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;

/**
 * Reads the connection and writes IP settings into a WifiConfiguration. The platform keeps these
 * members hidden, so they are reached by reflection.
 */
public class Utilities {

	/**
	 * 0 when no network is connected, 1 for Wi-Fi, 2 for any other network.
	 */
	public int CheckConnectionStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) return 0;
		return (ni.getType() == ConnectivityManager.TYPE_WIFI) ? 1 : 2;
	}

	/**
	 * DhcpInfo holds the first octet in the lowest byte.
	 */
	public String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
	}

	public int netmasktoCIDR(int netmask) {
		return Integer.bitCount(netmask);
	}

	/**
	 * API 21 and later. False when the platform has no such members or there is no network to set.
	 */
	public boolean setStaticIpConfiguration(WifiManager manager, WifiConfiguration wifiConf, InetAddress ipAddress,
			int prefixLength, InetAddress gateway, InetAddress[] dns) {
		try {
			Class<?> sic = Class.forName("android.net.StaticIpConfiguration");
			Object staticConf = sic.newInstance();
			sic.getField("ipAddress").set(staticConf, newLinkAddress(ipAddress, prefixLength));
			sic.getField("gateway").set(staticConf, gateway);
			((Collection<Object>) sic.getField("dnsServers").get(staticConf)).addAll(Arrays.asList(dns));
			wifiConf.getClass().getMethod("setStaticIpConfiguration", sic).invoke(wifiConf, staticConf);
			// The assignment changes only after the static configuration is installed. A failure
			// before this point leaves it as it was.
			setIpAssignment("STATIC", wifiConf);
			return true;
		} catch (Exception e) {
			// Any failure gives false, including a missing class or member, a rejected invocation
			// or a null dns array.
			return false;
		}
	}

	/**
	 * assign is "STATIC" or "DHCP".
	 */
	public void setIpAssignment(String assign, WifiConfiguration wifiConf) throws Exception {
		Class ipa;
		try {
			ipa = Class.forName("android.net.IpConfiguration$IpAssignment");
		} catch (ClassNotFoundException e) {
			// Below API 21 the assignment is a field of WifiConfiguration itself.
			Field f = wifiConf.getClass().getField("ipAssignment");
			// Enum.valueOf throws for a name the enum lacks, and that exception reaches the
			// caller.
			f.set(wifiConf, Enum.valueOf((Class) f.getType(), assign));
			return;
		}
		wifiConf.getClass().getMethod("setIpAssignment", ipa).invoke(wifiConf, Enum.valueOf(ipa, assign));
	}

	// Below API 21 only: the address, gateway and DNS live in the configuration's LinkProperties.
	public void setIpAddress(InetAddress addr, int prefixLength, WifiConfiguration wifiConf) throws Exception {
		Collection<Object> addresses = getLinkList(wifiConf, "mLinkAddresses");
		// Clearing first leaves exactly one address.
		addresses.clear();
		addresses.add(newLinkAddress(addr, prefixLength));
	}

	public void setGateway(InetAddress gateway, WifiConfiguration wifiConf) throws Exception {
		Collection<Object> routes = getLinkList(wifiConf, "mRoutes");
		routes.clear();
		routes.add(Class.forName("android.net.RouteInfo").getConstructor(InetAddress.class).newInstance(gateway));
	}

	public void setDNS(InetAddress dns1, InetAddress dns2, WifiConfiguration wifiConf) throws Exception {
		Collection<Object> dnses = getLinkList(wifiConf, "mDnses");
		dnses.clear();
		// dns1 is added before dns2, so the order is kept.
		dnses.add(dns1);
		dnses.add(dns2);
	}

	private Collection<Object> getLinkList(WifiConfiguration wifiConf, String name) throws Exception {
		// getField finds public fields only.
		Object linkProperties = wifiConf.getClass().getField("linkProperties").get(wifiConf);
		Field f = linkProperties.getClass().getDeclaredField(name);
		// getDeclaredField also finds private fields, but reading one needs this.
		f.setAccessible(true);
		return (Collection<Object>) f.get(linkProperties);
	}

	private Object newLinkAddress(InetAddress addr, int prefixLength) throws Exception {
		return Class.forName("android.net.LinkAddress").getConstructor(InetAddress.class, int.class)
				.newInstance(addr, prefixLength);
	}
}
