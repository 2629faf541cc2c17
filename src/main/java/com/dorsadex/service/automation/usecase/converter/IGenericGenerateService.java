/*
 * Contract for loading a source type from JSON files and converting it to a target type.
 */
package com.dorsadex.service.automation.usecase.converter;

import java.nio.file.Path;
import java.util.List;

public interface IGenericGenerateService<S, T> {
    S processDTOObject(Path path);
    T processObject(S object);
    List<T> processList(Path path);
}
