/*
 * Builds, as Spring beans, the search setup that filterable lists read: a message properties file,
 * the conditions allowed for each filter item type, and the search columns of each filter type.
 * The private helpers `conditions`, `operators` and `operator` turn the literal tables into lists
 * of `Condition` and `SearchOperator`, keeping argument order. The list order matters, since the
 * first condition of a type is its default. Both maps are built once and are shared by every user
 * of the bean.
 */
package com.dorsadex.service.filter;

import com.zallero.account.model.enums.FilterItemTypeEnum;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.audit.custom.AuditActionEnum;
import com.zallero.audit.custom.AuditTypeEnum;
import com.zallero.repository.SimpleCriteriaBuilder.Conditions;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The search columns of each filterable list, the conditions each item type offers (the first one is the
 * default for a typed-in value), and the texts of the predefined filters.
 */
@Configuration
public class FilterBeansConfig {

    /**
     * Fully qualified class names such as "java.lang.String", passed as an operator's class;
     * enum-valued columns pass their enum's class name instead.
     */
    private static final String STRING = String.class.getName();
    private static final String DATE = Date.class.getName();
    private static final String BOOLEAN = Boolean.class.getName();

    /**
     * Loaded once at context start; if the file is absent from the classpath the IOException stops
     * this bean, and so the context, from being created.
     */
    @Bean
    public Properties applicationMessages() throws IOException {
        return PropertiesLoaderUtils.loadProperties(new ClassPathResource("applicationMessages.properties"));
    }

    /**
     * An EnumMap keyed by item type, so iteration follows the enum's declared order and a type
     * with no entry looks up as null.
     */
    @Bean
    public Map<FilterItemTypeEnum, List<Condition>> conditionMap() {
        Map<FilterItemTypeEnum, List<Condition>> map = new EnumMap<>(FilterItemTypeEnum.class);
        // With like first, a typed-in text value defaults to a like match, while the null checks
        // need no value at all.
        map.put(FilterItemTypeEnum.STRING, conditions(Conditions.like, Conditions.eq, Conditions.ne, Conditions.isNull, Conditions.isNotNull));
        map.put(FilterItemTypeEnum.NUMBER, conditions(Conditions.eq, Conditions.ne, Conditions.gt, Conditions.ge, Conditions.lt, Conditions.le));
        map.put(FilterItemTypeEnum.DATE_TIME, conditions(Conditions.between, Conditions.notBetween, Conditions.gt, Conditions.lt));
        map.put(FilterItemTypeEnum.SELECT_ONE, conditions(Conditions.eq, Conditions.ne));
        map.put(FilterItemTypeEnum.SELECT_MANY, conditions(Conditions.in, Conditions.notIn));
        map.put(FilterItemTypeEnum.TAGS, conditions(Conditions.contains));
        // The idle, with-errors and raw SQL item types each offer rawSql as their only condition,
        // so these columns are never compared with eq or the like.
        map.put(FilterItemTypeEnum.IDLE, conditions(Conditions.rawSql));
        map.put(FilterItemTypeEnum.WITH_ERRORS, conditions(Conditions.rawSql));
        map.put(FilterItemTypeEnum.RAW_SQL, conditions(Conditions.rawSql));
        return map;
    }

    /**
     * For each filter type, the columns a user can search on, in the order given; types not put
     * here have no entry.
     */
    @Bean
    public Map<FilterTypeEnum, List<SearchOperator>> searchOperatorMap() {
        Map<FilterTypeEnum, List<SearchOperator>> map = new EnumMap<>(FilterTypeEnum.class);
        // The id, the first argument, is what identifies the operator; the second argument is the
        // column searched and shown, so "created" here works on "creatioDate".
        map.put(FilterTypeEnum.Campaign, operators(
                operator("title", "title", "Title", STRING, FilterItemTypeEnum.STRING),
                operator("description", "description", "Description", STRING, FilterItemTypeEnum.STRING),
                operator("status", "status", "Status", CampaignStatus.class.getName(), FilterItemTypeEnum.SELECT_ONE),
                operator("type", "type", "Type", CampaignType.class.getName(), FilterItemTypeEnum.SELECT_ONE),
                operator("created", "creatioDate", "Created", DATE, FilterItemTypeEnum.DATE_TIME)));
        // Run shows the same id can map to different columns per filter type: "type" here searches
        // "runType", while Campaign's "type" searches "type".
        map.put(FilterTypeEnum.Run, operators(
                operator("title", "title", "Title", STRING, FilterItemTypeEnum.STRING),
                operator("status", "status", "Status", RunStatusEnum.class.getName(), FilterItemTypeEnum.SELECT_ONE),
                operator("type", "runType", "Type", RunTypeEnum.class.getName(), FilterItemTypeEnum.SELECT_ONE),
                operator("sandbox", "sandboxInd", "Sandbox", BOOLEAN, FilterItemTypeEnum.SELECT_ONE),
                operator("started", "startDate", "Started", DATE, FilterItemTypeEnum.DATE_TIME),
                operator("ended", "endDate", "Ended", DATE, FilterItemTypeEnum.DATE_TIME)));
        map.put(FilterTypeEnum.Task, operators(
                operator("title", "title", "Title", STRING, FilterItemTypeEnum.STRING),
                operator("tags", "tags", "Tags", STRING, FilterItemTypeEnum.TAGS),
                operator("status", "status", "Status", RunStatusEnum.class.getName(), FilterItemTypeEnum.SELECT_ONE),
                operator("sandbox", "sandboxInd", "Sandbox", BOOLEAN, FilterItemTypeEnum.SELECT_ONE),
                operator("idle", "isIdle", "Idle", BOOLEAN, FilterItemTypeEnum.IDLE),
                operator("errors", "hasErrors", "With errors", BOOLEAN, FilterItemTypeEnum.WITH_ERRORS),
                operator("started", "startDate", "Started", DATE, FilterItemTypeEnum.DATE_TIME),
                operator("ended", "endDate", "Ended", DATE, FilterItemTypeEnum.DATE_TIME)));
        // The column is a dotted path, so "process" searches the title of the linked campaign
        // rather than a field of its own.
        map.put(FilterTypeEnum.BusinessProcess, operators(
                operator("process", "campaign.title", "Business process", STRING, FilterItemTypeEnum.STRING),
                operator("title", "title", "Title", STRING, FilterItemTypeEnum.STRING),
                operator("tags", "tags", "Tags", STRING, FilterItemTypeEnum.TAGS),
                operator("status", "businessProcessStatus", "Status", BusinessProcessStatusEnum.class.getName(), FilterItemTypeEnum.SELECT_ONE),
                operator("errors", "hasErrors", "With errors", BOOLEAN, FilterItemTypeEnum.WITH_ERRORS),
                operator("started", "startDate", "Started", DATE, FilterItemTypeEnum.DATE_TIME),
                operator("ended", "endDate", "Ended", DATE, FilterItemTypeEnum.DATE_TIME)));
        map.put(FilterTypeEnum.SubmissionResults, operators(
                operator("worker", "nativeWorkerId", "Worker", STRING, FilterItemTypeEnum.STRING),
                operator("assignment", "assignmentId", "Assignment", STRING, FilterItemTypeEnum.STRING),
                operator("submitted", "submitTime", "Submitted", DATE, FilterItemTypeEnum.DATE_TIME)));
        map.put(FilterTypeEnum.WorkerStatistics, operators(
                operator("worker", "nativeWorkerId", "Worker", STRING, FilterItemTypeEnum.STRING),
                operator("submitted", "submitTime", "Submitted", DATE, FilterItemTypeEnum.DATE_TIME)));
        map.put(FilterTypeEnum.Audit, operators(
                operator("user", "authenticationId", "User", STRING, FilterItemTypeEnum.STRING),
                operator("entity", "entityId", "Entity", STRING, FilterItemTypeEnum.STRING),
                operator("type", "type", "Type", AuditTypeEnum.class.getName(), FilterItemTypeEnum.SELECT_ONE),
                operator("action", "action", "Action", AuditActionEnum.class.getName(), FilterItemTypeEnum.SELECT_ONE),
                operator("created", "creationDate", "Created", DATE, FilterItemTypeEnum.DATE_TIME)));
        map.put(FilterTypeEnum.DataStores, operators(
                operator("name", "name", "Name", STRING, FilterItemTypeEnum.STRING),
                operator("description", "description", "Description", STRING, FilterItemTypeEnum.STRING),
                operator("type", "type", "Type", ExternalDataStoreType.class.getName(), FilterItemTypeEnum.SELECT_ONE),
                operator("created", "creationDate", "Created", DATE, FilterItemTypeEnum.DATE_TIME),
                operator("updated", "lastUpdated", "Updated", DATE, FilterItemTypeEnum.DATE_TIME)));
        // Data store rows can be searched only by creation date.
        map.put(FilterTypeEnum.DataStoreData, operators(
                operator("created", "creationDate", "Created", DATE, FilterItemTypeEnum.DATE_TIME)));
        map.put(FilterTypeEnum.TrainingSets, operators(
                operator("name", "name", "Name", STRING, FilterItemTypeEnum.STRING),
                operator("description", "description", "Description", STRING, FilterItemTypeEnum.STRING),
                operator("created", "creationDate", "Created", DATE, FilterItemTypeEnum.DATE_TIME)));
        return map;
    }

    /**
     * Wraps each given condition in a new Condition, keeping argument order so the first stays the
     * default; no arguments gives an empty list.
     */
    private static List<Condition> conditions(Conditions... conditions) {
        List<Condition> list = new ArrayList<>();
        for (Conditions condition : conditions) {
            list.add(new Condition(condition));
        }
        return list;
    }

    /**
     * Copies the operators into a new mutable ArrayList in argument order.
     */
    private static List<SearchOperator> operators(SearchOperator... operators) {
        List<SearchOperator> list = new ArrayList<>();
        for (SearchOperator operator : operators) {
            list.add(operator);
        }
        return list;
    }

    /**
     * The same column is set as both search and display column, so a search result is shown under
     * the column it was searched on.
     */
    private static SearchOperator operator(String id, String column, String label, String clazz, FilterItemTypeEnum type) {
        SearchOperator operator = new SearchOperator(id, label);
        operator.setSearchColumnName(column);
        operator.setDisplayColumnName(column);
        operator.setClazz(clazz);
        operator.setFilterItemTypeEnum(type);
        return operator;
    }
}
