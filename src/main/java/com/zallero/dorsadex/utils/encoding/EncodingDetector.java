package com.zallero.dorsadex.utils.encoding;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.stereotype.Component;

/**
 * Tells the character encoding of an uploaded text file from its first bytes: a byte order mark
 * names it; else text that decodes as UTF-8 is UTF-8 (plain ASCII included); else windows-1252.
 */
@Component
public class EncodingDetector {

	public static final String UTF_8 = "UTF-8";

	public static final String UTF_16BE = "UTF-16BE";

	public static final String UTF_16LE = "UTF-16LE";

	public static final String WINDOWS_1252 = "windows-1252";

	/**
	 * Only the first 64 KiB are read; a file whose non-ASCII bytes all come later is taken as
	 * UTF-8.
	 */
	private static final int SAMPLE_SIZE = 64 * 1024;

	public String detectEncoding(File file) throws IOException {
		byte[] sample = readSample(file);
		int length = sample.length;
		// Byte order marks are checked before any content test, so a marked file is never sniffed.
		if (length >= 3 && (sample[0] & 0xFF) == 0xEF && (sample[1] & 0xFF) == 0xBB && (sample[2] & 0xFF) == 0xBF) {
			return UTF_8;
		}
		if (length >= 2 && (sample[0] & 0xFF) == 0xFE && (sample[1] & 0xFF) == 0xFF) {
			return UTF_16BE;
		}
		if (length >= 2 && (sample[0] & 0xFF) == 0xFF && (sample[1] & 0xFF) == 0xFE) {
			return UTF_16LE;
		}
		// Text in UTF-16 without a byte order mark is not recognised and falls to one of these
		// two.
		return isUtf8(sample) ? UTF_8 : WINDOWS_1252;
	}

	private static byte[] readSample(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] buffer = new byte[SAMPLE_SIZE];
			int total = 0;
			int n;
			// A read may return fewer bytes than asked, so reading goes on until the buffer is
			// full or the stream ends; an empty file gives an empty sample.
			while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0) {
				total += n;
			}
			byte[] sample = new byte[total];
			// Trimmed to the bytes read, so the decoder never sees the unused zero tail of the
			// buffer.
			System.arraycopy(buffer, 0, sample, 0, total);
			return sample;
		}
	}

	/**
	 * A multi-byte sequence cut at the end of the sample does not count against UTF-8.
	 */
	private static boolean isUtf8(byte[] sample) {
		int end = sample.length;
		int back = 0;
		// Steps back over at most three continuation bytes (10xxxxxx), the most a UTF-8 sequence
		// has after its lead byte.
		while (back < 3 && end - back - 1 >= 0 && (sample[end - back - 1] & 0xC0) == 0x80) {
			back++;
		}
		// When a lead byte (11xxxxxx) precedes them, it and its continuations are left out of the
		// test. Example: a sample ending E2 82, the first two bytes of a three-byte character, is
		// decoded without those two bytes.
		if (end - back - 1 >= 0 && (sample[end - back - 1] & 0xC0) == 0xC0) {
			end = end - back - 1;
		}
		try {
			// Malformed bytes raise an exception instead of being replaced, which is what turns
			// decoding into a test.
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(sample, 0, end));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}
}
