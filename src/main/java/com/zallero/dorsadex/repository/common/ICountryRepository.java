/*
 * Generic repository contract for Country entities, keyed by String ids.
 */
package com.zallero.dorsadex.repository.common;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Country;

public interface ICountryRepository extends IGenericRepository<Country, String> {
}
