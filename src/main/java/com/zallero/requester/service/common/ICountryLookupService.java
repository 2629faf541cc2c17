package com.zallero.requester.service.common;

import com.zallero.requester.model.Country;

import java.util.List;

/**
 * Looks up countries, either by primary key or by the GeoIP range that contains an IP address.
 */
public interface ICountryLookupService {
    /**
     * Determine country for given IP address
     */
    Country getCountry(final String ip);

    List<Country> findAll();

    /**
     * Looks up a country by its code, which serves as the key.
     */
    Country getById(String code);
}
