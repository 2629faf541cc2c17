package com.zallero.model.enums;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.IndexedEntity;
import com.zallero.requester.model.Run;

import org.hibernate.Hibernate;

/**
 * Kinds of entities found by the quick search.
 */
public enum IndexedEntityEnum {
    CAMPAIGN(Campaign.class),
    TASK(Run.class),
    AWS_HIT(AwsHit.class);

    private final Class<?> entityClass;

    IndexedEntityEnum(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * @return the kind of the given entity, or null for an entity of another kind
     */
    public static IndexedEntityEnum getByIndexedEntity(IndexedEntity entity) {
        if (entity == null) {
            return null;
        }
        // Resolves a lazy proxy to the entity class it stands for.
        Class<?> clazz = Hibernate.getClass(entity);
        // Declaration order decides: the first kind whose class is the entity's class or a
        // superclass of it wins.
        for (IndexedEntityEnum value : values()) {
            if (value.entityClass.isAssignableFrom(clazz)) {
                return value;
            }
        }
        return null;
    }
}
