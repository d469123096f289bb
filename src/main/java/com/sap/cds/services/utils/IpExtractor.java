package com.sap.cds.services.utils;

import com.sap.cds.services.request.ParameterInfo;

public class IpExtractor {
	private IpExtractor() {}
	
	/**
	 * Extract IP address from 'x-forwarded-for' header, otherwise 'x-real-ip' header.
	 * In case of multiple entries, entry before first comma is used.
	 * @param info ParameterInfo
	 * @return clientIp
	 */
	public static String getClientIp(ParameterInfo info) {
		String ip = info.getHeader("x-forwarded-for");
		
		if(ip != null) {
			ip = ip.trim();
			
			// case of multiple entries, use entry before first comma
			int index = ip.indexOf(",");
			if(index > 0) {
				ip = ip.substring(0, index).trim();
			}
		}
		else {
			ip = info.getHeader("x-real-ip");
		}
		
		return ip;
	}

}
