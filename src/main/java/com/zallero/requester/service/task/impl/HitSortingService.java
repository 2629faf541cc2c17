/*
 * Keeps a sort index on open HITs, with the order set by a comparator business rule chosen per
 * environment in account preferences. processHitSorting runs the same cycle for sandbox and then
 * for production. For each one it reads the rule, loads the hits to sort together with optional
 * input data columns, and builds one DTO per hit. It sorts these with a comparator compiled from
 * the rule content as an MVEL expression, falls back to a Groovy-based sorter if that fails, and
 * stores the new order. If an environment has no rule, its existing sort indexes are reset.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.requester.dto.HitSortingDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.mes.impl.AwsHitDataConverter;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitSortingService;
import com.zallero.dorsadex.performance.PerformanceMetric;
import com.zallero.dorsadex.repository.task.ITaskRepository;
import com.zallero.dorsadex.utils.RunUtils;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dorsadex.service.properties.ServiceProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class HitSortingService implements IHitSortingService {

    private static final Logger logger = LoggerFactory.getLogger(HitSortingService.class);

    /**
     * The greedy group takes everything up to the last closing parenthesis on that line, so
     * "#include INPUT_DATA(name, city)" captures "name, city".
     */
    private static final Pattern INCLUDED_COLUMNS_PATTERN = Pattern.compile("#include INPUT_DATA\\((.*)\\)");

    @Autowired
    private ITaskRepository repository;

    @Autowired
    private IRuleService ruleService;

    @Autowired
    private IAccountService accountService;

    @Autowired
    private IHitDataItemService dataItemService;

    @Autowired
    private GroovyHitSorter groovyHitSorter;

    @Autowired
    private ServiceProperties serviceProperties;

    @PerformanceMetric("HitSortingService.processHitSorting")
    public void processHitSorting() {
        logger.trace("Start update hit sortIndex...");
        updateHitSortingByEnv(true);
        updateHitSortingByEnv(false);
        logger.trace("Finish update hit sortIndex.");
    }

    @Override
    public void cleanHitSorting(Long runId) {
        repository.cleanHitSorting(runId);
    }

    private void updateHitSortingByEnv(boolean sandbox) {
        BusinessRule rule = getTaskComparator(sandbox);
        // A missing preference, a preference with no long value, or a rule id that finds no rule
        // all lead to resetting the sort indexes.
        boolean cleanSorting = rule == null;

        // When a rule exists but the repository reports that no sort is needed, neither branch
        // runs and the stored order is left unchanged.
        if (!cleanSorting && repository.isSortNeeded(sandbox)) {
            String content = rule.getContent();
            Set<String> columnNames = parseIncludedColumnNames(content);
            List<HitSortingDTO> hitSortingDTOs = getHitSortingDTOs(sandbox, isIncludeInputData(content), columnNames);
            if (!hitSortingDTOs.isEmpty()) {
                try {
                    // MvelComparator compiles the expression in its constructor, so both compile
                    // errors and evaluation errors raised while sorting land in the catch below.
                    Comparator<HitSortingDTO> comparator = createHitComparator(content);
                    hitSortingDTOs.sort(comparator);
                } catch (Exception | VerifyError e) {
                    logger.error("Failed to sort with MVEL comparator", e);
                    logger.debug("Using Groovy-based sorter using rule {} content", rule.getId());
                    hitSortingDTOs = groovyHitSorter.sortHits(hitSortingDTOs, content);
                }
                // The list is persisted in its sorted order, from whichever sorter produced it.
                repository.updateHitSorting(hitSortingDTOs);
                logger.debug("{} HITs were sorted", hitSortingDTOs.size());
            }
        } else if (cleanSorting) {
            int resetSortings = repository.cleanHitSorting(sandbox);
            if (resetSortings > 0) {
                logger.debug("Reset sorting for {} hits because of no comparator", resetSortings);
            }
        }
    }

    @Override
    public Set<String> parseIncludedColumnNames(String content) {
        Matcher m = INCLUDED_COLUMNS_PATTERN.matcher(content);
        Set<String> res = Collections.<String>emptySet();
        if (m.find()) {
            Splitter splitter = Splitter.on(',').omitEmptyStrings().trimResults();
            res = Sets.newHashSet(splitter.split(m.group(1)));
        }
        return res;
    }

    private boolean isIncludeInputData(String ruleContent) {
        // This plain substring test is true even without a column list, so "#include INPUT_DATA"
        // alone turns on input data loading with an empty column set, which means all columns.
        return ruleContent.contains("#include INPUT_DATA");
    }

    private BusinessRule getTaskComparator(boolean sandbox) {
        PreferenceKeys key = (sandbox) ? PreferenceKeys.TASK_COMPARATOR_SANDBOX : PreferenceKeys.TASK_COMPARATOR_PRODUCTION;
        Preference rulePref = this.accountService.getPreference(key);
        BusinessRule rule = null;
        // Both the preference and its long value must be present before the rule is looked up by
        // that id.
        if (rulePref != null && rulePref.getLongValue() != null) {
            rule = ruleService.getById(rulePref.getLongValue());
        }
        return rule;
    }

    private List<HitSortingDTO> getHitSortingDTOs(boolean sandbox, boolean includeInputData, Set<String> columnNames) {
        List<AwsHit> hits = repository.getHitsForSorting(sandbox);
        if (!hits.isEmpty()) {
            Map<Long, Map<String, String>> hitIdItemValuesMap = new HashMap<>();
            // If the rule has no include directive, the map stays empty and every DTO gets null
            // input data.
            if (includeInputData) {
                hitIdItemValuesMap = loadInputData(columnNames, hits);
            }
            List<HitSortingDTO> hitSortingDTOs = convertToHitSortingDTOs(hits, hitIdItemValuesMap);
            logger.trace("Sandbox = {}, Count hits - {}", sandbox, hitSortingDTOs.size());
            return hitSortingDTOs;
        }
        return Collections.emptyList();
    }

    private Map<Long, Map<String, String>> loadInputData(Set<String> columnNames, List<AwsHit> hits) {
        List<Long> hitIds = AwsHitDataConverter.toIdList(hits);
        Map<Long, Map<String, String>> hitIdItemValuesMap;
        if (columnNames.isEmpty()) {
            // With no named columns, the service is called once for all hits and receives a null
            // column set.
            hitIdItemValuesMap = dataItemService.getValuesByHitIds(hitIds, null);
        } else {
            // load data in batches
            hitIdItemValuesMap = new HashMap<>();
            // For example, 2500 hit ids with a batch size of 1000 give three calls of 1000, 1000
            // and 500 ids. The results are merged into one map, and a later batch overwrites any
            // key that repeats.
            List<List<Long>> batches = Lists.partition(hitIds, serviceProperties.getIncludedDataLoadBatchSize());
            for (List<Long> batch : batches) {
                hitIdItemValuesMap.putAll(dataItemService.getValuesByHitIds(batch, columnNames));
            }
        }
        return hitIdItemValuesMap;
    }

    private List<HitSortingDTO> convertToHitSortingDTOs(List<AwsHit> hits, Map<Long, Map<String, String>> hitIdItemValuesMap) {
        Map<Long, Map<String, Object>> customAttrCache = Maps.newHashMap();
        List<HitSortingDTO> hitSortingDTOs = new ArrayList<>(hits.size());
        for (AwsHit hit : hits) {
            HitSortingDTO dto = new HitSortingDTO();
            dto.setAssignments(hit.getAssignments());
            dto.setCreationTime(hit.getCreationTime());
            dto.setExpirationTime(hit.getExpirationDate());
            dto.setSortIndex(hit.getSortIndex());
            dto.setHitId(hit.getId());
            Run run = hit.getRun();
            dto.setDueDate(run.getDueDate());
            TaskDisplayPriority tdp = run.getTaskDisplayPriority();
            // If the run has no display priority, the DTO's priority stays unset, so the
            // comparator receives no priority key.
            if (tdp != null) {
                dto.setPriority(tdp.getValue());
            }
            // Run attributes are parsed once per run id and the same map instance is shared by
            // every hit of that run.
            Map<String, Object> customAttr = customAttrCache.computeIfAbsent(run.getId(),
                k -> RunUtils.getRunAttributesMap(run.getDescription().getAttributes()));
            dto.setCustomAttributes(customAttr);
            // A hit with no loaded values gets null here.
            dto.setInputData(hitIdItemValuesMap.get(hit.getId()));
            hitSortingDTOs.add(dto);
        }
        return hitSortingDTOs;
    }

    private Comparator<HitSortingDTO> createHitComparator(String content){
        MvelComparator mvelComparator = new MvelComparator(content);
        // The lambda only delegates to the compiled comparator, which is built once and reused for
        // every comparison in the sort.
        return (sok1, sok2) -> mvelComparator.compare(sok1, sok2);
    }
}
