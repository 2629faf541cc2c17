/*
 * Spring component that keeps a registry of marketplace drivers by id and hands out clients by
 * resolving a driver from the license's endpoint settings and asking it for a client in the wanted
 * environment. The crowd and task overloads reduce to the license overload, so every client
 * request goes through the same null check and driver lookup.
 */
package com.zallero.crowdcontrol.mturk.endpoint.impl;

import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IDriver;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.requester.model.EndpointTask;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Knows the marketplace drivers and makes the client of a license for an environment.
 */
@Component
public class ClientFactory implements IClientFactory {

	public static final String MTURK_DRIVER_ID = "mturk";
	public static final String VIRTUALIZER_DRIVER_ID = "virtualizer";

	@Value("${mturk.endpoint.production.url:http://localhost:8080/marketplace/mturk/production}")
	private String mturkProductionUrl;

	@Value("${mturk.endpoint.sandbox.url:http://localhost:8080/marketplace/mturk/sandbox}")
	private String mturkSandboxUrl;

	@Value("${virtualizer.endpoint.url:http://localhost:8080/marketplace/virtualizer}")
	private String virtualizerUrl;

	/**
	 * Filled once in init and only read afterwards; insertion order is kept.
	 */
	private final Map<String, IDriver<? extends IClient>> drivers = new LinkedHashMap<>();

	@PostConstruct
	public void init() {
		drivers.put(MTURK_DRIVER_ID, new MarketplaceDriver(MTURK_DRIVER_ID, "Amazon Mechanical Turk",
				mturkProductionUrl, mturkSandboxUrl, 20d, 40d, 0.01d, 5d, false));
		// The virtualizer driver gets the same URL for sandbox and production.
		drivers.put(VIRTUALIZER_DRIVER_ID, new MarketplaceDriver(VIRTUALIZER_DRIVER_ID, "Virtualizer",
				virtualizerUrl, virtualizerUrl, 0d, 0d, 0d, 0d, true));
	}

	@Override
	public IClient getClient(License license, boolean sandbox) {
		if (license == null) {
			throw new IllegalArgumentException("A license is required to reach the marketplace");
		}
		return getDriver(license).createClient(license, sandbox);
	}

	@Override
	public IClient getClient(Crowd crowd, boolean sandbox) {
		if (crowd == null) {
			throw new IllegalArgumentException("A crowd is required to reach the marketplace");
		}
		// A crowd with no license ends in the license overload's IllegalArgumentException.
		return getClient(crowd.getLicense(), sandbox);
	}

	@Override
	public IClient getClient(EndpointTask endpointTask) {
		return getClient(endpointTask.getCrowd(), endpointTask.isSandboxInd());
	}

	@Override
	@SuppressWarnings("unchecked")
	public <C extends IClient> IDriver<C> getDriver(String driverId) {
		// A null or blank id falls back to the mturk driver, and the id is trimmed, so "
		// virtualizer " finds the virtualizer driver.
		String id = StringUtils.isBlank(driverId) ? MTURK_DRIVER_ID : driverId.trim();
		IDriver<? extends IClient> driver = drivers.get(id);
		if (driver == null) {
			throw new IllegalArgumentException("Unknown marketplace driver '" + driverId + "'");
		}
		// Unchecked: the caller's client type C is not verified against the driver actually
		// stored.
		return (IDriver<C>) driver;
	}

	@Override
	public <C extends IClient> IDriver<C> getDriver(License license) {
		// A license without endpoint settings, or with a blank driver id in them, gets the default
		// driver.
		String driverId = license.getEndpointConfig() == null ? null : license.getEndpointConfig().getDriverId();
		return getDriver(driverId);
	}
}
