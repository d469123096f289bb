package com.sap.cds.services.utils.messaging;

import com.sap.cds.services.environment.ApplicationInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for messaging
 */
public class MessagingUtils {
	private static final Logger logger = LoggerFactory.getLogger(MessagingUtils.class);

	/**
	 * Calculates a connection's queue name based on the application name, the
	 * application id and the given service name.
	 * 
	 * @param service
	 *            The messaging service name.
	 * @param config
	 *            The application info containing the application name and id.
	 * @return The connection's queue name.
	 */
	public static String getQueueName(String service, ApplicationInfo config) {
		StringBuilder queue = new StringBuilder(normalizeName(config.getName()));
		String qualifier;
		String name;
		int lastIdx = service.lastIndexOf('.');
		if (lastIdx > 0) {
			name = service.substring(lastIdx + 1);
			qualifier = service.substring(0, lastIdx);
		} else {
			qualifier = "";
			name = service;
		}
		queue.append('/').append(getShortHash(config.getId())).append('/').append(normalizeName(name)).append('/')
				.append(getShortHash(qualifier));

		return queue.toString();
	}

	private static String normalizeName(String name) {
		return name.replaceAll("[^a-zA-Z0-9\\*\\.]", "").replace('.', '/');
	}

	private static String getShortHash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes(StandardCharsets.UTF_8));

			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length && i < 2; i++) {
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			logger.error("Could not get MD5 algorithm", e);
			return text;
		}
	}
}
