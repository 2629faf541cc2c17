package com.zallero.requester.export.xml.model;

import com.zallero.requester.export.xml.annotation.CheckForEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import org.hibernate.proxy.HibernateProxy;

/**
 * An entity that can be exported to and imported from the project XML.
 */
public interface XmlExportImportObject {

    Long getId();

    void setId(Long id);

    /**
     * Hash of the object's class and of the simple values (text, numbers, booleans, enums, dates) of its fields
     * marked {@link CheckForEquals}, declared on the class and its direct superclass. The same packaged object read
     * twice from the XML gives the same hash, so a duplicate found while checking a package is matched again when
     * the package is imported.
     */
    default int getXmlImportHash() {
        // Unwrap a Hibernate proxy so the class name and field values are those of the real
        // entity, not of the proxy subclass.
        Object target = this instanceof HibernateProxy
                ? ((HibernateProxy) this).getHibernateLazyInitializer().getImplementation() : this;
        Class<?> type = target.getClass();
        // Uses the class name rather than Class.hashCode, which differs between runs.
        int result = type.getName().hashCode();
        // Only the class and its direct superclass count. The null check covers a class without a
        // superclass.
        for (Class<?> declaring : Arrays.asList(type, type.getSuperclass())) {
            if (declaring == null) {
                continue;
            }
            Field[] fields = declaring.getDeclaredFields();
            // getDeclaredFields has no fixed order; sorting by name keeps the hash the same across
            // runs.
            Arrays.sort(fields, (a, b) -> a.getName().compareTo(b.getName()));
            for (Field field : fields) {
                if (!field.isAnnotationPresent(CheckForEquals.class)) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(target);
                } catch (IllegalAccessException | RuntimeException e) {
                    // An unreadable field counts neither its name nor its value.
                    continue;
                }
                // Only values whose hash is stable between runs count: enums by name, dates as
                // milliseconds. Anything else, such as an entity or a collection, counts as null,
                // so only the field name changes the hash.
                if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                        || value instanceof Character) {
                    value = value.toString();
                } else if (value instanceof Enum) {
                    value = ((Enum<?>) value).name();
                } else if (value instanceof Date) {
                    value = ((Date) value).getTime();
                } else {
                    value = null;
                }
                result = 31 * result + field.getName().hashCode();
                result = 31 * result + (value == null ? 0 : value.hashCode());
            }
        }
        return result;
    }
}
