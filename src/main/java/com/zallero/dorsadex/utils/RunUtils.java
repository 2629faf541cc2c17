package com.zallero.dorsadex.utils;

import com.zallero.mturk.mvel.MvelMarshaller;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunAttribute;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.dorsadex.repository.run.dto.RunBasicInfoDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.mvel2.MVEL;

public final class RunUtils
{

    private RunUtils()
    {
    }

    public static String[] getRunUUIDs(Collection<Run> runs)
    {
        // Keeps list order and duplicates; getRunUUIDsAsList drops duplicates.
        return runs.stream().map(Run::getUuid).toArray(String[]::new);
    }

    public static String[] getRunUUIDsFromBasicInfo(Collection<RunBasicInfoDTO> runs)
    {
        return runs.stream().map(RunBasicInfoDTO::getRunUuid).toArray(String[]::new);
    }

    /**
     * Returns unique set of UUIDs of given Collection of Run objects, as a
     * {@link List} of String objects.
     *
     * @param runs Collection of Run objects.
     * @return all run uuids as list
     */
    public static List<String> getRunUUIDsAsList(Collection<Run> runs)
    {
        return runs.stream().map(Run::getUuid).distinct().collect(Collectors.toList());
    }

    public static Long[] getRunIDs(Collection<Run> runs)
    {
        // Keeps duplicates; getRunIDsAsList drops them.
        return runs.stream().map(Run::getId).toArray(Long[]::new);
    }

    /**
     * Returns unique set of IDs of given Collection of Run objects, as a
     * {@link List} of Long objects.
     *
     * @param runs Collection of Run objects.
     * @return all run ids as list
     */
    public static List<Long> getRunIDsAsList(Collection<Run> runs)
    {
        return runs.stream().map(Run::getId).distinct().collect(Collectors.toList());
    }

    /**
     * Returns unique set of root run-UUIDs of given Collection of Run objects, as a
     * {@link List} of String objects.
     *
     * @param runs Collection of Run objects.
     * @return all root runs for given runs as list
     */
    public static List<String> getRootRunUUIDsAsList(Collection<Run> runs)
    {
        // Runs without a root UUID are skipped, so the list can be shorter than the input.
        return runs.stream().filter(r -> r.getRootRunUUID() != null).map(Run::getRootRunUUID).distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns UUIDs of all Runs in given {@link Run} list along with their children. The children run UUIDs are
     * merged in the output array.
     *
     * @param runs the list of Runs.
     * @return the array of Run-UUIDs from given list of Runs.
     */
    public static String[] getCompositeRunUUIDs(List<Run> runs)
    {
        List<String> runUUIDs = getCompositeRunUUIDsList(runs);
        return runUUIDs.toArray(new String[runUUIDs.size()]);
    }

    /**
     * Returns a {@link List} of Run-UUIDs from given {@link List} of Runs and their children.
     *
     * @param runs List of Runs.
     * @return List of Run UUIDs for Runs and their children.
     */
    public static List<String> getCompositeRunUUIDsList(List<Run> runs)
    {
        // The HashSet removes duplicates shared between runs and children, so the result has no
        // defined order. Only direct children are included, not deeper levels.
        Set<String> runUUIDs = new HashSet<>();

        for (Run run : runs)
        {
            runUUIDs.add(run.getUuid());

            List<Run> children = run.getChildren();

            if (CollectionUtils.isNotEmpty(children))
            {
                for (Run child : children)
                {
                    runUUIDs.add(child.getUuid());
                }
            }
        }

        return new ArrayList<>(runUUIDs);
    }

    /**
     * Returns the array of IDs of given Runs along with Run Children.
     *
     * @param runs Runs for which the IDs and IDs of their children are returned.
     * @return the array of IDs of given Runs along with their children.
     */
    public static Long[] getCompositeRunIDs(List<Run> runs)
    {
        Set<Long> runIDs = new HashSet<>();

        for (Run run : runs)
        {
            runIDs.add(run.getId());

            List<Run> children = run.getChildren();

            if (CollectionUtils.isNotEmpty(children))
            {
                for (Run child : children)
                {
                    runIDs.add(child.getId());
                }
            }
        }

        return runIDs.toArray(new Long[runIDs.size()]);
    }

    /**
     * Returns the array of IDs of given Runs along with Run Children that are
     * human tasks. If the given Run is human task, then add the ID to returned
     * array.
     *
     * @param runs Runs for which the IDs and IDs of their children that are human tasks are returned.
     * @return the array of IDs of human task runs and their human task children.
     */
    public static Long[] getCompositeHumanRunIDs(List<Run> runs)
    {
        // A child is checked even when its parent is not a human task.
        Set<Long> runIDs = new HashSet<>();

        for (Run run : runs)
        {
            if (run.isHumanTask())
            {
                runIDs.add(run.getId());
            }

            List<Run> children = run.getChildren();

            if (CollectionUtils.isNotEmpty(children))
            {
                for (Run child : children)
                {
                    if (child.isHumanTask())
                    {
                        runIDs.add(child.getId());
                    }
                }
            }
        }

        return runIDs.toArray(new Long[runIDs.size()]);
    }

    /**
     * Returns the array of IDs of given Runs along with Run Children that are
     * human tasks. If the given Run is human task, then add the ID to returned
     * array.
     *
     * @param rootRun single root run for which the IDs and IDs of their children
     *                that are human tasks are returned.
     * @return the array of IDs of a run and its children.
     */
    public static Long[] getCompositeHumanRunIDs(Run rootRun)
    {
        Set<Long> runIDs = new HashSet<>();

        if (rootRun.isHumanTask())
        {
            runIDs.add(rootRun.getId());
        }

        List<Run> children = rootRun.getChildren();

        if (CollectionUtils.isNotEmpty(children))
        {
            for (Run child : children)
            {
                if (child.isHumanTask())
                {
                    runIDs.add(child.getId());
                }
            }
        }

        return runIDs.toArray(new Long[runIDs.size()]);
    }

    /**
     * Searches for Run with given UUID in given {@link List} of Run objects
     * and returns the first found Run object. Returns {@code null} if not found.
     *
     * @param runs List of Run objects.
     * @param uuid UUID of Run to be searched in given list of Runs.
     * @return Run from given list whose UUID is same as the given uuid.
     */
    public static Run getRunWithUUID(List<Run> runs, String uuid)
    {
        for (Run run : runs)
        {
            // The uuid must not be null. A run with a null UUID never matches.
            if (uuid.equals(run.getUuid()))
            {
                return run;
            }
        }
        return null;
    }

    /**
     * Returns latest Run from given list of Run.
     *
     * @param steps List of Run objects
     * @return latest step based on {@link Run#getStartDate()}
     */
    public static Run getLatestStep(List<Run> steps)
    {
        Date latestStartedDate = null;
        Run latestRun = null;
        for (Run step : steps)
        {
            Date startDate = step.getStartDate();
            // While no date is held, every step replaces the pick, so steps without a start date
            // are passed over once a dated step follows. A dated step wins only when strictly
            // later, so ties keep the earlier one in the list.
            if (latestStartedDate == null || (startDate != null && startDate.after(latestStartedDate)))
            {
                latestStartedDate = startDate;
                latestRun = step;
            }
        }
        return latestRun;
    }

    /**
     * Returns the final step.
     *
     * @param steps List of Run objects
     * @return the final step
     */
    public static Run getFinalStep(List<Run> steps)
    {
        for (Run step : steps)
        {
            CampaignMap campaignMap = step.getCampaignMap();
            // Steps without a campaign map are skipped. The first final step in list order is
            // returned.
            if (campaignMap != null && campaignMap.getStepPosition().isFinal())
            {
                return step;
            }
        }
        return null;
    }

    /**
     * Returns most recent "Run" from given list of "Run" objects based on "endDate" field in Run.
     *
     * @param steps List of Run objects
     * @return latest step based on {@link Run#getEndDate()}
     */
    public static Run getLatestCompletedStep(List<Run> steps)
    {
        Date latestEndDate = null;
        Run latestRun = null;

        for (Run step : steps)
        {
            Date endDate = step.getEndDate();
            // Same selection as getLatestStep, by end date: steps without an end date count only
            // until a dated one is seen, and ties keep the first.
            if (latestEndDate == null || (endDate != null && endDate.after(latestEndDate)))
            {
                latestEndDate = endDate;
                latestRun = step;
            }
        }

        return latestRun;
    }

    /**
     * Returns run and all its composite runs that are not END position step run.
     *
     * @param run to be get copmosite runs
     * @return composite runs list if exists, else run.
     */
    public static List<Run> getCopmositeRunWithDescendant(Run run)
    {
        List<Run> allRuns = new ArrayList<>();
        allRuns.add(run);
        List<Run> descendantRuns = run.getChildren();

        if (CollectionUtils.isNotEmpty(descendantRuns))
        {
            for (Run r : descendantRuns)
            {
                // Every child must have a campaign map. The run itself is always included,
                // whatever its step position.
                if (!r.getCampaignMap().getStepPosition().isEnd())
                {
                    allRuns.add(r);
                }
            }
        }
        return allRuns;
    }

    /**
     * Checks and returns true if the run is editable, which means, the run can still be modified.
     *
     * @param run Run object
     * @return true if run is editable, else false.
     */
    public static boolean isEditable(Run run)
    {
        // A null run counts as editable. Otherwise it must be paused or have no submissions, and
        // in either case not completed.
        return (run == null || ((isPaused(run) || run.getSubmissionSize() == 0) && !isCompleted(run)));
    }

    /**
     * Checks and returns true if the run is editable for workforce change.
     *
     * @param run Run object
     * @return true if run is editable, else false.
     */
    public static boolean isRunWorkforceEditable(Run run)
    {
        // A null run counts as editable; otherwise only drafts are.
        return (run == null || run.isDraft());
    }

    /**
     * Checks and returns if the Run is in completed state.
     *
     * @param run Run object
     * @return true if run's state is the completed state.
     */
    public static boolean isCompleted(Run run)
    {
        return run != null && RunStatusEnum.COMPLETED_STATUSES.contains(run.getStatus());
    }

    /**
     * Checks and returns if the Run is in paused state.
     *
     * @param run Run object
     * @return true if run state is pause state.
     */
    public static boolean isPaused(Run run)
    {
        return run != null && RunStatusEnum.PAUSE_STATUSES.contains(run.getStatus());
    }

    /**
     * Checks and returns if the Run is in running state.
     * <p/>
     * Running statuses are:
     * <ul>
     * <li>PROCESSING</li>
     * <li>MACHINE_PROCESSING</li>
     * <li>READY_TO_PROCESS</li>
     * </ul>
     *
     * @param run Run object
     * @return true if run is in any of the running state.
     */
    public static boolean isRunning(Run run)
    {
        // Unlike the other status checks, this needs a non-null run.
        return run.getStatus() == RunStatusEnum.PROCESSING || run.getStatus() == RunStatusEnum.MACHINE_PROCESSING ||
                run.getStatus() == RunStatusEnum.READY_TO_PROCESS;
    }

    /**
     * Checks and returns if the Run is in progress or completed state but not in design state.
     *
     * @param run Run object
     * @return true if run is considered to be started state, means not in draft state.
     */
    public static boolean isStarted(Run run)
    {
        return run != null && !run.isDraft();
    }

    /**
     * Method to check whether the run will expire within a given time based on seconds left
     *
     * @param seconds        seconds left
     * @param expirationDate the expected expiration date
     * @return boolean specifying if run is going to be expired in next {@code seconds}
     */
    public static boolean expiresIn(int seconds, Date expirationDate)
    {
        if (expirationDate == null)
        {
            return false;
        }

        // True also once the date has passed, since the difference is then negative. Example:
        // seconds = 60 and a date 30 s ahead gives 30000 < 60000, so true.
        return (expirationDate.getTime() - System.currentTimeMillis()) < seconds * 1000;
    }

    /**
     * Converts Collection of RunAttribute objects into a Map of RunAttribute and returns.
     *
     * @param attrs Collection of RunAttribute objects.
     * @return Map of Key-RunAttribute pair.
     */
    public static Map<String, RunAttribute> convertToAttributesMap(Collection<RunAttribute> attrs)
    {
        Map<String, RunAttribute> res = new HashMap<>();

        for (RunAttribute attr : attrs)
        {
            // With duplicate keys, the last attribute in iteration order wins.
            res.put(attr.getAttrKey(), attr);
        }

        return res;
    }

    /**
     * Converts RunAttribute objects into Map attribute keys as Key and RunAttribute value as value.
     * If the RunAttribute flag "mvelAttr" is true, then RunAttribute is unmarshalled into its Map object
     * and its entries are added to the result.
     * Values of plain attributes override entries with the same key taken from unmarshalled attributes.
     *
     * @param attrs Collection of RunAttribute objects.
     * @return Key-value map of all RunAttribute key-value pair from all give RunAttribute.
     */
    public static Map<String, Object> getRunAttributesMap(Collection<RunAttribute> attrs)
    {
        Map<String, Object> res = new HashMap<>();

        // Unmarshalled attributes go in first so the second pass can overwrite them. Plain values
        // then win whatever the set's order. Among several MVEL attributes, a later one in
        // iteration order overwrites an earlier one.
        for (RunAttribute attr : attrs)
        {
            if (attr.isMvelAttr())
            {
                Map<String, Object> mvelAttrs = (Map<String, Object>) MVEL.eval(attr.getAttrValue());

                // An MVEL value that evaluates to null adds nothing.
                if (mvelAttrs != null)
                {
                    res.putAll(mvelAttrs);
                }
            }
        }

        for (RunAttribute attr : attrs)
        {
            if (!attr.isMvelAttr())
            {
                res.put(attr.getAttrKey(), attr.getAttrValue());
            }
        }

        return res;
    }

    /**
     * Method to update the values of some custom attributes
     * @param runs run list
     * @param newCustomAttributes a map of key value pairs of the new custom attributes values
     * @return the list of the updated runs. May be an empty set.
     */
    public static Set<Run> updateCustomAttributes(List<Run> runs, Map<String, Object> newCustomAttributes)
    {
        // This empty set is immutable, unlike the HashSet returned otherwise.
        if (MapUtils.isEmpty(newCustomAttributes))
        {
            return Collections.emptySet();
        }
        Set<Run> updatedRuns = new HashSet<>();

        for (Run run : runs)
        {
            RunDescription description = run.getDescription();
            for (Map.Entry<String, Object> entry : newCustomAttributes.entrySet())
            {
                String name = entry.getKey();
                Object attrValue = entry.getValue();
                // A plain attribute with the name takes priority. The MVEL map is touched only
                // when no plain attribute exists and it already holds the key. Names found in
                // neither are ignored.
                RunAttribute runAttribute = description.getAttribute(name);
                RunAttribute mvelAttribute = description.getMvelAttribute();
                if (runAttribute != null)
                {
                    // Plain attributes hold strings, so the value is stored via toString. Inside
                    // the MVEL map it keeps its own type.
                    runAttribute.setAttrValue(attrValue == null ? null : attrValue.toString());
                    updatedRuns.add(run);
                }
                else if (mvelAttribute != null)
                {
                    Map<String, Object> mvelAttrs = (Map<String, Object>) MVEL.eval(mvelAttribute.getAttrValue());
                    if (mvelAttrs.containsKey(name))
                    {
                        mvelAttrs.put(name, attrValue);
                        // Marshalled back right away, so the next entry's eval sees this change.
                        mvelAttribute.setAttrValue(MvelMarshaller.marshall(mvelAttrs));
                        updatedRuns.add(run);
                    }
                }
            }
        }
        return updatedRuns;
    }

    /**
     * Makes the given set of runAttributes match the actual runAttributes: removes missing keys,
     * adds new keys and updates changed values.
     *
     * @param runAttributesToUpdate runAttributes set to be updated
     * @param actualRunAttributes   runAttributes holding the values to apply
     * @param runDescription        current RunDescription
     * @return the updated runAttributes set
     */
    public static Set<RunAttribute> updateRunAttribute(Set<RunAttribute> runAttributesToUpdate,
            Set<RunAttribute> actualRunAttributes, RunDescription runDescription)
    {
        // With duplicate keys, the last attribute met wins in both maps.
        Map<String, RunAttribute> runAttributesMap = new HashMap<>(runAttributesToUpdate.size());
        for (RunAttribute runAttribute : runAttributesToUpdate)
        {
            runAttributesMap.put(runAttribute.getAttrKey(), runAttribute);
        }

        Map<String, String> map = new HashMap<>(actualRunAttributes.size());
        for (RunAttribute actualRunAttribute : actualRunAttributes)
        {
            map.put(actualRunAttribute.getAttrKey(), actualRunAttribute.getAttrValue());
        }
        // Fast path: same size and every actual key present with an equal value means nothing
        // changes, and the set comes back untouched.
        if (runAttributesMap.size() == map.size())
        {
            boolean isFoundDifferent = false;

            for (Map.Entry<String, String> entry : map.entrySet())
            {
                String key = entry.getKey();
                String attributeValue = entry.getValue();

                if (runAttributesMap.get(key) == null || !Objects.equals(runAttributesMap.get(key).getAttrValue(), attributeValue))
                {
                    isFoundDifferent = true;
                    break;
                }
            }

            if (!isFoundDifferent)
            {
                return runAttributesToUpdate;
            }
        }

        // remove runAttributes missing from the actual set
        for (Map.Entry<String, RunAttribute> entry : runAttributesMap.entrySet())
        {
            String key = entry.getKey();
            RunAttribute attribute = entry.getValue();

            if (map.get(key) == null)
            {
                runAttributesToUpdate.remove(attribute);
            }
        }

        // add new runAttributes to runAttributesToUpdate set
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            String key = entry.getKey();
            String attributeValue = entry.getValue();

            if (runAttributesMap.get(key) == null)
            {
                // A key absent from the set becomes a new attribute tied to the given description.
                runAttributesToUpdate.add(new RunAttribute(runDescription, key, attributeValue));
            }
        }

        // modify runAttributes values in runAttributesToUpdate set
        for (RunAttribute runAttribute : runAttributesToUpdate)
        {
            String attrKey = runAttribute.getAttrKey();
            if (map.get(attrKey) != null && !Objects.equals(runAttribute.getAttrValue(), map.get(attrKey)))
            {
                runAttribute.setAttrValue(map.get(attrKey));
                runAttribute.setDescription(runDescription);
            }
        }

        return runAttributesToUpdate;
    }

    /**
     * Check if automation is enabled on a given run.
     */
    public static boolean isAutomationEnabled(Run run)
    {
        // The active campaign is read only for human tasks, thanks to short-circuit evaluation.
        return run.isHumanTask() && run.getActiveCampaign().getAutomationConfig() != null;
    }

    /***
     * Compare Saved and Original RunAttribute by attrKey and attrValue
     * @return true if Set has at least a single different attribute. Otherwise - false.
     */
    public static boolean isRunAttributesChanged(Set<RunAttribute> savedRunAttributes,
            Set<RunAttribute> originalRunAttributes)
    {
        if ((savedRunAttributes == null && originalRunAttributes != null) ||
                (savedRunAttributes != null && originalRunAttributes == null))
        {
            return true;
        }
        else if (savedRunAttributes != null && originalRunAttributes != null)
        {
            // Unequal sizes count as a change without comparing keys. Two null sets count as
            // unchanged.
            if (savedRunAttributes.size() != originalRunAttributes.size())
            {
                return true;
            }

            Map<String, String> originalAttrMap = new HashMap<>(originalRunAttributes.size());
            for (RunAttribute originalRunAttribute : originalRunAttributes)
            {
                originalAttrMap.put(originalRunAttribute.getAttrKey(), originalRunAttribute.getAttrValue());
            }

            for (RunAttribute savedRunAttribute : savedRunAttributes)
            {
                String attrKey = savedRunAttribute.getAttrKey();

                // Duplicate keys in the original collapse into one map entry, so a saved set of
                // the same size can still differ here.
                if (!originalAttrMap.containsKey(attrKey) ||
                        !Objects.equals(savedRunAttribute.getAttrValue(), originalAttrMap.get(attrKey)))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
