package com.zallero.requester.service.event;

import com.zallero.requester.model.EventEntity;
import com.zallero.requester.model.EventObjectEntity;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.EventTrackingLevelType;
import com.zallero.requester.service.IBaseService;

import java.util.List;
import java.util.Set;

/**
 * Declares how EventEntity records are registered and looked up, on top of IBaseService keyed by
 * Long. The overloads add a tracking level, detail text, a common event id, linked
 * EventObjectEntity lists or a mail target. Shortcuts are tied to a hit or a run, and the lookups
 * return sets of event ids.
 */
public interface IEventTrackingService extends IBaseService<EventEntity, Long> {

  void registerEvent(String eventType, String message, List<EventObjectEntity> list, EventTrackingLevelType levelType);

  void registerEvent(String eventType, String message, String detailed, List<EventObjectEntity> list,
      EventTrackingLevelType levelType);

  void registerEvent(String eventType, String message, String detailed, Long commonEventId, List<EventObjectEntity> list,
      EventTrackingLevelType levelType);

  /**
   * This takes a primitive long run id first. registerRunErrorEvent further down takes a Long run
   * id last, after three strings.
   */
  void registerErrorEvent(long runId, String errorType, String detailedMessage);

  void registerMailEvent(String eventType, String message, List<EventObjectEntity> list, EventTrackingLevelType levelType, String target);

  Set<Long> findEventsIds(List<Long> hitsIds, String eventType);

  void registerInfoEvent(String eventType, String message, List<EventObjectEntity> list);

  void registerHitInfoEvent(Long hitId, String eventType, String message);

  void registerRunInfoEvent(String eventType, String message, Long runId);

  /**
   * Despite the name, this overload takes no run: its third parameter is a String named detailed.
   */
  void registerRunInfoEvent(String eventType, String message, String detailed);

  void registerRunInfoEvent(String eventType, String message, Run run);

  void registerErrorEvent(String eventType, String message, String detailed, List<EventObjectEntity> list);

  /**
   * Two overloads take the run either as a Run or as a Long id. The Long parameter is named run.
   */
  void registerRunErrorEvent(String eventType, String message, Run run);

  void registerRunErrorEvent(String eventType, String message, Long run);

  Set<Long> findEventIds(Long id, String eventType);

  void registerRunOperationFailEvent(Long runId, String operation, Exception e);

  /**
   * The first parameter here is named cause, not eventType, and it holds the same leading position
   * as eventType in the other overloads.
   */
  void registerRunErrorEvent(String cause, String message, String detailed, Long runId);

  void registerErrorEvent(String cause, String message, String detailed);
}
