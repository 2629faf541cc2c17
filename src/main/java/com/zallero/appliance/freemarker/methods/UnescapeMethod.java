package com.zallero.appliance.freemarker.methods;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class implements Freemarker unescape method
 * 
 */
public class UnescapeMethod implements TemplateMethodModelEx {

	private static final Logger logger = LoggerFactory.getLogger(UnescapeMethod.class);
	private Map<String, Object> context;

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		String target = String.valueOf(args.get(0)).replace("%u", "\\u");
		return unescape(target);
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	String unescape(String data) {
		try {
			// Every "%" not followed by two hex digits and every "+" is masked first, so URL decoding
			// does not turn "+" into a space or fail on a stray percent sign.
			data = data.replaceAll("%(?![0-9a-fA-F]{2})", "<percentage>");
			data = data.replace("+", "<plus>");
			data = URLDecoder.decode(data, "UTF-8");
			data = data.replace("<percentage>", "%");
			data = data.replace("<plus>", "+");
		} catch (Exception ignoreException) {
			logger.warn(ignoreException.getMessage(), ignoreException);
		}

		return StringEscapeUtils.unescapeJava(data);
	}
}
