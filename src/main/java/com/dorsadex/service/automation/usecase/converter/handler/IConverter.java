/*
 * Maps one source object, or a list of them, to the target type.
 */
package com.dorsadex.service.automation.usecase.converter.handler;

import java.util.List;

public interface IConverter<S, T> {
    T convert(S s);
    List<T> convert(List<S> t);
}
