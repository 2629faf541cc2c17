package com.zallero.requester.util.extraction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works on the tagged texts of information extraction answers. A tagged text is the document text in which each
 * extracted part is wrapped in an element named after its field, for example
 * {@code <price class="extraction-tag" data-id="12">10 USD</price>}. Other markup of the document is kept as text.
 */
public final class TextAggregationProcessor {

    private static final Logger logger = LoggerFactory.getLogger(TextAggregationProcessor.class);

    private static final String EXTRACTION_TAG_CLASS = "extraction-tag";

    /**
     * Group 1 is "/" for a closing tag, group 2 the element name, and group 3 the attributes.
     */
    private static final Pattern MARKUP = Pattern.compile("<(/?)([A-Za-z_][\\w.\\-]*)([^>]*)>");

    /**
     * Matches a class attribute, in either quote style, whose value holds the extraction class as
     * a separate word.
     */
    private static final Pattern EXTRACTION_CLASS = Pattern.compile(
            "\\sclass\\s*=\\s*([\"'])[^\"']*\\b" + EXTRACTION_TAG_CLASS + "\\b[^\"']*\\1");

    private TextAggregationProcessor() {
    }

    /**
     * Merges the tagged texts that several workers made of the same document: a tag is kept when more than half of
     * the documents hold it at the same place.
     *
     * @param documents the tagged texts
     * @param answerCodes the field codes whose tags are kept; null or empty keeps all
     * @return the document text with the kept tags
     */
    public static String process(List<String> documents, Set<String> answerCodes) {
        return process(documents, answerCodes, true);
    }

    /**
     * Merges tagged texts of the same document.
     *
     * @param documents the tagged texts
     * @param answerCodes the field codes whose tags are kept; null or empty keeps all
     * @param majorityOnly true keeps a tag only when more than half of the documents hold it; false keeps the tags
     *            of all documents (a tag that crosses one kept before is left out)
     * @return the document text with the kept tags, or null when there are no documents
     */
    public static String process(List<String> documents, Set<String> answerCodes, boolean majorityOnly) {
        if (documents == null || documents.isEmpty()) {
            return null;
        }
        Set<String> codes = lowerCase(answerCodes);
        List<ParsedDocument> parsed = new ArrayList<>();
        String baseText = null;
        // The first non-null document fixes the plain text. A document whose plain text differs is
        // dropped and does not count towards the majority.
        for (String document : documents) {
            if (document == null) {
                continue;
            }
            ParsedDocument parsedDocument = parse(document);
            if (baseText == null) {
                baseText = parsedDocument.text;
            } else if (!baseText.equals(parsedDocument.text)) {
                logger.warn("Tagged text skipped in aggregation: its text differs from the first document");
                continue;
            }
            parsed.add(parsedDocument);
        }
        if (baseText == null) {
            return null;
        }

        Map<String, Tag> tags = new LinkedHashMap<>();
        Map<String, Integer> votes = new LinkedHashMap<>();
        for (ParsedDocument document : parsed) {
            for (Tag tag : document.tags) {
                // Field codes are compared ignoring case.
                if (!codes.isEmpty() && !codes.contains(tag.name.toLowerCase(Locale.ENGLISH))) {
                    continue;
                }
                // Tags of the same name that cover the same span in different documents share a
                // key, so each such document adds one vote.
                String key = tag.key();
                if (!tags.containsKey(key)) {
                    tags.put(key, tag);
                    votes.put(key, 0);
                }
                votes.put(key, votes.get(key) + 1);
            }
        }

        List<Tag> kept = new ArrayList<>();
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            // A strict majority of the documents kept is required. For example, 3 documents need 2
            // votes, and 4 documents need 3, so a 2-2 tie is dropped.
            if (majorityOnly && votes.get(entry.getKey()) * 2 <= parsed.size()) {
                continue;
            }
            Tag tag = entry.getValue();
            // Tags are tried in the order they were first seen, so when two tags cross, the
            // earlier one wins. Disjoint and nested tags can all be kept.
            if (!crossesAny(tag, kept)) {
                kept.add(tag);
            }
        }
        return render(baseText, kept);
    }

    /**
     * Removes from the extraction tags of a tagged text every attribute but the extraction class, so that texts
     * tagged alike give the same string.
     *
     * @param taggedText the tagged text, may be null
     * @return the cleaned text, "" for null
     */
    public static String cleanDynamicAttributesFromTaggedText(String taggedText) {
        if (taggedText == null) {
            return "";
        }
        Matcher matcher = MARKUP.matcher(taggedText);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group();
            // Only opening extraction tags are rewritten. Closing tags and other markup are copied
            // unchanged.
            if (matcher.group(1).isEmpty() && isExtractionTag(matcher.group(3))) {
                replacement = openTag(matcher.group(2));
            }
            // quoteReplacement keeps "$" and "\" in the text from being read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static boolean isExtractionTag(String attributes) {
        return attributes != null && EXTRACTION_CLASS.matcher(attributes).find();
    }

    private static String openTag(String name) {
        return "<" + name + " class=\"" + EXTRACTION_TAG_CLASS + "\">";
    }

    private static Set<String> lowerCase(Set<String> answerCodes) {
        if (answerCodes == null) {
            return Collections.emptySet();
        }
        Set<String> result = new java.util.HashSet<>();
        for (String code : answerCodes) {
            if (code != null) {
                result.add(code.toLowerCase(Locale.ENGLISH));
            }
        }
        return result;
    }

    private static ParsedDocument parse(String document) {
        ParsedDocument result = new ParsedDocument();
        StringBuilder text = new StringBuilder();
        Deque<Tag> open = new ArrayDeque<>();
        Matcher matcher = MARKUP.matcher(document);
        int last = 0;
        while (matcher.find()) {
            text.append(document, last, matcher.start());
            last = matcher.end();
            boolean closing = !matcher.group(1).isEmpty();
            String name = matcher.group(2);
            // A self-closing extraction tag opens nothing and stays in the text. The tag's start
            // is its offset in the plain text built so far.
            if (!closing && isExtractionTag(matcher.group(3)) && !matcher.group(3).trim().endsWith("/")) {
                Tag tag = new Tag();
                tag.name = name;
                tag.openTag = matcher.group();
                tag.start = text.length();
                open.push(tag);
            } else if (closing && !open.isEmpty() && open.peek().name.equalsIgnoreCase(name)) {
                Tag tag = open.pop();
                tag.end = text.length();
                // Tags around empty text are dropped.
                if (tag.end > tag.start) {
                    result.tags.add(tag);
                }
            } else {
                text.append(matcher.group());
            }
        }
        text.append(document.substring(last));
        result.text = text.toString();
        return result;
    }

    private static boolean crossesAny(Tag tag, Collection<Tag> others) {
        for (Tag other : others) {
            // Spans touching at an edge do not overlap. Only spans that overlap without one
            // holding the other cross.
            boolean overlap = tag.start < other.end && other.start < tag.end;
            boolean nested = (tag.start >= other.start && tag.end <= other.end)
                    || (other.start >= tag.start && other.end <= tag.end);
            if (overlap && !nested) {
                return true;
            }
        }
        return false;
    }

    private static String render(String text, List<Tag> tags) {
        List<Tag> sorted = new ArrayList<>(tags);
        // outer tags first: earlier start, then later end
        Collections.sort(sorted, new Comparator<Tag>() {
            @Override
            public int compare(Tag a, Tag b) {
                if (a.start != b.start) {
                    return Integer.compare(a.start, b.start);
                }
                return Integer.compare(b.end, a.end);
            }
        });
        StringBuilder result = new StringBuilder();
        Deque<Tag> open = new ArrayDeque<>();
        int position = 0;
        int index = 0;
        // The loop runs up to and including text.length() so that tags ending at the end of the
        // text are closed there.
        while (position <= text.length()) {
            // Tags ending here are closed before new ones are opened, so adjacent tags stay
            // siblings. Because kept tags never cross, the tag on top of the stack always ends
            // first.
            while (!open.isEmpty() && open.peek().end == position) {
                // The closing tag uses the name as written in the document; attributes exist only
                // in the opening tag.
                result.append("</").append(open.pop().name).append('>');
            }
            while (index < sorted.size() && sorted.get(index).start == position) {
                Tag tag = sorted.get(index++);
                result.append(tag.openTag);
                open.push(tag);
            }
            if (position < text.length()) {
                result.append(text.charAt(position));
            }
            position++;
        }
        while (!open.isEmpty()) {
            result.append("</").append(open.pop().name).append('>');
        }
        return result.toString();
    }

    private static class ParsedDocument {
        private String text;
        private final List<Tag> tags = new ArrayList<>();
    }

    private static class Tag {
        private String name;
        private String openTag;
        private int start;
        private int end;

        /**
         * The name is lower-cased so that tags differing only in case at the same span vote
         * together.
         */
        private String key() {
            return name.toLowerCase(Locale.ENGLISH) + ":" + start + ":" + end;
        }
    }
}
