/*
 * Records audit events at a given severity and links each one to the domain objects it concerns,
 * then finds event ids by those links with plain SQL. Register methods build an entity through
 * createEvent, which stamps the creation time, and save it through the event repository. The hit
 * and run variants first turn the hit or run into one Run link and one Campaign link, typed by
 * class simple names. Each register method is marked to run in its own new transaction, so that
 * when it is called through the Spring proxy the event commits apart from the caller's
 * transaction. The two finders join EVENT_TRACKING to EVENT_OBJECT and match on object id and
 * type.
 */
package com.zallero.requester.service.event.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.EventEntity;
import com.zallero.requester.model.EventObjectEntity;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.EventTrackingLevelType;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.event.IEventTrackingService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.repository.event.IEventObjectRepository;
import com.zallero.dorsadex.repository.event.IEventTrackingRepository;
import com.zallero.dorsadex.repository.run.IRunRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EventTrackingService extends BaseService<EventEntity, Long> implements IEventTrackingService {

    private static final Logger logger = LoggerFactory.getLogger(EventTrackingService.class);

    /**
     * Base query shared by both finders; a suffix chooses single-id equality or an IN list, and
     * object_type holds a class simple name such as those the register methods write.
     */
    private static final String GET_EVENT_IDS_BY_OBJECT = "SELECT et.id from EVENT_TRACKING et join EVENT_OBJECT eo on (et.id = eo.event_tracking_id)";
    private static final String WHERE_OBJECT_ID_EQUALS = " where eo.object_id = ? and eo.object_type=?";
    /**
     * WHERE_OBJECT_ID_IN and AND_OBJECT_TYPE enclose a generated placeholder list, so
     * AND_OBJECT_TYPE begins with that list's closing parenthesis.
     */
    private static final String WHERE_OBJECT_ID_IN = " where eo.object_id in (";
    private static final String AND_OBJECT_TYPE = ") and eo.object_type=?";

    @Autowired
    private IEventTrackingRepository eventTrackingRepository;

    @Autowired
    private IEventObjectRepository eventObjectRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IRunRepository runRepository;

    @Autowired
    private IHitService hitService;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerEvent(String eventName, String eventDescription, List<EventObjectEntity> objects, EventTrackingLevelType levelType) {
        // Delegates with no full description.
        registerEvent(eventName, eventDescription, null, objects, levelType);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerEvent(String eventName, String eventDescription, String fullDescription, List<EventObjectEntity> objects,
                              EventTrackingLevelType levelType) {
        EventEntity eventEntity = createEvent(eventName, eventDescription, objects, levelType);
        // Marked as not an email event; registerMailEvent is the only path here that sets the flag
        // to true.
        eventEntity.setEmailEvent(Boolean.FALSE);
        eventEntity.setFullDescription(fullDescription);
        // Only the event is saved here; its objects are saved with it through the event's object
        // list, which registerMailEvent also saves separately.
        eventTrackingRepository.saveOrUpdate(eventEntity);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerEvent(String eventName, String eventDescription, String fullDescription, Long hitId, List<EventObjectEntity> objects,
                              EventTrackingLevelType levelType) {
        EventEntity eventEntity = createEvent(eventName, eventDescription, objects, levelType);
        // The hit id is stored only on this path; the other register paths leave it unset.
        eventEntity.setHitId(hitId);
        eventEntity.setEmailEvent(Boolean.FALSE);
        eventEntity.setFullDescription(fullDescription);
        eventTrackingRepository.merge(eventEntity);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerErrorEvent(long hitId, String description, String fullDescription) {
        // Resolves the hit to its run id (left) and campaign id (right); linking the event to both
        // lets findEventIds find it by either object.
        Pair<Long, Long> runIdCampaignIdPair = hitService.getRunIdAndCampaignIdByHitId(hitId);

        EventObjectEntity runEventObject = new EventObjectEntity(runIdCampaignIdPair.getLeft(), Run.class.getSimpleName());
        EventObjectEntity campaignEventObject = new EventObjectEntity(runIdCampaignIdPair.getRight(), Campaign.class.getSimpleName());
        List<EventObjectEntity> objects = Arrays.asList(runEventObject, campaignEventObject);

        // Fixed event name at ERROR level, with the hit id kept on the event itself.
        registerEvent("Hit failed", description, fullDescription, hitId, objects, EventTrackingLevelType.ERROR);

        logger.debug("Registered error event for hit {}", hitId);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerMailEvent(String eventName, String eventDescription, List<EventObjectEntity> objects, EventTrackingLevelType levelType,
                                  String jsonParams) {
        EventEntity eventEntity = createEvent(eventName, eventDescription, objects, levelType);
        eventEntity.setEmailEvent(Boolean.TRUE);
        eventEntity.setJsonDataItemValues(jsonParams);
        eventTrackingRepository.saveOrUpdate(eventEntity);
        // Objects are saved in a second step only when the list is non-empty, since
        // CollectionUtils.isNotEmpty treats null as empty.
        if (CollectionUtils.isNotEmpty(eventEntity.getObjects())) {
            eventObjectRepository.saveOrUpdate(eventEntity.getObjects());
        }
    }

    /**
     * Shared builder for every register path; the objects list is passed to setObjects as given,
     * including null.
     */
    private EventEntity createEvent(String name, String desc, List<EventObjectEntity> objects, EventTrackingLevelType levelType) {
        EventEntity eventEntity = createEntity();
        eventEntity.setDescription(desc);
        eventEntity.setName(name);
        eventEntity.setLevelType(levelType);
        eventEntity.setObjects(objects);
        return eventEntity;
    }

    @Override
    public Set<Long> findEventIds(Long objectId, String objectType) {
        // If either argument is null, a new empty, modifiable set is returned without querying.
        if (objectId != null && objectType != null) {
            Set<Long> eventIds = new HashSet<>();
            // Collects the first column of each row; the set drops repeated ids.
            RowCallbackHandler handler = rs -> eventIds.add(rs.getLong(1));
            jdbcTemplate.query(GET_EVENT_IDS_BY_OBJECT + WHERE_OBJECT_ID_EQUALS, new Object[] { objectId, objectType }, handler);
            return eventIds;
        } else {
            return new HashSet<>();
        }
    }

    @Override
    public Set<Long> findEventsIds(List<Long> objectIds, String objectType) {
        // A null or empty list returns the immutable empty set, unlike findEventIds, so callers
        // must not add to this result.
        if (CollectionUtils.isEmpty(objectIds)) {
            return Collections.emptySet();
        }
        Set<Long> eventIds = new HashSet<>();
        RowCallbackHandler handler = rs -> eventIds.add(rs.getLong(1));
        int objectIdsSize = objectIds.size();
        // one bind placeholder per object id for the IN clause
        String inQueryCompletion = IntStream.range(0, objectIdsSize).mapToObj(operand -> "?")
            .collect(Collectors.joining(","));
        // Parameters follow placeholder order: every object id first, then the type. For ids [5,
        // 7] and type "Run", the SQL ends with "where eo.object_id in (?,?) and eo.object_type=?",
        // bound to 5, 7 and "Run".
        List<Object> params = new ArrayList<>(objectIdsSize + 1);
        params.addAll(objectIds);
        params.add(objectType);
        // A null objectType is bound as null, and under SQL comparison rules eo.object_type=NULL
        // matches no row, so the result is empty.
        jdbcTemplate.query(GET_EVENT_IDS_BY_OBJECT + WHERE_OBJECT_ID_IN + inQueryCompletion + AND_OBJECT_TYPE, params.toArray(), handler);
        return eventIds;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerInfoEvent(String name, String description, List<EventObjectEntity> objects) {
        registerEvent(name, description, objects, EventTrackingLevelType.INFO);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerHitInfoEvent(Long hitId, String eventName, String eventDescription) {
        // Same run and campaign lookup as the hit-based error event, but this event is logged at
        // INFO level and does not store the hit id.
        Pair<Long, Long> runIdCampaignIdPair = hitService.getRunIdAndCampaignIdByHitId(hitId);

        EventObjectEntity runEventObject = new EventObjectEntity(runIdCampaignIdPair.getLeft(), Run.class.getSimpleName());
        EventObjectEntity campaignEventObject = new EventObjectEntity(runIdCampaignIdPair.getRight(), Campaign.class.getSimpleName());
        List<EventObjectEntity> objects = Arrays.asList(runEventObject, campaignEventObject);

        registerInfoEvent(eventName, eventDescription, objects);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerErrorEvent(String eventName, String eventDescription, String fullDescription, List<EventObjectEntity> objects) {
        registerEvent(eventName, eventDescription, fullDescription, objects, EventTrackingLevelType.ERROR);
    }

    /**
     * Only the creation time is set here, taken from the clock when the entity is built.
     */
    private EventEntity createEntity() {
        EventEntity result = new EventEntity();
        result.setCreatedTime(new Date());
        return result;
    }

    @Override
    public IGenericRepository<EventEntity, Long> getRepository() {
        // Gives the inherited BaseService operations the event tracking repository.
        return eventTrackingRepository;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerRunInfoEvent(String eventName, String eventDescription, Long runId) {
        Run run = runRepository.getById(runId);
        registerRunInfoEvent(eventName, eventDescription, run);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerRunInfoEvent(String eventName, String eventDescription, String runUuid) {
        // Looks the run up by its uuid property; the run must exist, because createRunEventObjects
        // reads its id and its campaign.
        Run run = runRepository.getByProperty("uuid", runUuid);
        registerRunInfoEvent(eventName, eventDescription, run);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerRunInfoEvent(String eventName, String eventDescription, Run run) {
        List<EventObjectEntity> eventObjects = createRunEventObjects(run);
        registerInfoEvent(eventName, eventDescription, eventObjects);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerRunErrorEvent(String eventName, String eventDescription, Run run) {
        List<EventObjectEntity> eventObjects = createRunEventObjects(run);
        // This overload records no full description.
        registerErrorEvent(eventName, eventDescription, null, eventObjects);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerRunErrorEvent(String eventName, String eventDescription, Long runId) {
        Run run = runRepository.getById(runId);
        List<EventObjectEntity> eventObjects = createRunEventObjects(run);
        registerErrorEvent(eventName, eventDescription, null, eventObjects);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerRunErrorEvent(String eventName, String eventDescription, String fullDescription, Long runId) {
        Run run = runRepository.getById(runId);
        List<EventObjectEntity> eventObjects = createRunEventObjects(run);
        registerErrorEvent(eventName, eventDescription, fullDescription, eventObjects);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerRunOperationFailEvent(Long runId, String operationName, Exception exception) {
        // The campaign is fetched eagerly with the run so that its title can be read here.
        final Run run = runRepository.fetchEagerlyById(runId, Arrays.asList("campaign"));
        String campaignTitle = run.getCampaign().getTitle();
        String stackTrace = ExceptionUtils.getStackTrace(exception);
        // For operation "archive" on run uuid "r1" in campaign "Spring", this gives "Failed
        // operation archive on run 'r1' for campaign 'Spring'". The operation name becomes the
        // event name and the stack trace becomes the full description.
        final String description = String.format("Failed operation %s on run '%s' for campaign '%s'", operationName, run.getUuid(), campaignTitle);
        // Passes the id rather than the run, so registerRunErrorEvent loads the run again.
        registerRunErrorEvent(operationName, description, stackTrace, runId);
    }


    /**
     * Links an event to a run and to that run's campaign, typed by class simple names that
     * findEventIds can match. Both the run and its campaign must be non-null, and the returned
     * list is fixed-size.
     */
    private List<EventObjectEntity> createRunEventObjects(Run run) {
        EventObjectEntity runEventObject = new EventObjectEntity(run.getId(), Run.class.getSimpleName());
        Campaign campaign = run.getCampaign();
        EventObjectEntity campaignEventObject = new EventObjectEntity(campaign.getId(), Campaign.class.getSimpleName());
        return Arrays.asList(runEventObject, campaignEventObject);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void registerErrorEvent(String hitUuid, String description, String fullDescription) {
        AwsHit hit = hitService.getByUUID(hitUuid);
        // An unknown uuid records nothing and raises no error.
        if (hit != null) {
            registerErrorEvent(hit.getId().longValue(), description, fullDescription);
        }
    }
}
