/*
 * Static helpers for hex and MAC formatting, UTF-8 and file decoding, and finding this device's
 * network addresses. The address lookups walk the NetworkInterface enumeration and swallow
 * exceptions, returning an empty string. convertIPAddressString instead logs its failure and
 * returns null.
 */
package com.tj.base.common.network;

import android.os.Build;

import com.tj.base.Base;
import com.tj.base.log.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class NetworkUtil {
	private static Logger logger=Base.logger;
	private static final String TAG = "NetworkUtil";

	public static String bytesToHex(byte[] bytes) {
		StringBuilder buf = new StringBuilder();
		int v;
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF turns negative bytes into 0..255, and values below 16 get a
			// leading zero, so {0x0A, 0xFF} gives "0AFF".
			v = bytes[j] & 0xFF;
			if (v < 16) {
				buf.append("0");
			}
			buf.append(Integer.toHexString(v).toUpperCase());
		}

		return buf.toString();
	}

	/**
	 * 将字符串转换为UTF8编码的字节序列
	 * @param str
	 * @return
	 */
	public static byte[] getUTF8Bytes(String str) {
		try {
			return str.getBytes("UTF-8");
		} catch (Exception ex) {
			// Any failure, a null str included, yields null rather than an exception.
			return null;
		}
	}

	/**
	 * 读取文件内容为字符串，文件以UTF-8 BOM开头时去掉BOM并按UTF-8解码
	 * @param filename
	 * @return
	 */
	public static String loadFileAsString(String filename) throws IOException {
		final int BUFLEN = 1024;
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(
				filename), BUFLEN);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
			byte[] bytes = new byte[BUFLEN];
			boolean isUTF8=false;
			int pos=0;
			for (;;) {
				int rc = is.read(bytes);
				if (rc == -1) {
					break;
				}
				// Only the first chunk read, while pos is still 0, is checked for the EF BB BF
				// mark, which is dropped and switches decoding to UTF-8.
				if(pos==0 && bytes[0]==(byte)0xEF && bytes[1]==(byte)0xBB && bytes[2]==(byte)0xBF) {
					baos.write(bytes,3,rc-3);
					isUTF8=true;
				} else {
					baos.write(bytes, 0, rc);
				}
				pos+=rc;
			}
			// Without the mark the bytes are decoded with the platform default charset.
			return isUTF8?new String(baos.toByteArray(),"UTF-8"):new String(baos.toByteArray());
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
			}
		}
	}

	// 获取手机的MAC地址
	public static String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// A null name accepts the first interface listed.
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac; 
				// getHardwareAddress exists from API level 9, so below that the address counts as
				// missing.
				if(Build.VERSION.SDK_INT>=9) {
					mac = intf.getHardwareAddress();
				} else {
					mac = null;
				}
				// The first accepted interface decides the result, so a missing address returns ""
				// without trying later interfaces.
				if (mac == null) {
					return "";
				}
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++) {
					buf.append(String.format("%02X:", mac[idx]));
				}
				if (buf.length() > 0) {
					// Drops the colon left after the last byte.
					buf.deleteCharAt(buf.length() - 1);
				}
				return buf.toString();
				
			}
		} catch (Exception ex) {
		}
		
		return "";
	}

	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					// Loopback addresses are skipped, and the first remaining address of the
					// wanted family wins.
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = addr instanceof Inet4Address; 
						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								// IPv6 text may end in a zone suffix, so "FE80::1%WLAN0" becomes
								// "FE80::1".
								int delim = sAddr.indexOf('%'); 
								return delim<0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) { } 
		return "";
	}
	
	public static String convertIPAddressString(int address) {
		int newAddress = address;        
		if(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			newAddress = Integer.reverseBytes(address);        
		}
        byte[] addressBytes = BigInteger.valueOf( newAddress ).toByteArray();        
        String hostAddress = null;
        try {
            InetAddress inetAddress = InetAddress.getByAddress(addressBytes);        
            hostAddress = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            logger.e(TAG, "Unable to get host address.");
        }
        return hostAddress;        
    }

	public static String convertMacAddressString(byte[] data) {
		if(data==null) return "";
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<data.length;i++) {
			sb.append(String.format("%02X", data[i]));
			// A colon goes only between bytes, and a null array returns an empty string.
			if(i<data.length-1) sb.append(":");
		}
		return sb.toString();
	}
}
