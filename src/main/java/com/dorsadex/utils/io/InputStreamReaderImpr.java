/*
 * Feeds the decoder one byte from the stream at a time until a character comes out, so the byte
 * counter never runs ahead of the characters returned; the bulk read just repeats the
 * single-character read.
 */
package com.dorsadex.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * A reader that decodes its stream one character at a time without reading ahead, so
 * {@link #getPosition()} is the exact count of bytes behind the characters read so far.
 */
public class InputStreamReaderImpr extends Reader {

	private final InputStream in;

	private final CharsetDecoder decoder;

	private final ByteBuffer bytes = ByteBuffer.allocate(8);

	/**
	 * Two chars fit a surrogate pair, and the next read returns its second half.
	 */
	private final CharBuffer chars = CharBuffer.allocate(2);

	private long position;

	public InputStreamReaderImpr(InputStream in, String encoding) {
		this.in = in;
		this.decoder = Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// Flipping the empty buffer sets its limit to 0, so the first read goes to the stream.
		chars.flip();
	}

	public long getPosition() {
		return position;
	}

	@Override
	public int read() throws IOException {
		if (chars.hasRemaining()) {
			return chars.get();
		}
		chars.clear();
		bytes.clear();
		while (true) {
			int b = in.read();
			if (b < 0) {
				if (bytes.position() == 0) {
					chars.flip();
					return -1;
				}
				// Leftover bytes of an unfinished sequence are decoded as final input and become a
				// replacement character; reset readies the decoder for reuse.
				bytes.flip();
				decoder.decode(bytes, chars, true);
				decoder.flush(chars);
				decoder.reset();
				break;
			}
			position++;
			bytes.put((byte) b);
			bytes.flip();
			// In UTF-8 the bytes C3 A9 yield nothing after the first byte and 'é' after the
			// second, leaving position at 2.
			CoderResult result = decoder.decode(bytes, chars, false);
			bytes.compact();
			if (chars.position() > 0 || result.isError() || !bytes.hasRemaining()) {
				break;
			}
		}
		chars.flip();
		return chars.hasRemaining() ? chars.get() : read();
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		int count = 0;
		while (count < length) {
			int c = read();
			if (c < 0) {
				break;
			}
			buffer[offset + count++] = (char) c;
		}
		return count == 0 ? -1 : count;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
