/*
 * Generates a Twilio token from three template arguments, read by position as account SID, auth
 * token and application SID, and wraps it in a SimpleScalar so the template receives a string.
 */
package com.zallero.appliance.freemarker.methods;

import com.zallero.appliance.util.TwilioUtil;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * Class implements Freemarker Twilio token generation method
 * 
 */
public class GeneateTwilioTokenMethod implements TemplateMethodModelEx {

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		// Fewer than three arguments throws IndexOutOfBoundsException.
		String twilioAccountSID = String.valueOf(args.get(0));
		String twilioAuthToken = String.valueOf(args.get(1));
		String twilioApplicationSID = String.valueOf(args.get(2));
		return new SimpleScalar(TwilioUtil.generateToken(twilioAccountSID, twilioAuthToken, twilioApplicationSID));
	}
}
