package com.zallero.dorsadex.utils.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Tells the value separator of a CSV file from its first lines: of comma, semicolon, tab and
 * pipe, the one found outside quotes the same number of times on every sampled line, most often
 * per line, wins; when none is steady, the one found most often. A file with none is taken as
 * comma separated.
 */
@Component
public class SeparatorDetector {

	private static final char[] CANDIDATES = { ',', ';', '\t', '|' };

	/**
	 * Only the first 20 non-blank lines are sampled, which keeps large files cheap.
	 */
	private static final int SAMPLE_LINES = 20;

	public char detectSeparator(File file, String encoding) throws IOException {
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(Files.newInputStream(file.toPath()), Charset.forName(encoding)))) {
			String line;
			while (lines.size() < SAMPLE_LINES && (line = reader.readLine()) != null) {
				// Blank lines are skipped and do not count toward the sample, so an empty trailing
				// line cannot break a steady count.
				if (!line.trim().isEmpty()) {
					lines.add(line);
				}
			}
		}
		char best = CANDIDATES[0];
		int bestSteadyCount = 0;
		char mostFrequent = CANDIDATES[0];
		long mostFrequentTotal = 0;
		for (char candidate : CANDIDATES) {
			int first = -1;
			// With no lines nothing is steady and all totals stay 0, so comma is returned.
			boolean steady = !lines.isEmpty();
			long total = 0;
			for (String line : lines) {
				int count = countOutsideQuotes(line, candidate);
				total += count;
				if (first < 0) {
					first = count;
				} else if (count != first) {
					steady = false;
				}
			}
			// Strictly greater, so a steady count of 0 never wins and on a tie the earlier
			// candidate wins. Example: "a;b;c" and "x;y,z;w" give semicolon 2 and 2, steady, while
			// comma gives 0 and 1, so semicolon wins.
			if (steady && first > bestSteadyCount) {
				bestSteadyCount = first;
				best = candidate;
			}
			if (total > mostFrequentTotal) {
				mostFrequentTotal = total;
				mostFrequent = candidate;
			}
		}
		// A steady winner beats a larger total; with neither, the comma default stays.
		return bestSteadyCount > 0 ? best : mostFrequent;
	}

	private static int countOutsideQuotes(String line, char separator) {
		int count = 0;
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// A doubled quote toggles twice and so stays inside the field. An unclosed quote hides
			// the rest of the line, and the state starts over on each line.
			if (c == '"') {
				inQuotes = !inQuotes;
			} else if (c == separator && !inQuotes) {
				count++;
			}
		}
		return count;
	}
}
