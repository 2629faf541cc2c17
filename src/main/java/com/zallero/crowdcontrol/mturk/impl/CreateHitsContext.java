package com.zallero.crowdcontrol.mturk.impl;

import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Run;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records of one run to put on the marketplace for one crowd, with their data items.
 */
public class CreateHitsContext {

	private Run run;
	private Crowd crowd;
	/**
	 * Both collections start empty, not null, so an unfilled context iterates as having no
	 * records. The setters still accept null.
	 */
	private List<AwsHit> hits = Collections.emptyList();
	private Map<Long, List<HitSubmissionDataItem>> hitIdItemsMap = Collections.emptyMap();
	/**
	 * This map is final and never replaced, so registered suffixes survive later setHits calls.
	 */
	private final Map<Long, String> hitSuffixes = new HashMap<>();

	public Run getRun() {
		return run;
	}

	public void setRun(Run run) {
		this.run = run;
	}

	public Crowd getCrowd() {
		return crowd;
	}

	public void setCrowd(Crowd crowd) {
		this.crowd = crowd;
	}

	public List<AwsHit> getHits() {
		return hits;
	}

	public void setHits(List<AwsHit> hits) {
		this.hits = hits;
	}

	public Map<Long, List<HitSubmissionDataItem>> getHitIdItemsMap() {
		return hitIdItemsMap;
	}

	public void setHitIdItemsMap(Map<Long, List<HitSubmissionDataItem>> hitIdItemsMap) {
		this.hitIdItemsMap = hitIdItemsMap;
	}

	/**
	 * Remembers the native id of the task already linked to a record, so that the new task gets a request token
	 * of its own and is not taken for a repeat of the first creation.
	 */
	public void registerHitSuffix(Long hitId, String suffix) {
		hitSuffixes.put(hitId, suffix);
	}

	public String getHitSuffix(Long hitId) {
		// Returns null when no suffix was registered, so the record gets no suffix.
		return hitSuffixes.get(hitId);
	}
}
