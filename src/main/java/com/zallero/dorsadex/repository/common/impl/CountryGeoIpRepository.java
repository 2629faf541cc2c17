/*
 * Spring repository bean implementing ICountryGeoIpRepository entirely through GenericRepository,
 * with Long keys and no queries of its own.
 */
package com.zallero.dorsadex.repository.common.impl;

import com.zallero.dorsadex.repository.common.ICountryGeoIpRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.CountryGeoIp;

import org.springframework.stereotype.Repository;

@Repository
public class CountryGeoIpRepository extends GenericRepository<CountryGeoIp, Long> implements ICountryGeoIpRepository {
}
