/*
 * Encrypts the first template argument with the shared EncryptionUtils instance and returns the
 * result; String.valueOf turns the argument model into text, and further arguments are ignored.
 */
package com.zallero.appliance.freemarker.methods;

import com.zallero.requester.util.EncryptionUtils;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * Class implements Freemarker encrypt method
 * 
 */
public class EncryptMethod implements TemplateMethodModelEx {

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
		String target = String.valueOf(args.get(0));
		return EncryptionUtils.getInstance().encrypt(target);
	}
}
