/*
 * Keeps blank work settings from being persisted. Saving a setting that reports itself blank
 * returns the stored blank record found by getBlank. Any other setting goes through the base
 * service's save, and subclasses supply the repository that getBlank queries.
 */
package com.zallero.requester.service.usecase.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.repository.SimpleCriteriaBuilder.Order;
import com.zallero.requester.model.usecase.AbstractWorkSetting;
import com.zallero.requester.model.usecase.WorkSettingContentType;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.usecase.IAbstractWorkSettingService;

import java.util.List;

@SuppressWarnings("unchecked")
public abstract class AbstractWorkSettingService<T extends AbstractWorkSetting> extends BaseService<T, Long> implements IAbstractWorkSettingService<T> {
    @Override
    public T save(final T ws) {
        // A blank input is never stored. The caller gets the existing blank record instead, which
        // is a different object than the argument, or null if no blank record exists.
        if (ws.isBlank()) {
            return getBlank();
        }
        return super.save(ws);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getBlank() {
        SimpleCriteriaBuilder criteria = new SimpleCriteriaBuilder();
        criteria.add(Expression.forName("contentType").eq(WorkSettingContentType.BLANK));
        // Ordering by ascending id with a limit of 1 picks the oldest blank record. For example,
        // if ids 7 and 3 are both BLANK, 3 is returned.
        criteria.add(Expression.forName("id").order(Order.ASCENDING));
        criteria.setLimit(1);
        List<T> blankUseCases = getRepository().getByCriteria(criteria);
        if (!blankUseCases.isEmpty()) {
            return blankUseCases.get(0);
        }
        return null;
    }
}
