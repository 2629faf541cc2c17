/*
 * Stores an option that belongs to a machine config. Its lazily loaded machineConfig field is the
 * owning side of the link that MachineConfig.options maps back to.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * An option of a machine config.
 */
@Entity
public class MachineConfigOption implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side: this foreign key decides which config the option belongs to. It must be set for
	 * the option to appear in that config's options after loading.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private MachineConfig machineConfig;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public MachineConfig getMachineConfig() {
		return machineConfig;
	}

	public void setMachineConfig(MachineConfig machineConfig) {
		this.machineConfig = machineConfig;
	}
}
