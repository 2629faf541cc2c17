/*
 * Collects the outcomes of an import in four sets: imported, duplicate, restored and failed. Each
 * recording method builds an XmlImportStatus, adds it to the matching set and returns it to the
 * caller. The count methods report set sizes, and XmlImportInfo uses the failed and duplicated
 * counts for validation. Because the sets are HashSets, statuses that are equal by
 * XmlImportStatus's equals and hashCode collapse into one entry, and the iteration order within a
 * set is unspecified.
 */
package com.zallero.requester.export.xml.util;

import static com.zallero.requester.export.xml.util.XmlImportStatus.Status.DUPLICATE;
import static com.zallero.requester.export.xml.util.XmlImportStatus.Status.FAILED;
import static com.zallero.requester.export.xml.util.XmlImportStatus.Status.IMPORTED;
import static com.zallero.requester.export.xml.util.XmlImportStatus.Status.RESTORED;

import com.zallero.requester.export.xml.model.XmlExportImportObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XmlImportStatusWrapper {
	/**
	 * Package-private, so other classes in this package can reach the sets directly.
	 */
	Set<XmlImportStatus> importedSet = new HashSet<XmlImportStatus>();
	Set<XmlImportStatus> duplicatesSet = new HashSet<XmlImportStatus>();
	Set<XmlImportStatus> restoredSet = new HashSet<XmlImportStatus>();
	Set<XmlImportStatus> failedSet = new HashSet<XmlImportStatus>();

	/**
	 * A failed status carries only a message and no object, so the object-returning methods never
	 * see it.
	 */
	public XmlImportStatus failed(final String message) {
		XmlImportStatus status = new XmlImportStatus(FAILED, message);
		failedSet.add(status);
		return status;
	}
	
	public XmlImportStatus duplicated(final XmlExportImportObject object, final String message) {
		XmlImportStatus status = new XmlImportStatus(DUPLICATE, object, message);
		duplicatesSet.add(status);
		return status;
	}

	public XmlImportStatus duplicated(final XmlExportImportObject object) {
		XmlImportStatus status = new XmlImportStatus(DUPLICATE, object);
		duplicatesSet.add(status);
		return status;
	}

	public XmlImportStatus imported(final XmlExportImportObject object, final String message) {
		XmlImportStatus status = new XmlImportStatus(IMPORTED, object, message);
		importedSet.add(status);
		return status;
	}

	public XmlImportStatus imported(final XmlExportImportObject object) {
		XmlImportStatus status = new XmlImportStatus(IMPORTED, object);
		importedSet.add(status);
		return status;
	}

	public XmlImportStatus restored(final XmlExportImportObject object) {
		XmlImportStatus status = new XmlImportStatus(RESTORED, object);
		restoredSet.add(status);
		return status;
	}
	
	public XmlImportStatus restored(final XmlExportImportObject object, final String message) {
		XmlImportStatus status = new XmlImportStatus(RESTORED, object, message);
		restoredSet.add(status);
		return status;
	}

	public Set<XmlImportStatus> getDuplicatesSet() {
		return duplicatesSet;
	}

	public List<String> fetchAllMessages() {
		// The capacity leaves out importedSet, so the list grows when imported statuses carry
		// messages.
		int initialCapacity = failedSet.size()+duplicatesSet.size()+restoredSet.size();
		List<String> resultList = new ArrayList<String>(initialCapacity);
		// Messages come out grouped as failed, duplicate, restored, then imported, and statuses
		// with a null message are skipped.
		for (XmlImportStatus status: failedSet) {
			if (status.getMessage() != null) {
				resultList.add(status.getMessage());
			}
		}
		for (XmlImportStatus status: duplicatesSet) {
			if (status.getMessage() != null) {
				resultList.add(status.getMessage());
			}
		}
		for (XmlImportStatus status: restoredSet) {
			if (status.getMessage() != null) {
				resultList.add(status.getMessage());
			}
		}
		for (XmlImportStatus status: importedSet) {
			if (status.getMessage() != null) {
				resultList.add(status.getMessage());
			}
		}
		return resultList;
	}

	public int getImportedObjectsCount() {
		return importedSet.size();
	}

	public int getDuplicatedObjectsCount() {
		return duplicatesSet.size();
	}

	public int getRestoredObjectsCount() {
		return restoredSet.size();
	}

	public int getFailedObjectsCount() {
		return failedSet.size();
	}

	public int getTotalObjectsCount() {
		// Sums all four sets; for example, 2 imported, 1 duplicate, 0 failed and 1 restored give
		// 4.
		return importedSet.size() + duplicatesSet.size() + failedSet.size() + restoredSet.size() ;
	}

	/**
	 * this method returns only actually imported objects, excluding duplicates.
	 * 
	 * @return the actually imported objects not including duplicates
	 */
	public List<XmlExportImportObject> getImportedObjects() {
		List<XmlExportImportObject> objects = new ArrayList<XmlExportImportObject>();
		for (XmlImportStatus status : importedSet) {
			objects.add(status.getObject());
		}
		return objects;
	}

	public List<XmlExportImportObject> getImportedObjects(Class<? extends XmlExportImportObject> cl) {
		List<XmlExportImportObject> objects = new ArrayList<XmlExportImportObject>();
		for (XmlImportStatus status : importedSet) {
			XmlExportImportObject importedObject = status.getObject();
			// isAssignableFrom also accepts subclasses of cl; each imported status must hold a
			// non-null object, or getClass throws NullPointerException.
			if (cl.isAssignableFrom(importedObject.getClass())) {
				objects.add(importedObject);
			}
		}
		return objects;
	}

	/*
	 * true when there are no imported, duplicated, restored or failed statuses
	 */
	public boolean isAllCollectionsEmpty() {
		// The sum equals getTotalObjectsCount, so this is true exactly when the total is 0.
		return (getImportedObjectsCount() + getDuplicatedObjectsCount() + getRestoredObjectsCount() +
				getFailedObjectsCount()) == 0;
	}

}
