/*
 * Contract for computing a strategy's HIT count and the main and gold item ranges for a run of
 * HITs.
 */
package com.zallero.requester.service.question;

import com.zallero.requester.model.QuestionMixStrategy;

public interface IHitItemMixer {

    HitItemsChunk getItemChunk(int hitIndex, int hitCount, QuestionMixStrategy qms);

    int calculateHitCount(QuestionMixStrategy qms);
}
