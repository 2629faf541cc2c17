package com.zallero.crowdcontrol.webharvest.plugin.security.provider;

/**
 * Provider of secure entries (keys, passwords) for bot scripts, bound by name in the naming context
 * that the S3 settings point at.
 */
public interface ISecureEntryProvider {
}
