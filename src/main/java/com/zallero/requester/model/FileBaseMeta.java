package com.zallero.requester.model;

/**
 * Property paths of {@link FileBase}.
 */
public final class FileBaseMeta {

	private FileBaseMeta() {
	}

	public static MetaPath dataStore() {
		// Must match the field name in FileBase; renaming that field breaks this path.
		return new MetaPath("dataStore");
	}
}
