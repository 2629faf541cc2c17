package com.zallero.requester.export;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;

/**
 * HeaderBuilder collects all header names and the order relative to other
 * headers. Try to build a list of headers which honor initial order of the
 * headers for every participated header lists. Optimized for 1st order headers.
 * 
 *
 */
public class HeaderBuilder {
    public static final String GROUPING_DELIMITER = ":";
    /**
     * Key is an ordered pair (earlier header, later header); value is the largest index gap seen
     * between them in any single list.
     */
    Map<Pair<String, String>, Integer> transitions; // key - (from, to),
                                            // value - path length
    Set<String> uniqueHeaders; // all unique header names

    public HeaderBuilder() {
        transitions = new HashMap<>();
        // Sorted set, so buildHeaders starts each chain at the alphabetically first header not yet
        // placed.
        uniqueHeaders = new TreeSet<>();
    }

    /**
     * Assume as initial order to use transitive execution of traverse algorithm
     * and find all connected vertexes (headers) and the longest path between
     * vertexes (number of other headers between)
     * 
     * @param headerNames
     *            - list of headers to be added
     */
    public void addHeaders(final Set<String> headerNames) {
        // A list made only of headers already seen adds no transitions, so its order never affects
        // the result.
        if (uniqueHeaders.addAll(headerNames)) {
            // need to recalculate distances, as list of headers has changed
            int i = 0;
            final List<String> processedHeaders = new ArrayList<>();
            for (final String header : headerNames) {
                for (int j = 0; j < processedHeaders.size(); j++) {
                    final String processedHeader = processedHeaders.get(j);
                    final Pair<String, String> transition = Pair.of(
                            processedHeader, header);
                    if (transitions.containsKey(transition)) {
                        // keep the largest distance seen so far
                        final int length = transitions.get(transition);
                        // For a list "A, B, C", pairs get A-B 1, B-C 1 and A-C 2. Keeping the
                        // maximum means a pair that was ever further apart is no longer treated as
                        // adjacent.
                        transitions.put(transition, Math.max(i - j, length));
                    } else {
                        transitions.put(transition, i - j);
                    }
                }
                i++;
                processedHeaders.add(header);
            }
        }
    }

    /**
     * Joins headers into chains through pairs with distance 1 and lays the chains out one after
     * another. Group columns "x:group:y" add "group" as a group header. The column itself is kept
     * as data only when the text before the first ":" looks like digits, an underscore and word
     * characters, for example "12_a:grp:b".
     */
    public Map<String, HeaderType> buildHeaders() {
        // keeps header type as a data-info-group
        Map<String, HeaderType> headers;
        headers = new LinkedHashMap<>();

        // find all neighbor distances for headers, to do that use distances = 1
        final List<Pair<String, String>> neighborTransitions = getNeighborTransitions();

        LinkedList<String> headerNames = Lists.newLinkedList();
        // start build headers
        while (!uniqueHeaders.isEmpty()) {
            // move head element into the headers list
            final LinkedList<String> partOfHeaders = new LinkedList<>();
            final String column = Iterables
                    .getFirst(uniqueHeaders, null);
            partOfHeaders.add(column);
            // Each header is removed when it is placed, so the loop always ends and no header
            // shows up twice.
            uniqueHeaders.remove(column);
            // search for prev neighbor until got null and add to the result
            // list
            addPrev(neighborTransitions, partOfHeaders, column);
            // search for next neighbor and add to the result list
            addNext(neighborTransitions, partOfHeaders, column);
            // processed headers transmit into final set
            headerNames.addAll(partOfHeaders);
        }
        for (final String headerName : headerNames) {
            if (headerName.indexOf(GROUPING_DELIMITER) < headerName.lastIndexOf(GROUPING_DELIMITER)) {
                // Group name is the text between the first and last ":". A name with only one ":"
                // is kept as a plain data header.
                final String groupHeader = headerName.substring(headerName.indexOf(GROUPING_DELIMITER)+1,headerName.lastIndexOf(GROUPING_DELIMITER));
                headers.put(groupHeader, HeaderType.group);
                if (headerName.substring(0,headerName.indexOf(GROUPING_DELIMITER)).matches("\\d+_\\w+")){
                	headers.put(headerName, HeaderType.data);;
                }
            }else{
            	headers.put(headerName, HeaderType.data);
            }
        }
        return headers;
    }

    /**
     * Only pairs that were directly adjacent with a gap of 1 link headers into chains.
     */
    protected List<Pair<String, String>> getNeighborTransitions() {
        final List<Pair<String, String>> neighborTransitions = Lists
                .newArrayList(Maps.filterValues(transitions, getNeighborFilter())
                        .keySet());
        // sort all headers
        Collections.sort(neighborTransitions); // uniques guaranteed by Map
        return neighborTransitions;
    }

    protected Predicate<Integer> getNeighborFilter() {
        return new Predicate<Integer>() {

            @Override
            public boolean apply(final Integer pathLength) {
                return pathLength.intValue() == 1;
            }

        };
    }

    protected void addPrev(final List<Pair<String, String>> neighborTransitions,
            final LinkedList<String> h, final String header) {
        final Pair<String, String> transition = findPrev(neighborTransitions,
                header);
        if (transition != null) {
            h.addFirst(transition.getLeft());
            // Each used link is removed, which ends the recursion even when the links form a
            // cycle.
            neighborTransitions.remove(transition);
            uniqueHeaders.remove(transition.getLeft());
            addPrev(neighborTransitions, h, transition.getLeft());
        }
    }

    private Pair<String, String> findPrev(
            final List<Pair<String, String>> neighborTransitions,
            final String to) {
        // The first match in sorted order wins.
        for (final Pair<String, String> transition : neighborTransitions) {
            if (transition.getRight().equals(to)) {
                return transition;
            }
        }
        return null;
    }

    protected void addNext(final List<Pair<String, String>> neighborTransitions,
            final LinkedList<String> h, final String header) {
        final Pair<String, String> transition = findNext(neighborTransitions,
                header);
        if (transition != null) {
            h.addLast(transition.getRight());
            neighborTransitions.remove(transition);
            uniqueHeaders.remove(transition.getRight());
            addNext(neighborTransitions, h, transition.getRight());
        }
    }

    private Pair<String, String> findNext(
            final List<Pair<String, String>> neighborTransitions,
            final String from) {
        for (final Pair<String, String> transition : neighborTransitions) {
            if (transition.getLeft().equals(from)) {
                return transition;
            }
        }
        return null;
    }
    
    public enum HeaderType {
    	data, 
    	info, 
    	group;
    }
}
