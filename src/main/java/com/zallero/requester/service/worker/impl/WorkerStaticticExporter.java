/*
 * Turns a list of worker statistics into either an Excel workbook with one sheet (the
 * three-argument export) or CSV text (the one-argument export), one header row followed by one row
 * per worker. Both paths write the same field order, substitute zero or the epoch date for missing
 * numbers and dates, and render qualifications as "name[score]" joined by ", ". The workbook path
 * formats money, rates and durations as text through the private converters, while the CSV path
 * writes plain toString values. Optional Run UUID and Campaign UUID columns are appended per
 * worker only when the worker has them.
 */
package com.zallero.requester.service.worker.impl;

import au.com.bytecode.opencsv.CSVWriter;

import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.model.workers.WorkerQualificationStatistics;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * {@link Service} provides possibility export {@link BaseWorkerStatistics} into
 * different files formats.
 */
@Service
public class WorkerStaticticExporter<T extends BaseWorkerStatistics> {
	/**
	 * Used only to report a failure when closing the CSV writer.
	 */
	private static final Logger logger = LoggerFactory.getLogger(WorkerStaticticExporter.class);

	/**
	 * Named separately so the workbook export can leave this header out when scores are not
	 * exported.
	 */
	private static final String COLUMN_SCORE = "Score";

	/**
	 * Header order must match the order in which both export methods append values for each
	 * worker; the CSV export writes this array unchanged, so its header always includes Score.
	 */
	private static final String[] colunmNames = { "Worker Id", "Worker name", "Accuracy", "Gold accuracy",
			COLUMN_SCORE, "Bonus", "Reward", "Rank", "Pay Rate", "Average time per day", "Average time", "Added",
			"Total hits", "Total gold questions", "Qualifications", "Country code" };
	/**
	 * Header labels for the trailing UUID columns; only the workbook export writes them.
	 */
	private String campaignUUID = "Campaign UUID";
	private String runUUID = "Run UUID";

	/**
	 * Export {@link T} into {@link XSSFWorkbook}
	 *
	 * @param workers list of {@link T}
	 * @param name    name of the sheet
	 * @return {@link XSSFWorkbook}
	 */
	public XSSFWorkbook export(List<T> workers, String name, boolean exportScore) {
		// Row 0 holds the headers and rows 1..n hold the workers in list order; every cell is a
		// rich-text string, so numbers arrive in the sheet as text.
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet(name);

		int rowNum = 0;

		XSSFRow row = sheet.createRow((short) rowNum);

		int index = 0;
		for (String colunmName : colunmNames) {
			// Every column is added except Score, which is added only when exportScore is true;
			// this keeps the header count equal to the cells written per row.
			boolean addColumn = !COLUMN_SCORE.equals(colunmName) || exportScore;
			if (addColumn)
				row.createCell(index++).setCellValue(new XSSFRichTextString(colunmName));
		}

		// Whether the UUID headers appear is decided from the first worker alone, while each data
		// row appends its own UUIDs whenever they are non-null; an empty list yields a sheet with
		// just the header row.
		if (!workers.isEmpty()) {
			T w = workers.get(0);
			BaseWorkerStatistics c = (BaseWorkerStatistics) w;

			if (c.getRunUUID() != null) {
				row.createCell(index++).setCellValue(new XSSFRichTextString(runUUID));
			}
			if (c.getCampaignUUID() != null) {
				row.createCell(index++).setCellValue(new XSSFRichTextString(campaignUUID));
			}
		}
		// Data rows start at 1, directly below the header.
		rowNum++;

		for (T worker : workers) {
			// The column index is reset for each worker so that every row starts at column 0.
			index = 0;

			row = sheet.createRow(rowNum);
			row.createCell(index++).setCellValue(new XSSFRichTextString(worker.getNativeWorkerId()));
			row.createCell(index++).setCellValue(new XSSFRichTextString(worker.getDisplayName()));

			// The workbook uses the majority percent unscaled, whereas gold accuracy below is
			// multiplied by 100; for example, a gold accuracy of 0.85 is written as "85.0".
			Double accurancy = worker.getWorkerMajorityPercent() != null ? worker.getWorkerMajorityPercent() : 0.0;
			row.createCell(index++).setCellValue(new XSSFRichTextString(accurancy.toString()));

			Double goldAccurancy = (worker.getGoldAccuracy() != null ? worker.getGoldAccuracy() * 100 : 0.0);
			row.createCell(index++).setCellValue(new XSSFRichTextString(goldAccurancy.toString()));

			if (exportScore) {
				String score = ObjectUtils.toString(worker.getScore());
				row.createCell(index++).setCellValue(new XSSFRichTextString(score));
			}

			// A missing bonus becomes 0 and is shown as "$0.00"; 3.5 becomes "$3.50".
			Double bonus = worker.getBonus() != null ? worker.getBonus() : 0;
			row.createCell(index++).setCellValue(new XSSFRichTextString((convertRewardToText(bonus))));

			Double reward = worker.getReward() != null ? worker.getReward() : 0;
			row.createCell(index++).setCellValue(new XSSFRichTextString((convertRewardToText(reward))));

			Double rank = worker.getRank() != null ? worker.getRank() : 0;
			row.createCell(index++).setCellValue(new XSSFRichTextString((convertRankToText(rank))));

			Double payRate = worker.getHourlyRate() != null ? worker.getHourlyRate() : 0;
			// Pay rate reuses the two-decimal rank format and is wrapped as currency per hour;
			// 12.5 becomes "$12.50/h".
			String formatPayRate = convertRankToText(payRate);

			String resPayRate = "$" + formatPayRate + "/h";
			row.createCell(index++).setCellValue(new XSSFRichTextString(resPayRate));

			// Unlike the other fields this value has no null fallback, and longValue drops any
			// fractional seconds before formatting.
			Double averageTimeSpentPerDaySeconds = worker.getSecondsPerDay();
			Long avrgTimeSpentPerDaySeconds = averageTimeSpentPerDaySeconds.longValue();
			row.createCell(index++)
					.setCellValue(new XSSFRichTextString(convertTimeInSecondsToText(avrgTimeSpentPerDaySeconds)));

			// A missing average time becomes 0, which the time converter renders as an empty
			// string.
			Long averageTimeSpentSeconds = worker.getAverageTimeSpentSeconds() != null
					? worker.getAverageTimeSpentSeconds()
					: 0;
			row.createCell(index++)
					.setCellValue(new XSSFRichTextString(convertTimeInSecondsToText(averageTimeSpentSeconds)));

			// A missing creation date falls back to the epoch, formatted in the JVM default time
			// zone.
			Date date = worker.getCreationDate() != null ? worker.getCreationDate() : new Date(0);
			SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy HH:mm");
			row.createCell(index++).setCellValue(new XSSFRichTextString(String.valueOf(formatter.format(date))));

			row.createCell(index++).setCellValue(new XSSFRichTextString(String.valueOf(worker.getTotalHits())));
			row.createCell(index++)
					.setCellValue(new XSSFRichTextString(String.valueOf(worker.getTotalGoldQuestions())));

			// Each qualification becomes "name[score]"; for example, two entries give "A[80],
			// B[65]", and no qualifications give an empty cell.
			List<WorkerQualificationStatistics> workerQualifications = worker.getQualificationStatistics();
			List<String> qualifications = new ArrayList<>();
			for (WorkerQualificationStatistics qualification : workerQualifications) {
				StringBuilder record = new StringBuilder();
				record.append(qualification.getName()).append("[" + qualification.getScore() + "]");
				qualifications.add(record.toString());
			}
			String totalQualifications = StringUtils.join(qualifications, ", ");
			row.createCell(index++).setCellValue(new XSSFRichTextString(totalQualifications));

			String countryCode = worker.getCountryCode();
			row.createCell(index++).setCellValue(new XSSFRichTextString(countryCode));

			// Appended after the fixed columns in the same Run-then-Campaign order as the headers.
			BaseWorkerStatistics c = (BaseWorkerStatistics) worker;
			if (c.getRunUUID() != null) {
				row.createCell(index++).setCellValue(new XSSFRichTextString((c.getRunUUID())));
			}
			if (c.getCampaignUUID() != null) {
				row.createCell(index++).setCellValue(new XSSFRichTextString(String.valueOf(c.getCampaignUUID())));
			}

			rowNum++;
		}

		return wb;
	}

	/**
	 * Formats with a dollar sign and exactly two decimals; a null input returns an empty string,
	 * though callers already replace null with 0.
	 */
	private String convertRewardToText(Double reward) {
		String result = "";
		if (reward != null) {
			NumberFormat formatter = new DecimalFormat("$#0.00");
			result = formatter.format(reward);
		}
		return result;
	}

	/**
	 * Same as the reward format without the currency sign; 3 becomes "3.00".
	 */
	private String convertRankToText(Double rank) {
		String result = "";
		if (rank != null) {
			NumberFormat formatter = new DecimalFormat("#0.00");
			result = formatter.format(rank);
		}
		return result;
	}

	/**
	 * Splits seconds into days, hours, minutes and seconds, skipping zero parts; for example,
	 * 90061 gives "1 day(s) 1 hour(s) 1 min 1 sec", 3600 gives "1 hour(s) " with a trailing space,
	 * and 0 gives "".
	 */
	private String convertTimeInSecondsToText(Long time) {
		StringBuilder result = new StringBuilder();
		long v = time / (60 * 60 * 24);

		if (v != 0) {
			result.append(v).append(" day(s) ");
		}
		// Each step subtracts the whole units already printed so that the next division sees only
		// the remainder.
		time -= v * 24 * 60 * 60;

		v = time / (60 * 60);
		if (v != 0) {
			result.append(v).append(" hour(s) ");
		}
		time -= v * 60 * 60;

		v = time / 60;
		if (v != 0) {
			result.append(v).append(" min ");
		}
		time -= v * 60;

		v = time;
		if (v != 0) {
			result.append(v).append(" sec");
		}

		return result.toString();
	}

	/**
	 * Export {@link T} into {@link StringBuffer} as CSV
	 *
	 * @param workers list of {@link T}
	 * @return {@link StringBuffer}
	 */
	public StringBuffer export(List<T> workers) {
		// The CSVWriter writes into an in-memory StringWriter, whose buffer is returned once the
		// writer is closed.
		StringWriter stringWriter = new StringWriter();
		CSVWriter writer = new CSVWriter(stringWriter, ',');
		// The full header array is written, so Score is always present and the UUID columns have
		// no header, even though rows may carry UUID values.
		writer.writeNext(colunmNames);
		List<String> entries = new ArrayList<String>();
		// One entries list is reused for all rows and cleared after each row is written.
		for (T worker : workers) {
			entries.add(worker.getNativeWorkerId());
			entries.add(worker.getDisplayName());
			// Here accuracy comes from getAccuracy scaled by 100, not from the majority percent
			// used in the workbook.
			Double accurancy = worker.getAccuracy() != null ? worker.getAccuracy() * 100 : 0;
			entries.add(accurancy.toString());

			Double goldAccurancy = (worker.getGoldAccuracy() != null ? worker.getGoldAccuracy() * 100 : 0.0);
			entries.add(goldAccurancy.toString());

			entries.add(ObjectUtils.toString(worker.getScore()));

			Double bonus = worker.getBonus() != null ? worker.getBonus() : 0;
			entries.add(bonus.toString());

			Double reward = worker.getReward() != null ? worker.getReward() : 0;
			entries.add(reward.toString());

			Double rank = worker.getRank() != null ? worker.getRank() : 0;
			entries.add(rank.toString());
			Double payRate = worker.getHourlyRate() != null ? worker.getHourlyRate() : 0;
			entries.add(payRate.toString());
			// ObjectUtils.toString yields an empty string for null, so a missing seconds-per-day
			// value leaves the field blank rather than failing.
			entries.add(ObjectUtils.toString(worker.getSecondsPerDay()));
			Long averageTimeSpentSeconds = worker.getAverageTimeSpentSeconds() != null
					? worker.getAverageTimeSpentSeconds()
					: 0;
			entries.add(averageTimeSpentSeconds.toString());
			Date date = worker.getCreationDate() != null ? worker.getCreationDate() : new Date(0);
			entries.add(new SimpleDateFormat("MM.dd.yyyy HH:mm").format(date));

			entries.add(String.valueOf(worker.getTotalHits()));
			entries.add(String.valueOf(worker.getTotalGoldQuestions()));

			List<String> qualifications = new ArrayList<>();
			for (WorkerQualificationStatistics qualification : worker.getQualificationStatistics()) {
				qualifications.add(qualification.getName() + "[" + qualification.getScore() + "]");
			}
			entries.add(StringUtils.join(qualifications, ", "));
			entries.add(worker.getCountryCode());

			// Adds Run UUID, then Campaign UUID, only when present, so row lengths can differ
			// between workers.
			BaseWorkerStatistics c = (BaseWorkerStatistics) worker;
			if (c.getRunUUID() != null) {
				entries.add(String.valueOf((c.getRunUUID())));
			}
			if (c.getCampaignUUID() != null) {
				entries.add(String.valueOf(c.getCampaignUUID()));
			}
			// The list is copied to an array before clear, so the written row is not emptied.
			writer.writeNext(entries.toArray(new String[entries.size()]));
			entries.clear();
		}

		// Closing flushes pending output into the StringWriter; a failure is only logged and the
		// buffer is still returned.
		try {
			writer.close();
		} catch (IOException e) {
			logger.error("Failed to close writer", e);
		}
		return stringWriter.getBuffer();

	}

}
