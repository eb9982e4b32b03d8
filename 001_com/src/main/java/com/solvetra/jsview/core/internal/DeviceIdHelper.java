/*
 * Derives a device identifier from a network hardware address, returned as lowercase hex with
 * colons removed. getDeviceId tries the eth0 address first, through sysfs and then
 * NetworkInterface. It falls back to the wlan0 address, which getMacAddress looks up through
 * sysfs, NetworkInterface and WifiManager in an order that depends on the Android version. Each
 * lookup swallows its failures and reports them as an empty string so the next source is tried.
 * The result may be empty, or null when the last WifiManager lookup gives no address.
 */
package com.solvetra.jsview.core.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.FileInputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public abstract class DeviceIdHelper {

    /**
     * An empty or null eth0 result moves on to the wlan0 address.
     */
    public static String getDeviceId(Context context) {
        String v = getPrimaryMac(context);

        if (v == null || v.isEmpty()) {

            v = getMacAddress(context);
        }

        return v;

    }

    public static String getMacAddress(Context context) {

        // 小于Android 6.0时，通过系统方法获取mac地址
        String mac = "";

        // Before Android 6.0 the WifiManager address is tried first; from 6.0 on it is only the
        // last resort, after the sysfs file and the interface list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mac = getWifiInfoMac(context);
        }
        if (mac == null || mac.isEmpty()) {
            mac = getWlanMacFromSysfs();
        }
        if (mac == null || mac.isEmpty()) {
            mac = getWlanMacFromInterfaces();
        }
        if ((mac == null || mac.isEmpty()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mac = getWifiInfoMac(context);
        }
        return mac;
    }

    /**
     * 根据wifi获取本地Mac.
     *
     * @return mac值
     */
    private static String getWlanMacFromInterfaces() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Only the interface named wlan0 is examined; a null hardware address on it ends the
            // search with an empty string instead of checking further interfaces.
            for (NetworkInterface nif : all) {

                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {

                    res1.append(String.format("", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                String mac = res1.toString();

                if(mac.contains(":")){
                    mac = mac.replaceAll(":", "");
                }

                mac = mac.trim();
                mac = mac.toLowerCase();
                return mac;
            }
        } catch (Exception e) {
        }
        return "";
    }


    public static String getPrimaryMac(Context context){

        return getEthMac();
    }


    /**
     * Reads the kernel's text form of the wlan0 address in a single read. For example
     * "aa:bb:cc:dd:ee:ff\n" becomes "aabbccddeeff" after colon removal, trimming of the newline
     * and lowercasing.
     */
    private static String getWlanMacFromSysfs() {
        String mac = "";

        try {
            FileInputStream fis = new FileInputStream("/sys/class/net/wlan0/address");
            byte[] buff = new byte[1024];
            int len = fis.read(buff);

            if (len > 0) {
                mac = new String(buff, 0, len, "utf-8");
                if(mac.contains(":")){
                    mac = mac.replaceAll(":", "");
                }
            }

            if (mac == null || mac.isEmpty()) {
                return "";
            }
            mac = mac.trim();
            mac = mac.toLowerCase();

            return mac;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * 获取设备号，即eth0号口mac地址
     */
    private static String getEthMac() {

        // The sysfs file is preferred; the NetworkInterface lookup is used only when it yields
        // nothing. Any exception there, such as a missing eth0 interface, leaves s empty.
        String eth_str = getEthMacFromSysfs();
        if(eth_str != null && !eth_str.isEmpty()){
            return eth_str;
        }

        String s = "";

        try {
            byte[] ethb = NetworkInterface.getByName("eth0").getHardwareAddress();
            s = bytesToHex(ethb);
        } catch (Exception e) {
        }

        // bytesToHex emits no colons and only lowercase digits, so this strip and the lowercase
        // below leave its output unchanged; they keep the same normalisation as the other sources.
        if (s.contains(":")) {
            s = s.replaceAll(":", "");
        }

        if(s == null || s.isEmpty()) {
            return s;
        } else {
            return s.toLowerCase();
        }
    }



    /**
     * Same approach as the wlan0 reader but for eth0, with a larger buffer; a single read is taken
     * as the whole file.
     */
    private static String getEthMacFromSysfs() {
        String num = "";

        try {
            FileInputStream fis = new FileInputStream("/sys/class/net/eth0/address");
            byte[] buff = new byte[8192];
            int len = fis.read(buff);

            if (len > 0) {
                num = new String(buff, 0, len, "utf-8");
                if(num.contains(":")){
                    num = num.replaceAll(":", "");
                }
            }

            if (num == null) {
                return "";
            }
            if (num.isEmpty()) {
                return "";
            }
            num = num.trim();
            num = num.toLowerCase();

            return num;
        } catch (Exception e) {
        }
        return "";
    }
    /**
     * Converts each byte to two lowercase hex digits, masking with 0xff so negative bytes are not
     * sign-extended. For example, byte -16 becomes 240 and then "f0", while 5 becomes "5" and is
     * padded to "05". A null array gives an empty string.
     */
    private static String bytesToHex(byte[] src){

        if(src == null)
            return "";

        StringBuffer stringBuilder = new StringBuffer(src.length);
        for (byte b : src) {
            int v = b & 0xff;
            String ss = Integer.toHexString(v);
            if(ss.length() == 1)
            {
                stringBuilder.append("0");
                stringBuilder.append(ss);
            }
            else {
                stringBuilder.append(ss);
            }
        }
        return String.valueOf(stringBuilder);

    }


    /**
     * 通过wifi模块获取Mac地址
     */
    @SuppressLint("MissingPermission")
    private static String getWifiInfoMac(Context context) {

        if (context == null) {
            return "";
        }

        // Uses the application context to get WifiManager; an exception from getConnectionInfo is
        // treated like having no connection info.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return "";
        }

        WifiInfo info = null;
        try {
            info = wm.getConnectionInfo();
        } catch (Exception ignore) {
        }
        if (info == null) {
            return "";
        }

        String mac = info.getMacAddress();
        // Returns a null or empty address unchanged, so this lookup can yield null where the other
        // lookups yield an empty string.
        if (mac == null || mac.isEmpty()) {
            return mac;
        } else {

            if(mac.contains(":")){
                mac = mac.replaceAll(":", "");
            }

            mac = mac.trim();

            mac = mac.toLowerCase();
            return mac;
        }
    }

}
