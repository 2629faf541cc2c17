/*
 * Writes one JSON line for each business process root run created in a recent time window to a
 * local file. The public entry checks the enabled flag. The private chain then reads runs from the
 * repository and pulls step names from each run's campaign composite structure XML. It builds an
 * immutable RPAUsageStatisticItem through its Builder, serializes it with a configured
 * ObjectMapper and appends all lines to the configured file in one write. Failures while
 * serializing or writing are logged and go no further.
 */
package com.dorsadex.service.rpae;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallero.crowdcontrol.workflow.designer.util.WorkflowDesignerUtil;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.dorsadex.service.properties.RpaUsageProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("rpaExpressUsageStatisticsService")
public class RPAExpressUsageStatisticsService {

    private static final Logger logger = LoggerFactory.getLogger(RPAExpressUsageStatisticsService.class);

    /**
     * Built once in the constructor and reused by every export, and its settings decide which item
     * fields appear in the JSON.
     */
    private final ObjectMapper objectMapper;
    private final IRunRepository runRepository;
    private RpaUsageProperties rpaUsageProperties;

    @Autowired
    public RPAExpressUsageStatisticsService(IRunRepository runRepository, RpaUsageProperties rpaUsageProperties) {
        this.runRepository = runRepository;
        objectMapper = new ObjectMapper();
        // NON_NULL omits null fields, so a run without an end date yields JSON with no endDate key
        // at all.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // These two settings govern reading JSON into objects: unknown properties are ignored and
        // final fields are not used as mutators.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS, false);
        this.rpaUsageProperties = rpaUsageProperties;
    }

    /**
     * The read-only transaction covers the whole private export, including the step from each run
     * to its campaign and structure; when the job flag is off, nothing runs.
     */
    @Transactional(readOnly = true)
    public void exportRPAUsageStatistics() {
        if (rpaUsageProperties.isEnabledStatisticJob()) {
            exportUsageStatisticsIntoFile();
        }
    }

    private void exportUsageStatisticsIntoFile() {
        List<String> statisticItems = new ArrayList<>();

        // With an interval of 3,600,000 ms started at 10:00, runs created between 09:00 and 10:00
        // are read; both bounds become Date in the system default zone.
        LocalDateTime to = LocalDateTime.now();
        LocalDateTime from = to.minus(rpaUsageProperties.getStatisticIntervalMillis(), ChronoUnit.MILLIS);
        Date dateTo = Date.from(to.atZone(ZoneId.systemDefault()).toInstant());
        Date dateFrom = Date.from(from.atZone(ZoneId.systemDefault()).toInstant());
        List<Run> bpRuns = runRepository.findBusinessProcessRootRunsCreatedBetweenDate(dateFrom, dateTo);
        // Step names are extracted first and passed into the conversion; an item whose JSON comes
        // back null or empty is skipped, and the remaining runs still go on.
        bpRuns.forEach(run -> {
            List<String> bpStepNames = getBPStepNames(run);
            Optional<RPAUsageStatisticItem> itemOptional = convert(run, bpStepNames);
            itemOptional.ifPresent(rpaUsageStatisticItem -> {
                String statisticItem = jsonFrom(rpaUsageStatisticItem);
                if (StringUtils.isNotEmpty(statisticItem)) {
                    statisticItems.add(statisticItem);
                }
            });
        });
        // Called even when no run matched; an empty list makes it return without touching the
        // file.
        saveStatisticsIntoFile(statisticItems);
    }

    /**
     * Writes all collected lines in a single call, and only when at least one exists.
     */
    private void saveStatisticsIntoFile(List<String> statisticItems) {
        if (CollectionUtils.isNotEmpty(statisticItems)) {
            File file = new File(rpaUsageProperties.getOutputStatisticFile());
            try {
                // Missing parent directories are created first, so a nested output path works on a
                // fresh machine; a bare file name has no parent and skips that step.
                if (!file.exists()) {
                    File parentDir = file.getParentFile();
                    if (parentDir != null) {
                        parentDir.mkdirs();
                    }
                    file.createNewFile();
                }
                // The file was just created above when absent, so this normally chooses APPEND and
                // each export adds its lines after earlier ones. Files.write ends each string with
                // the line separator, giving one JSON object per line.
                StandardOpenOption openOption = !file.exists() ? StandardOpenOption.CREATE : StandardOpenOption.APPEND;
                Files.write(file.toPath(), statisticItems, openOption);
            } catch (IOException e) {
                // Only logged: a failure to create or write the file loses this batch without
                // reaching the caller.
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null when Jackson cannot serialize the item, and the caller's isNotEmpty check then
     * drops it.
     */
    private String jsonFrom(RPAUsageStatisticItem rpaUsageStatisticItem) {
        String json = null;
        try {
            json = objectMapper.writeValueAsString(rpaUsageStatisticItem);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(), e);
        }
        return json;
    }

    /**
     * Parses the composite structure XML with WorkflowDesignerUtil and maps each task element to
     * its name in the returned order; null, empty or whitespace-only XML gives an empty list
     * without parsing.
     */
    private static List<String> getBPStepNames(Run run) {
        String compositeStructureXml = Optional.ofNullable(run.getCampaign().getCampaignStructure().getCompositeStructureXml()).orElse(null);
        if (StringUtils.isNotBlank(compositeStructureXml)) {
            return WorkflowDesignerUtil.parseCompositeStructureXml(compositeStructureXml).getTaskElements().stream().map(WorkflowDesignerUtil::getName).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Copies the run's id, campaign title, both statuses, the three dates and the given step names
     * into a new item; a null run yields an empty Optional.
     */
    private static Optional<RPAUsageStatisticItem> convert(Run run, List<String> bpStepNames) {
        Optional<RPAUsageStatisticItem> rpaUsageStatisticItem = Optional.empty();
        if (null != run) {
            RPAUsageStatisticItem rpaUsageStatistic = RPAUsageStatisticItem.newBuilder()
                    .id(run.getId())
                    .title(run.getCampaign().getTitle())
                    .status(run.getStatus())
                    .businessProcessStatus(run.getBusinessProcessStatus())
                    .startDate(run.getStartDate())
                    .endDate(run.getEndDate())
                    .dueDate(run.getDueDate())
                    .bpStepNames(bpStepNames)
                    .build();
            rpaUsageStatisticItem = Optional.of(rpaUsageStatistic);
        }
        return rpaUsageStatisticItem;
    }

    /**
     * Snapshot of one run whose fields are set once from a Builder; Jackson writes it through its
     * public instance getters.
     */
    private static class RPAUsageStatisticItem {

        private static final String ENTITY_NAME = "BusinessProcess";

        private final Long id;

        private final String title;

        private final RunStatusEnum status;

        private final BusinessProcessStatusEnum businessProcessStatus;

        private final Date startDate;

        private final Date endDate;

        private final Date dueDate;

        /**
         * Keeps the very list handed to the builder, not a copy.
         */
        private final List<String> bpStepNames;

        private RPAUsageStatisticItem(Builder builder) {
            id = builder.id;
            title = builder.title;
            status = builder.status;
            businessProcessStatus = builder.businessProcessStatus;
            startDate = builder.startDate;
            endDate = builder.endDate;
            dueDate = builder.dueDate;
            bpStepNames = builder.bpStepNames;
        }

        /**
         * Being static, Jackson does not treat it as a property, so no entity name appears in the
         * JSON.
         */
        public static String getEntityName() {
            return ENTITY_NAME;
        }

        public Long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public RunStatusEnum getStatus() {
            return status;
        }

        public BusinessProcessStatusEnum getBusinessProcessStatus() {
            return businessProcessStatus;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public Date getDueDate() {
            return dueDate;
        }

        /**
         * Fixes the key as bpStepNames; the name Jackson would derive from getBPStepNames would
         * change the case of the leading capitals.
         */
        @JsonProperty(value = "bpStepNames")
        public List<String> getBPStepNames() {
            return bpStepNames;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Each setter stores its value and returns the same builder so calls chain; a field never
         * set stays null and is then omitted from the JSON.
         */
        public static final class Builder {

            private Long id;
            private String title;
            private RunStatusEnum status;
            private BusinessProcessStatusEnum businessProcessStatus;
            private Date startDate;
            private Date endDate;
            private Date dueDate;
            private List<String> bpStepNames;

            private Builder() {
            }

            public Builder id(Long val) {
                id = val;
                return this;
            }

            public Builder title(String val) {
                title = val;
                return this;
            }

            public Builder status(RunStatusEnum val) {
                status = val;
                return this;
            }

            public Builder businessProcessStatus(BusinessProcessStatusEnum val) {
                businessProcessStatus = val;
                return this;
            }

            public Builder startDate(Date val) {
                startDate = val;
                return this;
            }

            public Builder endDate(Date val) {
                endDate = val;
                return this;
            }

            public Builder dueDate(Date val) {
                dueDate = val;
                return this;
            }

            public Builder bpStepNames(List<String> val) {
                bpStepNames = val;
                return this;
            }

            /**
             * Each call creates a new item from the builder's current values, so one builder can
             * produce several items.
             */
            public RPAUsageStatisticItem build() {
                return new RPAUsageStatisticItem(this);
            }
        }
    }
}
