/*
 * Returns the MD5 digest of the first template argument as 32 lowercase hex characters; the cast
 * to String relies on plain method models receiving strings.
 */
package com.zallero.appliance.freemarker.methods;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5HashMethod implements TemplateMethodModel {
	@SuppressWarnings("unchecked")
	@Override
	public Object exec(List args) throws TemplateModelException {
		String target = (String) args.get(0);
		return DigestUtils.md5Hex(target);
	}
}
