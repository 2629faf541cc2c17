/*
 * Adds a Twilio capability token to the parameter map used to render a task template, under the
 * key "twilioToken". The injected properties decide whether the plugin is active and supply the
 * account SID, auth token and application SID. Each addTemplateData call generates a fresh token
 * through TwilioUtil.generateToken.
 */
package com.zallero.appliance.taskrender.twilio;

import com.zallero.appliance.taskrender.ITaskRenderPlugin;
import com.zallero.appliance.util.TwilioUtil;
import com.dorsadex.service.properties.TwillioProperties;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TwilioTaskRenderPlugin implements ITaskRenderPlugin {
	
	private final static String TWILIO_TOKEN_TEMPLATE_PARAM = "twilioToken";
	
	private final TwillioProperties twillioProperties;

	@Autowired
	public TwilioTaskRenderPlugin(final TwillioProperties twillioProperties) {
		this.twillioProperties = twillioProperties;
	}

	@Override
	public boolean isActive() {
		return twillioProperties.isActive();
	}

	@Override
	public void addTemplateData(Map<String, Object> templateParams) {
		// TwilioUtil returns null when token generation fails, so the map can receive a null value
		// under this key rather than the call throwing.
		templateParams.put(TWILIO_TOKEN_TEMPLATE_PARAM, TwilioUtil.generateToken(twillioProperties.getTwilioAccountSID(),
																				 twillioProperties.getTwilioAuthToken(),
																				 twillioProperties.getTwilioApplicationSID()));
	}
}
