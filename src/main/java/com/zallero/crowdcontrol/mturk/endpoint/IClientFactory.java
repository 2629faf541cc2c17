package com.zallero.crowdcontrol.mturk.endpoint;

import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IDriver;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.requester.model.EndpointTask;

/**
 * Gives the marketplace client of a license (or crowd, or task) and environment, and the marketplace drivers.
 */
public interface IClientFactory {

	/**
	 * The sandbox flag picks which environment of the license's account the client talks to.
	 */
	IClient getClient(License license, boolean sandbox);

	/**
	 * Same as the license form, for the license the crowd belongs to.
	 */
	IClient getClient(Crowd crowd, boolean sandbox);

	/**
	 * The client of the task's crowd in the task's environment.
	 */
	IClient getClient(EndpointTask endpointTask);

	<C extends IClient> IDriver<C> getDriver(String driverId);

	/**
	 * The driver the license's endpoint settings name.
	 */
	<C extends IClient> IDriver<C> getDriver(License license);
}
