package com.dorsadex.requester.service.packageconversion;

/**
 * Alias to currently installed version and a future version
 */
public enum PackageVersion {
	CURRENT, NEXT
}
