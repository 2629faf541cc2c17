package com.zallero.requester.service.run;

import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.service.IBaseService;

import java.util.List;

/**
 * Service for run streams, which limit how many records a run sends out and when.
 */
public interface IStreamService extends IBaseService<StreamDescription, Long> {

  /**
   * Creating of stream that is used for immediately stream sending.
   * Stream is created in active state
   * @param runUuid stream related run
   * @param streamingRecordsLimit limit of streaming records
   * @return created entity
   */
  StreamDescription createImmediatelyStream(String runUuid, long streamingRecordsLimit);

  /**
   * Creating of stream that is closed and exists only to not create immediately
   * stream when task is not machine.
   * @param runUuid stream related run
   * @return created entity
   */
  StreamDescription createImmediatelyClosedStream(String runUuid);

  /**
   * Creates stream that permanently stream tasks without any limits
   * @param runUuid stream related run
   * @param streamingRecordsLimit limit of streaming records
   * @param interval min time between stream
   */
  StreamDescription createPermanentOpenTaskStream(String runUuid, long streamingRecordsLimit, long interval);

  /**
   * Create stream in pause mode. each 'interval' should be set number of 'streamingRecordsLimit' and
   * stream should be open to fulfill it. Each time one of stream is finished, or limit is updated, algorithm
   * should recalculate when stream should become active or set stile as a {@link StreamDescription.StreamStatus#CLOSED}
   *
   * @param runUuid stream related run
   * @param stramingRecordsLimit limit of streaming records for that period
   * @param interval MIN/HOUR/DAY/WEEK/MONTH
   */
  StreamDescription createStream(String runUuid, long stramingRecordsLimit, StreamDescription.TimeInterval interval, long limit);

  /**
   * method that check if stream already exist <br/>
   * if not than {@link IStreamService#createPermanentOpenTaskStream} <br/>
   * else update streamingRecordCount and limit param for stream
   * @param runUUID
   * @param newSteamingRecordCount
   * @param limit
   */
  StreamDescription createOrUpdateStream(String runUUID, long newSteamingRecordCount, long limit);

  /**
   * use when present stream is closed but you need to start stream procedure again
   * create stream via copy of base one but with defined status
   * @param targetRunUuid
   * @param sourceRunUuid
   * @param status
   */
  StreamDescription copyStream(String targetRunUuid, String sourceRunUuid, StreamDescription.StreamStatus status);

  /**
   * Looks up the stream of the run by run UUID.
   */
  StreamDescription getByRunUuid(String runUuid);

  /**
   * Records the number of processed tasks and moves the stream to the given status.
   */
  void taskProcessed(String runUuid, long tasksProcessed, StreamDescription.StreamStatus status);

  /**
   * Opens a stream of the run again.
   */
  void reOpenStream(String runUuid);

  /**
   * Sets the stream to closed.
   */
  void closeStream(StreamDescription stream);

  /**
   * reopen streams for all steps with whom is suitable for{@link StreamDescription.StreamStatus#PERMANENT_OPEN} status
   */
  void reopenStreamsWithPermanentStreaming();

  /**
   * @return all run streams for who now need to stream tasks
   */
  List<StreamDescription> getActiveRunStreams();



}
