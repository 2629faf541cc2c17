package com.zallero.requester.model.event;

import com.zallero.requester.model.EventEntity;
import com.zallero.requester.model.Run;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * Read-only view of the tracked events registered for runs: one row per event and run, with the run as {@code r}
 * and the event as {@code et}.
 */
@Entity
@Immutable
@Subselect("SELECT eo.id AS id, eo.object_id AS r_id, et.id AS et_id, et.description AS description,"
		+ " et.fullDescription AS fullDescription"
		+ " FROM EVENT_TRACKING et JOIN EVENT_OBJECT eo ON (et.id = eo.event_tracking_id)"
		+ " WHERE eo.object_type = 'Run'")
@Synchronize({ "EVENT_TRACKING", "EVENT_OBJECT" })
public class EventEntityDto {

	// The id is the EVENT_OBJECT row id, so an event linked to several runs gives one row per run.
	// @Synchronize makes Hibernate flush pending changes to both tables before querying this view.
	@Id
	private Long id;

	// r_id is the object_id of links whose object_type is 'Run'. The run is loaded only when
	// accessed.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "r_id")
	private Run r;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "et_id")
	private EventEntity et;

	// Copied from EVENT_TRACKING so reading them needs no join. @Immutable means changes here are
	// never written back.
	private String description;

	private String fullDescription;

	public Long getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getFullDescription() {
		return fullDescription;
	}
}
