package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * A versioned element of a chain of components (campaigns, questions, templates, machine configs,
 * work settings). Versions of one chain share the chain uuid of their {@link ChainVersion}.
 */
public abstract class Chain implements XmlExportImportObject {

	public abstract ChainVersion getVersion();

	public abstract void setVersion(ChainVersion version);

	/**
	 * The chain elements this element is built from; their changes make this version stale.
	 */
	public Set<Chain> getNestedChains() {
		// With no components, updateTimestamps only compares the version with itself and returns
		// false.
		return Collections.emptySet();
	}

	/**
	 * Brings the last modification time of this version up to the latest one of its components.
	 *
	 * @return true when the stored version was stale and its timestamp was moved forward
	 */
	public boolean updateTimestamps() {
		ChainVersion version = getVersion();
		if (version == null) {
			return false;
		}
		Date latest = version.getLastModified();
		for (Chain component : getNestedChains()) {
			// Components without a version are skipped. Each component recurses into its own
			// components, so the nesting must not form a cycle.
			if (component == null || component.getVersion() == null) {
				continue;
			}
			// Components are updated first, so a change at any depth reaches this version through
			// every level between.
			component.updateTimestamps();
			Date modified = component.getVersion().getLastModified();
			if (modified != null && (latest == null || modified.after(latest))) {
				latest = modified;
			}
		}
		// The stamp only ever moves forward: latest starts at the own time and only later times
		// replace it.
		if (latest != null && !latest.equals(version.getLastModified())) {
			version.setLastModified(latest);
			return true;
		}
		return false;
	}
}
