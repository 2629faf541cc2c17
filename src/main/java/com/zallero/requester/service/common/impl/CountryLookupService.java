/*
 * Resolves an IP address to a country by turning it into a number and asking the GeoIP repository
 * for a range whose start and end enclose that number. Listing countries and fetching one by code
 * go straight to the country repository. Each of the three methods overrides the class-level
 * transaction with a read-only one.
 */
package com.zallero.requester.service.common.impl;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Country;
import com.zallero.requester.model.CountryGeoIp;
import com.zallero.requester.service.common.ICountryLookupService;
import com.zallero.requester.util.IpUtils;
import com.zallero.dorsadex.repository.common.ICountryGeoIpRepository;
import com.zallero.dorsadex.repository.common.ICountryRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CountryLookupService implements ICountryLookupService {

    private static final Logger logger = LoggerFactory.getLogger(CountryLookupService.class);

    @Autowired
    private ICountryGeoIpRepository countryGeoIpRepository;

    @Autowired
    private ICountryRepository countryRepository;

    @Override
    @Transactional(readOnly = true)
    public Country getCountry(String ipAddress) {
        final Long ipNum = IpUtils.getIpNum(ipAddress);
        // Matches rows where startNum <= ipNum <= endNum. With the limit of 1, overlapping ranges
        // yield whichever single row the repository returns first.
        final SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder
                .getInstance()
                .add(SimpleCriteriaBuilder.Expression.forName("startNum").le(ipNum))
                .add(SimpleCriteriaBuilder.Expression.forName("endNum").ge(ipNum))
                .setLimit(1);

        logger.debug("Obtaining GeoIP country: ip={}, ipNum={}", ipAddress, ipNum);

        final List<CountryGeoIp> countryGeoIp = countryGeoIpRepository.findAll(criteria);

        logger.debug("Obtained GeoIP result: {}", countryGeoIp);

        // An empty result returns null rather than throwing, so callers must handle an IP that
        // falls in no known range.
        return countryGeoIp.isEmpty() ? null : countryGeoIp.get(0).getCountry();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Country> findAll() {
        return countryRepository.findAll();
    }

    @Override
    @Transactional(readOnly = true)
    public Country getById(String code) {
        return countryRepository.getById(code);
    }
}
