/*
 * Computes and orders the column headers for submission exports and reads per-submission values
 * for the fixed info columns. calculateHeaders must run first: it builds one ordered map that tags
 * each column as info, data or group. getInfoHeaders, getDataHeaders, getGroupHeaders and
 * getAllHeaders each read that map and throw when it is null. Info columns come from a fixed list,
 * while data and group columns come from the keys of every submission's data map, merged through
 * HeaderBuilder. Subclasses can narrow both lists to the selected columns, and info values are
 * read through a name-to-getter map filled in the constructor.
 */
package com.zallero.requester.export;

import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.export.HeaderBuilder.HeaderType;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSubmissionExporter implements
		ISubmissionExporter {

	private static final String ASSIGNMENT_ID = "assignmentId";
	private static final String WORKER_ID = "workerId";
	private static final String ASSIGNMENT_STATUS = "assignmentStatus";
	private static final String SUBMISSION_STATUS = "submissionsStatus";
	private static final String RETRACTION_STATUS = "retractionStatus";
	private static final String SUBMISSION_TIMESTAMP = "submissionTimestamp";
	protected static final String HIT_ID = "HitId";
	public static final String DATA_COLUMN_PREFIX = "data.";

	/**
	 * Fixed info column order, with HIT_ID first; calculateInfoHeaders inserts the columns in
	 * exactly this order.
	 */
	private static final List<String> INFO_COLUMNS = Lists.newArrayList(HIT_ID,
			ASSIGNMENT_ID, WORKER_ID, SUBMISSION_TIMESTAMP,
			ASSIGNMENT_STATUS, SUBMISSION_STATUS, RETRACTION_STATUS);

	/**
	 * Keyed by the same names as INFO_COLUMNS, and lookups use the exact, case-sensitive name.
	 */
	private final Map<String, Function<SubmissionResultDTO, String>> infoColumnsToExtractionOperators = new LinkedHashMap<>();
	private static final Logger logger = LoggerFactory
			.getLogger(AbstractSubmissionExporter.class);

	public String getInfoColumnValue(final SubmissionResultDTO submissionResultDTO,
			final String name) {
		// A name outside the seven registered keys gives a null operator here, and calling apply
		// on it throws a NullPointerException.
		return infoColumnsToExtractionOperators.get(name).apply(
				submissionResultDTO);
	}

	public AbstractSubmissionExporter() {
		this.infoColumnsToExtractionOperators.put(HIT_ID,
				SubmissionResultDTO::getHitId);
		this.infoColumnsToExtractionOperators.put(ASSIGNMENT_ID,
				SubmissionResultDTO::getAssignmentId);
		this.infoColumnsToExtractionOperators.put(WORKER_ID,
				SubmissionResultDTO::getWorkerId);
		this.infoColumnsToExtractionOperators.put(ASSIGNMENT_STATUS,
				SubmissionResultDTO::getAssignmentStatus);
		this.infoColumnsToExtractionOperators.put(SUBMISSION_STATUS,
				SubmissionResultDTO::getSubmissionStatus);
		this.infoColumnsToExtractionOperators.put(RETRACTION_STATUS,
				SubmissionResultDTO::getRetractionStatus);
		// The timestamp is converted with toString, so this column needs a non-null submission
		// timestamp.
		this.infoColumnsToExtractionOperators.put(SUBMISSION_TIMESTAMP,
				dto -> dto.getSubmissionTimestamp().toString());
	}

	public List<String> getDataHeaders(
			final Map<String, HeaderType> headers,
			final List<String> originalFileColumns) {
		// Throws IllegalStateException when no header map from calculateHeaders is passed in.
		Preconditions.checkState(headers != null,
				"Headers are not initialized. Call Exporter#calculateHeaders()");
		final Map<String, HeaderType> dataHeaders = Maps.filterValues(headers,
				new Predicate<HeaderType>() {
					@Override
					public boolean apply(final HeaderType type) {
						return HeaderType.data == type;
					}
				});
		List<String> resultAsc = new ArrayList<>(dataHeaders.keySet());
		// With no file columns, data headers keep the insertion order that HeaderBuilder produced.
		if (!originalFileColumns.isEmpty()) {
			resultAsc = sortDataHeaderBasedOnFileColumns(resultAsc,
					originalFileColumns);
		}
		// When present, Rejected always becomes the first data column, even after sorting by file
		// columns.
		if (resultAsc.contains("Rejected")) {
			resultAsc.remove("Rejected");
			resultAsc.add(0, "Rejected");
		}
		return resultAsc;
	}
	

	protected void filterInfoHeaders(final List<String> infoHeaders, final List<String> selectedColumns) {
		// Keeps a header only if some selected column equals it ignoring case. For example, a
		// selected 'hitid' keeps 'HitId', and an empty selection removes every header.
		infoHeaders.removeIf(header -> selectedColumns.stream().noneMatch(header::equalsIgnoreCase));
	}

	protected void filterDataHeaders(final List<String> dataHeaders, final List<String> selectedColumns) {
		// Only selected columns with the 'data.' prefix count, and the prefix is stripped. For
		// example, ['data.Color', 'workerId'] leaves ['Color']. The match below is case-sensitive.
		List<String> dataHeadersToExport = selectedColumns.stream().filter(column -> column.startsWith(DATA_COLUMN_PREFIX))
		.map(column -> column.substring(DATA_COLUMN_PREFIX.length())).collect(Collectors.toList());;

		dataHeaders.removeIf(header -> !dataHeadersToExport.contains(header));
	}

	private List<String> sortDataHeaderBasedOnFileColumns(
			final List<String> allDataHeaders, final List<String> fileColumns) {
		final List<String> result = new ArrayList<>();
		// Headers that match a file column, ignoring case, move out in file-column order, and
		// unmatched headers are appended in their previous order. For example, headers [b, A, c]
		// with file columns [a, b] give [A, b, c]. Removing through the iterator changes the list
		// that was passed in.
		for (final String fileColumnHeader : fileColumns) {
			final Iterator<String> it = allDataHeaders.iterator();
			while (it.hasNext()) {
				final String header = it.next();
				if (header.equalsIgnoreCase(fileColumnHeader)) {
					result.add(header);
					it.remove();
				}
			}
		}
		result.addAll(allDataHeaders);
		return result;
	}

	public List<String> getInfoHeaders(final Map<String, HeaderType> headers) {
		Preconditions.checkState(headers != null,
				"Headers are not initialized. Call Exporter#calculateHeaders()");
		final Map<String, HeaderType> infoHeaders = Maps.filterValues(headers,
				new Predicate<HeaderType>() {
					@Override
					public boolean apply(final HeaderType type) {
						return HeaderType.info == type;
					}
				});
		final ArrayList<String> res = new ArrayList<>(infoHeaders.keySet());
		logger.trace("Info headers : {}", res);
		return res;
	}

	public List<String> getAllHeaders(final Map<String, HeaderType> headers,
			List<String> fileColumns) {
		final List<String> result = new ArrayList<>();
		result.addAll(getInfoHeaders(headers));
		result.addAll(getDataHeaders(headers, fileColumns));
		// Columns come out as info first, then data, then group.
		result.addAll(getGroupHeaders(headers));
		return result;
	}

	public List<String> getGroupHeaders(final Map<String, HeaderType> headers) {
		Preconditions.checkState(headers != null,
				"Headers are not initialized. Call Exporter#calculateHeaders()");
		final Map<String, HeaderType> groupHeaders = Maps.filterValues(headers,
				new Predicate<HeaderType>() {
					@Override
					public boolean apply(final HeaderType type) {
						return HeaderType.group == type;			
					}
				});
		final ArrayList<String> res = new ArrayList<>(groupHeaders.keySet());
		logger.trace("Group headers : {}", res);
		return res;
	}

	public Map<String, HeaderType> calculateHeaders(
			final List<SubmissionResultDTO> submissionResults, final boolean dataOnly) {
		final Map<String, HeaderType> headers = new LinkedHashMap<>();
		// The map's insertion order becomes the column order, so info headers go in before data
		// headers. If a data key equals an info name, putAll keeps the key's position but
		// overwrites its type with data.
		calculateInfoHeaders(headers, dataOnly, needGenerateHitId(submissionResults));
		// find all unique columns
		calculateDataHeaders(headers, submissionResults, dataOnly);
		logger.trace("Calculated headers : {}", headers);
		return headers;
	}

	private boolean needGenerateHitId(final List<SubmissionResultDTO> submissionResultDTOList) {
		for (final SubmissionResultDTO resultDTO : submissionResultDTOList) {
			// Returns true only when every submission has a hit id, which includes an empty list;
			// any null id gives false.
			if (resultDTO.getHitId() == null) {
				return false;
			}
		}
		return true;
	}

	protected void calculateInfoHeaders(final Map<String, HeaderType> headers,
			boolean dataOnly, boolean needToGenerateHitId) {
		// In data-only mode no info columns are added at all.
		if (!dataOnly) {
			if (needToGenerateHitId) {
				headers.put(HIT_ID, HeaderType.info);
			}
			INFO_COLUMNS.forEach(column -> {
				// always overrides
				HeaderType type = headers.put(column, HeaderType.info);
			});				
		}
	}

	protected void calculateDataHeaders(
			final Map<String, HeaderType> headers,
			final List<SubmissionResultDTO> submissionResults, boolean dataOnly) {
		// An empty submission list adds no data or group headers.
		if (!submissionResults.isEmpty()) {
			// process all data headers
			final HeaderBuilder headerBuilder = new HeaderBuilder();
			for (final SubmissionResultDTO submissionResult : submissionResults) {
				Set<String> headerNames = submissionResult.getData().keySet();
				// In data-only mode the Rejected key is taken out of the key set before it reaches
				// the builder.
				if (dataOnly && headerNames.contains("Rejected")) {
					headerNames.remove("Rejected");
				}
				headerBuilder.addHeaders(headerNames);
			}
			// buildHeaders returns data entries and, for names containing two or more ':'
			// delimiters, group entries as well.
			headers.putAll(headerBuilder.buildHeaders());
		}
	}
}
