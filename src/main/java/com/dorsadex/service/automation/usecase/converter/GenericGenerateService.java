/*
 * Loads JSON files with Gson into objects of the class fixed at construction, then turns them into
 * target objects through the converter that TypeUtil.getConverter returns for a class.
 * processDTOObject parses one object from a file, processObject converts an object that is already
 * parsed, and processList parses a JSON array and converts the whole list in one pass. That class
 * is the only state: it is the Gson target and also the converter lookup key for lists.
 */
package com.dorsadex.service.automation.usecase.converter;

import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.gson.stream.JsonReader;
import com.dorsadex.service.automation.usecase.converter.util.TypeUtil;
import com.dorsadex.service.automation.usecase.exception.AutomateMigrationException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericGenerateService<S, T> implements IGenericGenerateService<S, T> {

    private static final Logger logger = LoggerFactory.getLogger(GenericGenerateService.class);

    /**
     * Gson target for a single object and for list elements, and the key used to find the list
     * converter.
     */
    private final Class<S> genericType;

    public GenericGenerateService(Class<S> genericType) {
        this.genericType = genericType;
    }

    @Override
    public S processDTOObject(Path path) {
        // A null path is logged and yields null rather than an exception, while a read failure is
        // rethrown as AutomateMigrationException.
        if (path != null) {
            try (FileReader fileReader = new FileReader(path.toFile())) {
                JsonReader reader = new JsonReader(fileReader);
                return (S) GsonUtils.GSON.fromJson(reader, genericType);
            } catch (IOException e) {
                throw new AutomateMigrationException(e.getMessage(), e);
            }
        }
        logger.error("File for " + genericType + " is not found");
        return null;
    }

    @Override
    public T processObject(S object) {
        // The converter is chosen from the object's runtime class, not from genericType, so a null
        // object fails with NullPointerException.
        return (T) TypeUtil.getConverter(object.getClass()).convert(object);
    }

    @Override
    public List<T> processList(Path path) {
        try (FileReader fileReader = new FileReader(path.toFile())) {
            JsonReader reader = new JsonReader(fileReader);
            // The custom ParameterizedType carries the element class, which List<S> alone loses to
            // erasure.
            List<S> object = GsonUtils.GSON.fromJson(reader, new ListParameterizeType(genericType));
            return TypeUtil.getConverter(genericType).convert(object);
        } catch (FileNotFoundException e) {
            logger.error("File is not found.", e);
            return Collections.emptyList();
        } catch (IOException e) {
            logger.error("Gson deserialization is fault", e);
            return Collections.emptyList();
        }
    }

    // Describes ArrayList<type> so Gson can deserialize a JSON array into a typed list.
    private static class ListParameterizeType implements ParameterizedType {

        private Type type;

        private ListParameterizeType(Type type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[] { type };
        }

        @Override
        public Type getRawType() {
            return ArrayList.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }

}
