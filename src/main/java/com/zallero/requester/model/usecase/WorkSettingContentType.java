package com.zallero.requester.model.usecase;

/**
 * The content type of a work setting; only BLANK is defined.
 */
public enum WorkSettingContentType {
    BLANK
}
