/*
 * Reaches a question from a campaign, an AWS HIT, a run or an endpoint task by joining through the
 * run or the campaign. The single-result lookups go through a shared helper that takes the first
 * row, so several matches never raise an error. Two lookups select only the question's JSON
 * content and extract its named data store queries. They give null when the content is blank,
 * cannot be parsed, or lacks that member.
 */
package com.zallero.dorsadex.repository.question.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zallero.dorsadex.repository.question.IQuestionRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Question;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class QuestionRepository extends GenericRepository<Question, Long> implements IQuestionRepository {

    private static final Logger logger = LoggerFactory.getLogger(QuestionRepository.class);

    /**
     * Name of the JSON member that holds the named queries inside a question's content.
     */
    private static final String NAMED_QUERIES = "dataStoreNamedQueries";

    @Override
    public Question getByCampaignId(Long campaignId) {
        // A campaign that has no question, or no campaign with that id, yields null.
        return first(getSession().createQuery("select q from Campaign c join c.question q where c.id = :id",
                Question.class).setParameter("id", campaignId));
    }

    @Override
    public String getDataStoreNamedQueriesByEndpointTaskNativeId(String endpointTaskNativeId) {
        return namedQueries(first(getSession().createQuery("select q.jsonContent from EndpointTask et join et.run r"
                + " join r.question q where et.nativeId = :nativeId", String.class)
                .setParameter("nativeId", endpointTaskNativeId)));
    }

    @Override
    public String getDataStoreNamedQueriesByHitUUID(String hitUUID) {
        return namedQueries(first(getSession().createQuery("select q.jsonContent from AwsHit h join h.run r"
                + " join r.question q where h.uuid = :uuid", String.class)
                .setParameter("uuid", hitUUID)));
    }

    /**
     * The data store named queries kept in the question's JSON content, as JSON text.
     */
    private static String namedQueries(String jsonContent) {
        // Blank or missing content means no named queries, and the parser is never called for it.
        if (jsonContent == null || jsonContent.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement content = new JsonParser().parse(jsonContent);
            if (content.isJsonObject() && content.getAsJsonObject().has(NAMED_QUERIES)) {
                JsonElement queries = content.getAsJsonObject().get(NAMED_QUERIES);
                // A primitive member comes back as its plain text and anything else as serialized
                // JSON. For {"dataStoreNamedQueries": "abc"} the result is abc, and for
                // {"dataStoreNamedQueries": {"a":1}} it is {"a":1}. A JSON null value comes back
                // as the text null.
                return queries.isJsonPrimitive() ? queries.getAsString() : queries.toString();
            }
        } catch (JsonParseException e) {
            // Malformed content is logged and treated as having no named queries, rather than
            // failing the lookup.
            logger.warn("Question content is not JSON: {}", e.getMessage());
        }
        return null;
    }

    @Override
    public Question getByHitUUID(String hitUUID) {
        return first(getSession().createQuery("select q from AwsHit h join h.run r join r.question q where h.uuid = :uuid",
                Question.class).setParameter("uuid", hitUUID));
    }

    @Override
    public Question getByRunUUID(String runUUID) {
        return first(getSession().createQuery("select q from Run r join r.question q where r.uuid = :uuid",
                Question.class).setParameter("uuid", runUUID));
    }

    @Override
    public Map<Long, String> getQuestionTitleMap() {
        Map<Long, String> result = new HashMap<>();
        // Loads every question as an id and title pair. Ids are unique, so no entry is
        // overwritten, and a null title is stored as a null value.
        for (Object[] row : getSession().createQuery("select q.id, q.title from Question q", Object[].class).list()) {
            result.put((Long) row[0], (String) row[1]);
        }
        return result;
    }

    private static <E> E first(Query<E> query) {
        // Limiting the query to one row means duplicates never throw, unlike uniqueResult. An
        // empty result maps to null.
        List<E> result = query.setMaxResults(1).list();
        return result.isEmpty() ? null : result.get(0);
    }
}
