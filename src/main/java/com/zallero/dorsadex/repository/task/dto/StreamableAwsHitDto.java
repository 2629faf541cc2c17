package com.zallero.dorsadex.repository.task.dto;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.BeanUtils;

/**
 * A hit of a run that may stream its results to the next workflow step, with the ids of the data
 * items it carries. It is a detached copy of the loaded hit: changes are written through the
 * repository's update calls, not by saving this object.
 */
public class StreamableAwsHitDto extends AwsHit {

    private static final long serialVersionUID = 1L;

    /**
     * The hit's own set is kept apart from the caller's, so later changes to the set passed in do
     * not show here. Insertion order is kept.
     */
    private final Set<Long> dataItemIds = new LinkedHashSet<>();

    public StreamableAwsHitDto(AwsHit hit, Set<Long> dataItemIds) {
        // Bean properties are copied as they stand, so objects the hit refers to are shared, not
        // duplicated.
        BeanUtils.copyProperties(hit, this);
        // A null set gives a hit with no data items.
        if (dataItemIds != null) {
            this.dataItemIds.addAll(dataItemIds);
        }
    }

    public Set<Long> getDataItemIds() {
        return dataItemIds;
    }

    /**
     * A hit is ready to advance when it has an assignment whose answers wait to be streamed, when it
     * is done and still owes passes to the next step, or when it is done (or, under moderation, in
     * review) and its results have not been advanced yet. A reviewed hit whose endpoint task is
     * disposed advances like any other; a hit not answered yet owes its passes but has nothing to pass.
     */
    public boolean isReadyToAdvance(boolean moderation, boolean hasReadyToStreamAssignment) {
        AwsHitProcessingStatusEnum status = getProcessingStatus();
        // A waiting assignment or owed passes on a done hit win even when the hit is finished. For
        // example, a finished done hit with an advanced next step count of 2 is still ready.
        if (hasReadyToStreamAssignment || (getAdvancedNextStepCount() > 0 && status == AwsHitProcessingStatusEnum.DONE)) {
            return true;
        }
        // Past this point a finished hit is never ready.
        if (isFinished()) {
            return false;
        }
        return status == AwsHitProcessingStatusEnum.DONE
                || (moderation && status == AwsHitProcessingStatusEnum.REVIEWING);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StreamableAwsHitDto)) {
            return false;
        }
        // Two copies with the same id are equal. A copy without an id equals only itself.
        Long id = getId();
        return id != null && id.equals(((StreamableAwsHitDto) o).getId());
    }

    @Override
    public int hashCode() {
        Long id = getId();
        // Without an id the hash is per instance. If the id is set later, the hash changes, so
        // such a copy must not sit in a hash set or map meanwhile.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
