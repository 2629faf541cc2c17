/*
 * Builds a Twilio client capability token that allows outgoing calls through the given application
 * SID. If the SDK throws a DomainException while generating the token, the error is logged and
 * null is returned.
 */
package com.zallero.appliance.util;

import com.zallero.appliance.taskrender.twilio.TwilioTaskRenderPlugin;
import com.twilio.sdk.CapabilityToken;
import com.twilio.sdk.client.TwilioCapability;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwilioUtil {

	/**
	 * The logger is created for TwilioTaskRenderPlugin, so its entries appear under that class
	 * name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(TwilioTaskRenderPlugin.class);
	
	private TwilioUtil() {}

	public static String generateToken(final String twilioAccountSID, final String twilioAuthToken,
			String twilioApplicationSID) {
		TwilioCapability capability = new TwilioCapability(twilioAccountSID, twilioAuthToken);

		capability.allowClientOutgoing(twilioApplicationSID);

		String token = null;
		try {
			token = capability.generateToken();
		} catch (CapabilityToken.DomainException e) {
			logger.error(e.getMessage(), e);
		}

		return token;
	}
}
