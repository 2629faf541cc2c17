package com.dorsadex.utils.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An in-memory stream of file content. Readers recognize it as content that is cheap to read
 * unbuffered, byte by byte.
 */
public class ByteArrayInputStreamDelegate extends InputStream {

	/**
	 * Held rather than extended, so only the methods overridden here pass through. Mark and reset
	 * come from InputStream, which supports neither.
	 */
	private final ByteArrayInputStream delegate;

	/**
	 * The array is wrapped as given, so a later change to it shows in what is read.
	 */
	public ByteArrayInputStreamDelegate(byte[] content) {
		this.delegate = new ByteArrayInputStream(content);
	}

	@Override
	public int read() throws IOException {
		return delegate.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return delegate.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return delegate.skip(n);
	}

	@Override
	public int available() throws IOException {
		return delegate.available();
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}
}
