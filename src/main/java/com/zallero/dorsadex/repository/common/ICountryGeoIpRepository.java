/*
 * Repository contract for CountryGeoIp entities keyed by Long, with only the generic operations.
 */
package com.zallero.dorsadex.repository.common;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.CountryGeoIp;

public interface ICountryGeoIpRepository extends IGenericRepository<CountryGeoIp, Long> {
}
