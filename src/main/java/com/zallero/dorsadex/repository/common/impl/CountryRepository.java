/*
 * Spring repository bean for Country keyed by String; every operation is inherited from
 * GenericRepository unchanged.
 */
package com.zallero.dorsadex.repository.common.impl;

import com.zallero.dorsadex.repository.common.ICountryRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Country;

import org.springframework.stereotype.Repository;

@Repository
public class CountryRepository extends GenericRepository<Country, String> implements ICountryRepository {
}
