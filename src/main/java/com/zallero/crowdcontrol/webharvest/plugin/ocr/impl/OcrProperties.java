/*
 * Spring bean whose OCR base URL is injected from configuration at startup.
 */
package com.zallero.crowdcontrol.webharvest.plugin.ocr.impl;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the OCR service that bot scripts call.
 */
@Component
public class OcrProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Falls back to the built-in default when the property is absent; there is no setter.
	 */
	@Value("${ocr.api.base.url:http://localhost:8080/ocr}")
	private String apiBaseUrl;

	public String getApiBaseUrl() {
		return apiBaseUrl;
	}
}
