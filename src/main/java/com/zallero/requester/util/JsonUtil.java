package com.zallero.requester.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Question;

/**
 * JSON helpers for campaign mappings and task parameters.
 */
public final class JsonUtil {

    private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

    private JsonUtil() {
    }

    /**
     * Reads the column mapping of a campaign from a mapping JSON. The JSON is either one mapping
     * ({@code {"column": "field"}}) or mappings keyed by campaign uuid ({@code {"uuid": {"column": "field"}}}).
     *
     * @return the mapping of the campaign; empty when there is none
     */
    public static Map<String, String> makeCampaignMappingFromJson(String campaignUUID, String json) {
        Map<String, String> result = new LinkedHashMap<>();
        if (StringUtils.isBlank(json)) {
            return result;
        }
        // Malformed JSON throws from Gson here instead of giving an empty map.
        JsonElement parsed = new JsonParser().parse(json);
        if (!parsed.isJsonObject()) {
            return result;
        }
        JsonObject object = parsed.getAsJsonObject();
        // The keyed form is used only when the campaign's entry is itself an object.
        if (campaignUUID != null && object.has(campaignUUID) && object.get(campaignUUID).isJsonObject()) {
            object = object.getAsJsonObject(campaignUUID);
        } else {
            // Without the campaign's entry, the top level counts as one mapping only if none of
            // its values is an object. A single nested object means the JSON holds mappings of
            // other campaigns.
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    // mappings of other campaigns only
                    return result;
                }
            }
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            // A JSON null keeps its key with a null value. Numbers and flags become their text. A
            // nested array or object makes getAsString throw.
            result.put(entry.getKey(), value == null || value.isJsonNull() ? null : value.getAsString());
        }
        return result;
    }

    /**
     * @return the simple parameters (texts, numbers, flags, enums and dates) of the question as JSON
     */
    public static String questionAsJson(Question question) {
        return simplePropertiesAsJson(question);
    }

    /**
     * @return the simple parameters (texts, numbers, flags, enums and dates) of the machine config as JSON
     */
    public static String machineConfigAsJson(MachineConfig machineConfig) {
        return simplePropertiesAsJson(machineConfig);
    }

    /**
     * A null bean gives null, not "{}".
     */
    private static String simplePropertiesAsJson(Object bean) {
        if (bean == null) {
            return null;
        }
        JsonObject result = new JsonObject();
        for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(bean.getClass())) {
            Method reader = descriptor.getReadMethod();
            Class<?> type = descriptor.getPropertyType();
            // "class" comes from getClass() and is left out. Collections and nested beans fail
            // isSimple and are not written.
            if (reader == null || type == null || "class".equals(descriptor.getName()) || !isSimple(type)) {
                continue;
            }
            try {
                Object value = reader.invoke(bean);
                // Null properties are omitted instead of being written as JSON null.
                if (value == null) {
                    continue;
                }
                if (value instanceof Number) {
                    result.add(descriptor.getName(), new JsonPrimitive((Number) value));
                } else if (value instanceof Boolean) {
                    result.add(descriptor.getName(), new JsonPrimitive((Boolean) value));
                } else if (value instanceof Date) {
                    // Dates are written as epoch milliseconds.
                    result.add(descriptor.getName(), new JsonPrimitive(((Date) value).getTime()));
                } else if (value instanceof Enum) {
                    // Enums are written by name(), so an overridden toString does not change the
                    // JSON.
                    result.add(descriptor.getName(), new JsonPrimitive(((Enum<?>) value).name()));
                } else {
                    result.add(descriptor.getName(), new JsonPrimitive(value.toString()));
                }
            } catch (Exception e) {
                // A getter that throws only drops its own property; the rest is still written.
                logger.debug("Property '{}' of {} is not serialized", descriptor.getName(), bean.getClass().getName(), e);
            }
        }
        return GsonUtils.GSON.toJson(result);
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class || type == Character.class || type.isEnum() || Date.class.isAssignableFrom(type);
    }
}
