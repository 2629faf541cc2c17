/*
 * Imports a TaskDisplayPriority by saving it as-is through the task display priority service when
 * the import allows persisting, and otherwise returns a FAILED status holding the unsaved object.
 * Nothing nested is imported, and cloning needs no fix-up.
 */
package com.zallero.requester.service.xml.element;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import com.zallero.requester.export.xml.util.XmlImportInfo;
import com.zallero.requester.export.xml.util.XmlImportStatus;
import com.zallero.requester.model.TaskDisplayPriority;
import com.zallero.requester.service.run.ITaskDisplayPriorityService;
import com.zallero.requester.service.xml.IElementImportService;
import com.zallero.requester.service.xml.impl.BaseImportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportTaskDisplayPriorityService extends BaseImportService implements
        IElementImportService<TaskDisplayPriority> {

    private static final Logger logger = LoggerFactory.getLogger(ImportTaskDisplayPriorityService.class);

    @Autowired
    private ITaskDisplayPriorityService taskDisplayPriorityService;

    @Override
    public XmlImportStatus importObject(TaskDisplayPriority priority, XmlImportInfo importInfo,
            boolean parentForceImported) {
        if (importInfo.isPersistObjects()) {
            // A non-null id means an existing priority is being overwritten; this only changes the
            // log wording to mark a force import.
            boolean forceImport = priority.getId() != null;

            TaskDisplayPriority savedPriority = taskDisplayPriorityService.save(priority);
            logger.info((forceImport ? "Force " : "") + "Imported TaskDisplayPriority {}", savedPriority);

            // The returned status carries the saved instance, which the run import reads back and
            // sets on the run.
            return importInfo.getStatus().imported(savedPriority);
        } else {
            return new XmlImportStatus(XmlImportStatus.Status.FAILED, priority, "persistObjects=false");
        }
    }

    @Override
    public void processClonedObject(XmlExportImportObject sourceObject, XmlExportImportObject clonedObject) {
        //nop
    }

    @Override
    public Class<TaskDisplayPriority> getImportClass() {
        return TaskDisplayPriority.class;
    }
}
