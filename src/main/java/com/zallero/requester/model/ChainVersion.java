package com.zallero.requester.model;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Version of a chain element: the chain it belongs to, the version itself and the component it
 * stands for, with the time of its last change.
 */
@Embeddable
public class ChainVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	private String chainUuid;

	private String versionUuid;

	private String componentUuid;

	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModified;

	private boolean lastInChain;

	/**
	 * A fresh version that starts a new chain.
	 */
	public ChainVersion() {
		// Every instance gets three fresh random UUIDs and the current time. Loading from the
		// database also runs this constructor, and the stored values then replace the generated
		// ones.
		this.chainUuid = UUID.randomUUID().toString();
		this.versionUuid = UUID.randomUUID().toString();
		this.componentUuid = UUID.randomUUID().toString();
		this.lastModified = new Date();
		this.lastInChain = true;
	}

	/**
	 * The next version of the same chain and component; it becomes the last one in the chain.
	 */
	public ChainVersion changeVersion() {
		// The next version keeps chain and component, but gets its own versionUuid and the current
		// time. This instance is changed too, so both must be saved.
		ChainVersion next = new ChainVersion();
		next.setChainUuid(chainUuid);
		next.setComponentUuid(componentUuid);
		this.lastInChain = false;
		return next;
	}

	/**
	 * A copy with the same values, for a copied chain element.
	 */
	public ChainVersion copy() {
		// Every field overwrites the generated one, so the copy keeps the versionUuid. The Date
		// instance is shared, so changing it in place affects both.
		ChainVersion copy = new ChainVersion();
		copy.setChainUuid(chainUuid);
		copy.setVersionUuid(versionUuid);
		copy.setComponentUuid(componentUuid);
		copy.setLastModified(lastModified);
		copy.setLastInChain(lastInChain);
		return copy;
	}

	public String getChainUuid() {
		return chainUuid;
	}

	public void setChainUuid(String chainUuid) {
		this.chainUuid = chainUuid;
	}

	public String getVersionUuid() {
		return versionUuid;
	}

	public void setVersionUuid(String versionUuid) {
		this.versionUuid = versionUuid;
	}

	public String getComponentUuid() {
		return componentUuid;
	}

	public void setComponentUuid(String componentUuid) {
		this.componentUuid = componentUuid;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isLastInChain() {
		return lastInChain;
	}

	public void setLastInChain(boolean lastInChain) {
		this.lastInChain = lastInChain;
	}
}
