/*
 * Decides whether a source may run now by matching its availability expression against the current
 * time in the source's own time zone. Source records are cached in a concurrent map. They are
 * loaded lazily from the source service on first lookup and replaced wholesale by
 * updateAvailabilityExecutionPolicy, so later checks see an update without another service call.
 */
package com.zallero.crowdcontrol.webharvest.policy;

import com.zallero.requester.expr.AvailabilityExpressionParser;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.service.usecase.IMachineSourceService;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AvailabilityExecutionPolicy {

    private final static Logger logger = LoggerFactory.getLogger(AvailabilityExecutionPolicy.class);

    private final Map<Long, MachineCampaignSource> sourceMap = new ConcurrentHashMap<>();
    private final AvailabilityExpressionParser parser = new AvailabilityExpressionParser();

    private final IMachineSourceService machineSourceService;

    @Autowired
    public AvailabilityExecutionPolicy(IMachineSourceService machineSourceService) {
        this.machineSourceService = machineSourceService;
    }

    public boolean isSourceAvailable(Long sourceId) {
        // When getById returns null, computeIfAbsent stores nothing, so an unknown source is
        // looked up again on every call and counts as available.
        MachineCampaignSource source = sourceMap.computeIfAbsent(sourceId, id -> machineSourceService.getById(id));
        if (source == null) {
            logger.warn("There is no bot source for passed id {}", sourceId);
            return true;
        }

        if (StringUtils.isBlank(source.getAvailability())) {
            return true;
        }

        // An unrecognized zone ID makes TimeZone.getTimeZone fall back to GMT.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(source.getTimeZone()));
        return parser.match(source.getAvailability(), calendar);
    }

    public void updateAvailabilityExecutionPolicy(MachineCampaignSource source) {
        sourceMap.put(source.getId(), source);
    }
}
