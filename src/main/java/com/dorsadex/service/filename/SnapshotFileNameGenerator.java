package com.dorsadex.service.filename;

import com.zallero.mturk.string.utils.StringPredicates;
import com.zallero.requester.model.FileBase;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.Snapshot;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.service.file.ISnapshotService;
import com.zallero.requester.service.run.IRunService;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of the {@link FileNameGenerator} interface specifically for
 * generating user friendly filenames for snapshot files
 */
@Service
public class SnapshotFileNameGenerator implements FileNameGenerator {

    @Autowired
    private IRunService runService;

    @Autowired
    private ISnapshotService snapshotService;

    /**
     * Extract a More userfriendly filename for a FileBase
     * @param file the file to generate a user friendly filename for
     * @return the user friendly filename for the file
     */
    @Override
    public String generateFileName(FileBase file) {
        String fileName;

        if(file instanceof Snapshot) {
            // Run, campaign and run tags are loaded eagerly because the name is built from all
            // three.
            Snapshot snapshot = snapshotService.getByIdEager(
                file.getId(),
                "run",
                "run.campaign",
                "run.runTags"
            );
            fileName = generateSnapshotFileName(snapshot);
            // Every run of whitespace, including in tags and the date, becomes a single
            // underscore, e.g. "Sep 5, 2015" becomes "Sep_5,_2015".
            fileName = fileName.replaceAll("\\s+", "_");
        } else {
            // Files that are not snapshots keep their stored name unchanged.
            fileName = file.getName();
        }

        return fileName;
    }

    /**
     * Generate a user friendly filename for a snapshot
     * @param snapshot the snapshot to generate the user friendly filename for
     * @return the user friendly filename for the snapshot
     */
    private String generateSnapshotFileName(Snapshot snapshot) {
        // these pieces come together into the snapshot filename.
        String tags         = getSnapshotTags(snapshot);
        String campaignName = snapshot.getRun().getCampaign().getTitle();

        // puzzle together the pieces of the filename.
        List<String> nameParts = Lists.newArrayList(tags, campaignName, getSnapshotDate(snapshot));
        // Blank parts are dropped so the join leaves no double or trailing spaces, e.g. no tags
        // gives "Campaign date" rather than " Campaign date".
        Iterable<String> filteredParts = Iterables.filter(nameParts, StringPredicates.NOT_BLANK_PREDICATE);
        String name = Joiner.on(" ").join(filteredParts);

        // generate the entire filename with extension.
        String fileName = name +  "." + getFileExtension(snapshot);

        return fileName;
    }

    /**
     * Get the tags associated with this snapshot
     * @param snapshot The snapshot to extract and prepare the tags
     * @return a string representing the tags of the snapshot
     */
    private String getSnapshotTags(Snapshot snapshot) {
        String tags;

        // A single campaign's run carries the tags itself; otherwise they are read from the root
        // run, fetched by its UUID with its tags loaded.
        if(snapshot.getRun().getCampaign().getType() == CampaignType.SINGLE) {
            tags = snapshot.getRun().getTagsAsDelimitedString();
        } else {
            Run rootRun = runService.getByUUID(snapshot.getRun().getRootRunUUID(), "runTags");
            tags = rootRun.getTagsAsDelimitedString();
        }

        return tags;
    }

    /**
     * Get the extension of the filename for a snapshot
     * @param snapshot the snapshot whose name holds the extension
     * @return the extension of the snapshot's filename
     */
    private String getFileExtension(Snapshot snapshot) {
        String extension = FilenameUtils.getExtension(snapshot.getName());
        return extension;
    }

    private String getSnapshotDate(Snapshot snapshot) {
        DateTime dt = new DateTime(snapshot.getCreationDate());
        // Month, day, year, 12-hour time, AM/PM marker and zone name; the spaces here later become
        // underscores.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM d, yyyy - h:mm aaa z");
        String datePart = fmt.print(dt);
        return datePart;
    }

}
