/*
 * Parses delimited text into ConversionResults and writes HitSubmissionDataItem lists back out as
 * CSV. Both public convertFile overloads reach one private worker. It strips a byte order mark,
 * can seek to a saved byte position, reads or reuses the header row, skips firstRow rows, then
 * builds one item per row through processLine until maxRow items exist. It records the reader's
 * end position so a later call with the same headers can resume. Mixed-bucket writing builds one
 * merged header row from two BiMaps (source column name to merged name), then lays out each
 * group's rows through a per-column substitution array.
 */
package com.zallero.appliance.impl;

import com.zallero.appliance.conversion.ConversionResults;
import com.zallero.appliance.conversion.LineValidationStatus;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.util.CharacterUtils;
import com.zallero.utils.CsvUtils;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dorsadex.utils.csv.CSVReader;
import com.dorsadex.utils.csv.EmptyRowsSkippingCsvReader;
import com.dorsadex.utils.io.ByteArrayInputStreamDelegate;
import com.dorsadex.utils.io.InputStreamReaderImpr;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NativeContentFileConverter {

    private static final Logger logger = LoggerFactory.getLogger(NativeContentFileConverter.class);
    /**
     * Appended to an unmapped source header whose name equals a merged name from the gold mapping,
     * so "location" becomes "location_1" instead of landing in that mapped column.
     */
    private static final String COLLISION_SUFFIX = "_1";
    /**
     * Merged names with this prefix sort after all others, and a main header carrying it that is
     * also a gold merged name is folded into the mapped column rather than appended.
     */
    private static final String PREFIX_GOLD = "gold_";

    /**
     * Names without the "gold_" prefix come first, then prefixed ones, each group alphabetical;
     * e.g. ["gold_b", "c", "gold_a", "a"] sorts to ["a", "c", "gold_a", "gold_b"].
     */
    private final class MappedHeaderComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            if (o1.startsWith(PREFIX_GOLD)) {
                return o2.startsWith(PREFIX_GOLD) ? o1.compareTo(o2) : 1;
            } else {
                return o2.startsWith(PREFIX_GOLD) ? -1 : o1.compareTo(o2);
            }
        }
    }

    /**
     * Keys of the three parallel lists built by extractHeaderMappingSubstitutions; index i in each
     * describes output column i: its merged name, the main source header feeding it and the gold
     * source header feeding it, with null where a side has none.
     */
    private enum HeaderSubstitution {
        MERGED, MAIN, GOLD
    }

    /**
     * Reads from the start with no row limit (maxRow -1), position 0 and no headers, so the header
     * row comes from the file.
     */
    public ConversionResults convertFile(ParsingCVSFileSource parsedFileData) {
        return convertFile(parsedFileData, 0, -1, 0, null);
    }

    /**
     * Takes encoding, separator and the skip-lines flag from the source; saved headers plus a
     * nonzero position resume an earlier read instead of rereading the header row.
     */
    public ConversionResults convertFile(ParsingCVSFileSource parsedFileData, int firstRow, int maxRow, long position, String[] headers) {
        return convertFile(parsedFileData, parsedFileData.getEncoding(), parsedFileData.getSeparator(), firstRow, maxRow, parsedFileData.isSkipLines(), position,
                headers);
    }

    private ConversionResults convertFile(ParsingCVSFileSource parsedFileData, String encoding, String separator, int firstRow, int maxRow, Boolean skipLines,
            long position, String[] headers) {
        ConversionResults results = new ConversionResults();
        String[] line = null;
        // Starts at 1 and is advanced only by row reads, so after a row is read it is one past
        // that row's data number; hence the "- 1" wherever a row is recorded.
        int lineNumber = 1;
        // Equals firstRow for stream sources and is zeroed for byte-array sources; lineNumber()
        // adds firstRow to reported numbers only when it is 0.
        int convertedLine = firstRow;
        String fileName = parsedFileData.getFileName();
        // A blank or unsupported encoding falls back to UTF-8, and a null skip flag becomes false.
        encoding = fixDefaultEncodingIfNull(encoding, fileName);
        skipLines = fixDefaultSkipLinesIfNull(skipLines);
        logger.info("Parsing file " + fileName + " from {} to {}...", firstRow + 1, firstRow + maxRow);
        // BOMInputStream drops a leading UTF-8 or UTF-16 byte order mark so it does not end up in
        // the first header name.
        try (InputStream source = parsedFileData.getInputStream();
                InputStream file = new BOMInputStream(source, ByteOrderMark.UTF_8,
                ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE);) {
            // Seeking happens only when headers are supplied, because without them the header row
            // must be read from the file's start.
            if (headers != null) {
                file.skip(position);
            }
            EmptyRowsSkippingCsvReader csvReader;
            // Byte-array sources get their reader in the second constructor slot with buffering
            // off; other sources get a plain InputStreamReader.
            if (source instanceof ByteArrayInputStreamDelegate) {
                csvReader = new EmptyRowsSkippingCsvReader(null, new InputStreamReaderImpr(file, encoding), separator.charAt(0), '"',
                        '\0', true);
                csvReader.setUseBufferedReader(false);
                convertedLine = 0;
            } else {
                csvReader = new EmptyRowsSkippingCsvReader(new InputStreamReader(file, encoding), null, separator.charAt(0), '"',
                        '\0', true);
            }
            // The reader is told its starting offset so getPosition can later report where reading
            // stopped.
            csvReader.setPosition(position);
            // A fresh read (no headers, or position 0) takes the first row as headers and reports
            // them; a resumed read reuses the caller's headers and leaves the results' headers
            // unset.
            if (headers == null || position == 0) {
                headers = csvReader.readNextWithoutSkip();
                results.setHeaders(headers);
            }
            // Skips firstRow data rows without building items, each adding one plus any blank
            // lines the reader passed; a malformed row here is not tolerated and reaches the outer
            // catch.
            for (int i = 0; i < firstRow; i++) {
                line = csvReader.readNext();
                lineNumber += 1 + csvReader.getLinesSkipped();
            }
            // Illegal characters are stripped only from the names used to key values below; the
            // headers already stored in results are not set again.
            if (CharacterUtils.isContainsBadCharacters(headers)) {
                logger.warn("Headers has illegal ut8 symbols. The illegal characters in line are skipped. \nLine Content: \n" + StringUtils.join(headers, "\n"));
                headers = CharacterUtils.stripAllIllegalCharacters(headers);
            }
            boolean isProcessing = false;
            // maxRow -1 means unlimited; only valid items count toward maxRow, so maxRow 100 with
            // 3 rejected rows reads 103 rows.
            for (int createdItems = 0; maxRow == -1 || createdItems < maxRow;) {
                try {
                    line = csvReader.readNext();
                    lineNumber += 1 + csvReader.getLinesSkipped();
                } catch (CSVReader.IncorrectLineFormatException ex) {
                    // Format errors while the counter is below convertedLine + 1 are passed over
                    // silently; e.g. a stream source with firstRow 5 ignores such errors while
                    // lineNumber is under 6.
                    if (lineNumber < convertedLine + 1) {
                        lineNumber++;
                        continue;
                    }
                    if (skipLines) {
                        logger.debug("Line " + lineNumber(lineNumber, convertedLine, firstRow) + ": incorrect format");
                        // Recorded before incrementing because the failed read did not advance the
                        // counter.
                        results.addItem(lineNumber++, LineValidationStatus.QUOTES_PROBLEM);
                        continue;
                    } else {
                        // Thrown inside the try, so the outer catch rewraps it with the line
                        // number as the message.
                        throw new IllegalArgumentException("Line " + lineNumber(lineNumber, convertedLine, firstRow) + ": incorrect format", ex);
                    }
                }
                // readNext returns null at end of input, which also ends unlimited reads.
                if (line == null) {
                    break;
                }
                if (!isProcessing) {
                    isProcessing = true;
                }
                HitSubmissionDataItem item = new HitSubmissionDataItem();
                int lineNo = lineNumber(lineNumber, convertedLine, firstRow) - 1;
                item.setLineNo(lineNo);
                List<HitSubmissionDataItemValue> values = processLine(headers, line, item);
                // processLine returns null when the row's cell count differs from the header
                // count.
                if (values == null) {
                    if (skipLines) {
                        logger.debug("Headers do not match line tokens, line " + (convertedLine + lineNumber - 1));
                        // Keyed by the raw counter minus one, without the firstRow adjustment
                        // applied to the item's own line number.
                        results.addItem(lineNumber - 1, LineValidationStatus.INCORRECT_COLUMNS_COUNT);
                        continue;
                    } else {
                        lineNo = lineNumber(lineNumber, convertedLine, firstRow) - 1;
                        throw new IllegalArgumentException("Headers do not match line tokens, line " + lineNo);
                    }
                }
                results.addItem(lineNumber - 1, item, LineValidationStatus.VALID);
                createdItems++;
                // Blank lines the reader skipped before this row are added to the results'
                // empty-line count.
                results.incrementEmptyLines(csvReader.getLinesSkipped());
            }
            csvReader.close();
            // Stored so a following call can pass this position with the same headers and continue
            // where this one stopped.
            Long filePosition = csvReader.getPosition();
            results.setPosition(filePosition);
            int linesProcessed = lineNumber(lineNumber, convertedLine, firstRow) - 1;
            logger.debug("Parsing complete for file {}. Real line numbers processed - {}", fileName, linesProcessed);
            return results;
        } catch (Exception exc) {
            // Any failure, including the format and column-count exceptions above, becomes a
            // RuntimeException whose message is the adjusted line number.
            int currentLineNumber = lineNumber(lineNumber, convertedLine, firstRow);
            logger.error("Error to parse file, problem line {}: {}", currentLineNumber, ArrayUtils.toString(line));
            logger.debug("Original root cause", exc);
            throw new RuntimeException(Integer.toString(currentLineNumber), exc);
        }
    }

    /**
     * Adds firstNumber only when convertedLine is 0; e.g. lineNumber 5, firstNumber 10,
     * convertedLine 0 gives 15, while convertedLine 10 returns 5 unchanged.
     */
    private int lineNumber(int lineNumber, int convertedLine, int firstNumber) {
        return convertedLine == 0 ? lineNumber + firstNumber : lineNumber;
    }

    private Boolean fixDefaultSkipLinesIfNull(Boolean skipLines) {
        return skipLines == null ? false : skipLines.booleanValue();
    }

    private String fixDefaultEncodingIfNull(String encoding, String filename) {
        if (StringUtils.isBlank(encoding)) {
            return "UTF-8";
        }
        if (!Charset.isSupported(encoding)) {
            logger.warn(MessageFormat.format("Processing warning of file: {0}.\n CVS encoding parameter: {1} is not supported. Trying to encode with {2} encoding.",
                    filename, encoding, "UTF-8"));
            return "UTF-8";
        }
        return encoding;
    }

    /**
     * Returns null and leaves item untouched on a count mismatch. Otherwise it pairs each
     * non-blank header, lowercased then trimmed, with its trimmed cell. Columns under blank
     * headers are dropped, and duplicate names keep separate entries; the list is also set on
     * item.
     */
    private List<HitSubmissionDataItemValue> processLine(String[] names, String[] values, HitSubmissionDataItem item) {

        if (values.length != names.length) {
            return null;
        }

        int size = names.length;
        List<HitSubmissionDataItemValue> itemValues = new ArrayList<HitSubmissionDataItemValue>();
        for (int index = 0; index < size; index++) {
            if (!StringUtils.isBlank(names[index])) {
                String name = names[index].toLowerCase().trim();
                String value = StringUtils.trim(values[index]);
                itemValues.add(new HitSubmissionDataItemValue(name, value));
            }
        }
        item.setValues(itemValues);
        return itemValues;
    }

    /**
     * DataCollector derives the header row and data rows from items; any failure is logged and
     * rethrown as RuntimeException.
     */
    public void convertToFile(List<HitSubmissionDataItem> items, File file) {
        try {
            logger.debug("Writing file {} .. ", file.getName());
            DataCollector dc = new DataCollector(items);

            CsvUtils.writeFile(file, dc.getHeaders(), dc.getData());
            logger.debug("Writing complete for file {}", file.getName());

        } catch (Exception exc) {
            logger.error("Error to write file {}, problem item", file.getName());
            logger.debug("Original root cause", exc);
            throw new RuntimeException(exc);
        }
    }

    /**
     * Returns null for a null or empty list, and also when writing throws, since that failure is
     * only logged.
     */
    public byte[] convertToByteArray(List<HitSubmissionDataItem> items) {
        byte[] result = null;
        if (CollectionUtils.isNotEmpty(items)) {
            try {
                logger.debug("Generating data..");
                DataCollector dc = new DataCollector(items);
                result = CsvUtils.writeToByteArray(dc.getHeaders(), dc.getData(), true);
                logger.debug("Data generation complete");
                return result;
            } catch (Exception exc) {
                logger.error("Error to write file, problem item");
                logger.error("Original root cause", exc);
                return result;
            }
        }
        return result;
    }

    /**
     * Items flagged gold go to the first list and are written through the main substitution; the
     * rest go to the second and use the gold one. The file gets the merged header row, then every
     * flagged row, then the others.
     */
    public void mergeMixedBucketToFile(List<HitSubmissionDataItem> items, File file, BiMap<String, String> mainMapping, BiMap<String, String> goldMapping) {
        List<Map<String, String>> markedItemsValues = Lists.newArrayList();
        List<Map<String, String>> goldItemsValues = Lists.newArrayList();
        for (HitSubmissionDataItem item : items) {
            Map<String, String> valueMap = extractItemValueMap(item);
            if (item.isMarkedGold()) {
                markedItemsValues.add(valueMap);
            } else {
                goldItemsValues.add(valueMap);
            }
        }

        // Element 0 is the header row; elements 1 and 2 give, per column, which key to read from
        // each group's value maps.
        String[][] mergedHeaderSubstitutions = extractHeaderMappingSubstitutions(markedItemsValues, goldItemsValues, mainMapping, goldMapping);

        List<String[]> data = new ArrayList<>(items.size());
        data.addAll(convertToWritableFormat(markedItemsValues, mergedHeaderSubstitutions[1]));
        data.addAll(convertToWritableFormat(goldItemsValues, mergedHeaderSubstitutions[2]));

        CsvUtils.writeFile(file, mergedHeaderSubstitutions[0], data);
    }

    /**
     * Builds one cell per column: a null substitution gives an empty string, and a key missing
     * from the map gives a null cell.
     */
    private List<String[]> convertToWritableFormat(List<Map<String, String>> itemValues, String[] substitution) {
        List<String[]> data = new ArrayList<>(itemValues.size());
        for (Map<String, String> values : itemValues) {
            String[] record = new String[substitution.length];
            for (int i = 0; i < substitution.length; ++i) {
                if (substitution[i] != null) {
                    record[i] = values.get(substitution[i]);
                } else {
                    record[i] = "";
                }
            }
            data.add(record);
        }
        return data;
    }

    /**
     * Method splits all set of headers from of all items in main and gold parts. After split all headers placed in this order:
     * 
     * <br>
     * Main and Gold part acoordingly to their mappings(in {@link #initNonRedundantPart(BiMap, BiMap, Map)}) <br>
     * Redundant part of Main(with preferred Gold collisions in {@link #initMainRedundantPart(List, BiMap, BiMap, Map)} <br>
     * Redundant part of Gold( {@link #initGoldRedundantPart(List, BiMap, Map, List)}) <br>
     * 
     * To preserve values order, there are possibly empty string in blank columns.<br>
     * 
     * The result is array of 3 elements with length equal to size of merged header, where first array is Merged Headers array, second array is array of main
     * substitutions and third array contains Gold headers.<br>
     * <br>
     * In each moment of time, array with Merged Headers was replaced to be actual.
     */
    public String[][] extractHeaderMappingSubstitutions(List<Map<String, String>> markedItemsValues, List<Map<String, String>> goldItemsValues,
            BiMap<String, String> mainMapping, BiMap<String, String> goldMapping) {
        // All three lists grow in step so each index is one output column. With both groups
        // non-empty, mapped columns come first, then unmapped main headers, then unmapped gold
        // headers not yet placed. With one group empty, the other group's single mapping supplies
        // every column and the empty side's slots are null.
        Map<HeaderSubstitution, List<String>> headerSubstitution = createEmptySubstitution();
        if (!goldItemsValues.isEmpty()) {
            if (!markedItemsValues.isEmpty()) {
                initNonRedundantPart(mainMapping, goldMapping, headerSubstitution);
                List<String> redundantPart = initMainRedundantPart(markedItemsValues, mainMapping, goldMapping, headerSubstitution);
                initGoldRedundantPart(goldItemsValues, goldMapping, headerSubstitution, redundantPart);
            } else {
                // Iterates in the insertion order kept by createSubstitutionFromSingleMapping,
                // with the merged name as key and the source header as value.
                BiMap<String, String> goldSubstitution = createSubstitutionFromSingleMapping(goldItemsValues, goldMapping);
                for (Map.Entry<String, String> entry : goldSubstitution.entrySet()) {
                    headerSubstitution.get(HeaderSubstitution.MERGED).add(entry.getKey());
                    headerSubstitution.get(HeaderSubstitution.GOLD).add(entry.getValue());
                    headerSubstitution.get(HeaderSubstitution.MAIN).add(null);
                }
            }
        } else {
            BiMap<String, String> mainSubstitution = createSubstitutionFromSingleMapping(markedItemsValues, mainMapping);
            for (Map.Entry<String, String> entry : mainSubstitution.entrySet()) {
                headerSubstitution.get(HeaderSubstitution.MERGED).add(entry.getKey());
                headerSubstitution.get(HeaderSubstitution.MAIN).add(entry.getValue());
                headerSubstitution.get(HeaderSubstitution.GOLD).add(null);
            }
        }
        // All three arrays share the merged length; the MAIN and GOLD arrays may hold nulls that
        // convertToWritableFormat turns into empty cells.
        String[][] res = new String[3][];
        int size = headerSubstitution.get(HeaderSubstitution.MERGED).size();
        res[0] = headerSubstitution.get(HeaderSubstitution.MERGED).toArray(new String[size]);
        res[1] = headerSubstitution.get(HeaderSubstitution.MAIN).toArray(new String[size]);
        res[2] = headerSubstitution.get(HeaderSubstitution.GOLD).toArray(new String[size]);
        return res;
    }

    private Map<HeaderSubstitution, List<String>> createEmptySubstitution() {
        Map<HeaderSubstitution, List<String>> headerSubstitution = Maps.newHashMap();
        headerSubstitution.put(HeaderSubstitution.MERGED, new ArrayList<String>());
        headerSubstitution.put(HeaderSubstitution.MAIN, new ArrayList<String>());
        headerSubstitution.put(HeaderSubstitution.GOLD, new ArrayList<String>());
        return headerSubstitution;
    }

    /**
     * Method checks all Gold Headers and place them acordingly to new Headers list. For example for line with two set of headers
     * ["name,age,location" and "name,age,email"]<br>
     * merged header in which email collides with location, headerSequence will look like: ["name", "age", "location_1", "email"].<br>
     * Nulls in Main Substitution map denote the absence of Main header corresponding to its Gold counterpart.<br>
     * These case headers added to corresponding part of result, see {@link #extractHeaderMappingSubstitutions(List, List, BiMap, BiMap)} for entire explanation.
     */
    private void initGoldRedundantPart(List<Map<String, String>> goldItemsValues, BiMap<String, String> goldMapping,
            Map<HeaderSubstitution, List<String>> headerSubstitution, List<String> redundantPart) {
        // Union of keys over all unflagged items; those not mapped by goldMapping are handled
        // below in alphabetical order.
        Set<String> goldHeaders = extractColumnHeaders(goldItemsValues);
        Predicate<String> redundantGoldPredicate = Predicates.not(Predicates.in(goldMapping.keySet()));
        SortedSet<String> redundantGoldHeaders = Sets.newTreeSet(Iterables.filter(goldHeaders, redundantGoldPredicate));
        for (String header : redundantGoldHeaders) {
            String newHeader = header;
            // Same clash rule as the main part, so a gold header and a main header with the same
            // clashing name end up under the same suffixed name.
            if (goldMapping.values().contains(header)) {
                newHeader = header + COLLISION_SUFFIX;
            }
            // Main-only columns start right after the goldMapping.size() mapped columns and
            // redundantPart lists them in order. For example, 3 mapped columns and a match at
            // index 1 fill the GOLD slot of column 4 instead of adding a column.
            int index = redundantPart.indexOf(newHeader);
            if (index >= 0) {
                headerSubstitution.get(HeaderSubstitution.GOLD).set(goldMapping.size() + index, header);
            } else {
                headerSubstitution.get(HeaderSubstitution.GOLD).add(header);
                headerSubstitution.get(HeaderSubstitution.MAIN).add(null);
                headerSubstitution.get(HeaderSubstitution.MERGED).add(newHeader);
                redundantPart.add(newHeader);
            }
        }
    }

    /**
     * Method checks all Main Headers and place them acordingly to new Headers list. For example for line with two set of headers
     * ["name,age,location" and "name,age,email"]<br>
     * merged header in which email collides with location, headerSequence will look like: ["name", "age", "location", "email_1"].<br>
     * Nulls in Gold Substitution map denote the absence of Gold header corresponding to its Main counterpart.<br>
     * These case headers added to corresponding part of result, see {@link #extractHeaderMappingSubstitutions(List, List, BiMap, BiMap)} for entire explanation.<br>
     * Method has special case (special Nulls in Gold Substitution map) for Main Header which have collision name with Gold Header and has Gold prefix. This field headerSequence will
     * be place like: ["name", "age", "location", "gold_pages"] and with not redundant part
     */
    private List<String> initMainRedundantPart(List<Map<String, String>> markedItemsValues, BiMap<String, String> mainMapping, BiMap<String, String> goldMapping,
            Map<HeaderSubstitution, List<String>> headerSubstitution) {
        // Headers of flagged items that are not mainMapping keys, taken alphabetically; each
        // normally becomes a new column with a null GOLD slot.
        Set<String> mainHeaders = extractColumnHeaders(markedItemsValues);
        Predicate<String> redundantMainPredicate = Predicates.not(Predicates.in(mainMapping.keySet()));
        SortedSet<String> redundantMainHeaders = Sets.newTreeSet(Iterables.filter(mainHeaders, redundantMainPredicate));
        List<String> redundantPart = new ArrayList<String>();
        for (String header : redundantMainHeaders) {
            String newHeader = header;
            if (goldMapping.values().contains(header)) {
                newHeader = header + COLLISION_SUFFIX;
            }
            // Such a header matches an existing mapped column by name, so its main value goes into
            // that column, replacing whatever MAIN entry initNonRedundantPart put there, and it is
            // not added to redundantPart.
            if (goldMapping.values().contains(header) && header.startsWith(PREFIX_GOLD)) {
                headerSubstitution.get(HeaderSubstitution.MAIN).set(headerSubstitution.get(HeaderSubstitution.MERGED).indexOf(header), header);
            } else {
                headerSubstitution.get(HeaderSubstitution.MAIN).add(header);
                headerSubstitution.get(HeaderSubstitution.MERGED).add(newHeader);
                redundantPart.add(newHeader);
                headerSubstitution.get(HeaderSubstitution.GOLD).add(null);
            }
        }
        return redundantPart;
    }

    /**
     * Method checks all non-redundant fields in headers and place them to new Headers list. (name fields for previous example) Method preserves alphabetical order in
     * {@link MappedHeaderComparator}
     */
    private void initNonRedundantPart(BiMap<String, String> mainMapping, BiMap<String, String> goldMapping, Map<HeaderSubstitution, List<String>> headerSubstitution) {
        // Merged columns are exactly goldMapping's values in comparator order; the gold source is
        // always found by inverse lookup, while the main source is null when no mainMapping entry
        // maps to that name.
        List<String> mappedPart = new ArrayList<String>(goldMapping.values());
        Collections.sort(mappedPart, new MappedHeaderComparator());
        headerSubstitution.get(HeaderSubstitution.MERGED).addAll(mappedPart);
        for (String mappingCol : mappedPart) {
            String mappedCol = mainMapping.inverse().get(mappingCol);
            headerSubstitution.get(HeaderSubstitution.MAIN).add(mappedCol);
            headerSubstitution.get(HeaderSubstitution.GOLD).add(goldMapping.inverse().get(mappingCol));
        }
    }

    /**
     * Puts mapped columns first in comparator order, then unmapped headers alphabetically, renamed
     * with "_1" when they equal a merged name. LinkedHashMap and ImmutableBiMap.copyOf both keep
     * that insertion order, which becomes the column order.
     */
    private BiMap<String, String> createSubstitutionFromSingleMapping(List<Map<String, String>> values, BiMap<String, String> mapping) {
        Set<String> headers = extractColumnHeaders(values);
        List<String> mappedPart = new ArrayList<String>(mapping.values());
        Collections.sort(mappedPart, new MappedHeaderComparator());
        LinkedHashMap<String, String> res = new LinkedHashMap<String, String>();
        for (String mappingValue : mappedPart) {
            res.put(mappingValue, mapping.inverse().get(mappingValue));
        }
        Predicate<String> redundantPredicate = Predicates.not(Predicates.in(mapping.keySet()));
        SortedSet<String> redundantMainHeaders = Sets.newTreeSet(Iterables.filter(headers, redundantPredicate));
        for (String header : redundantMainHeaders) {
            String newHeader = header;
            if (mapping.values().contains(header)) {
                newHeader = header + COLLISION_SUFFIX;
            }
            res.put(newHeader, header);
        }
        return ImmutableBiMap.copyOf(res);
    }

    /**
     * Union of keys across all maps in a HashSet, so the order is unspecified and callers sort.
     */
    private Set<String> extractColumnHeaders(List<Map<String, String>> itemsValues) {
        Set<String> recordsHeaders = new HashSet<String>();
        for (Map<String, String> valueMap : itemsValues) {
            recordsHeaders.addAll(valueMap.keySet());
        }
        return recordsHeaders;
    }

    /**
     * If an item holds two values with the same name, the later one replaces the earlier.
     */
    private Map<String, String> extractItemValueMap(HitSubmissionDataItem dataItem) {
        Map<String, String> valueMap = new HashMap<>();
        for (HitSubmissionDataItemValue value : dataItem.getValues()) {
            valueMap.put(value.getName(), value.getValue());
        }
        return valueMap;
    }

}
