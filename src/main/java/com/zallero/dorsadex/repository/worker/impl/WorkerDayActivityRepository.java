/*
 * Aggregates per-worker daily activity rows into statistics, averages, totals and counts with
 * hand-written HQL. The statistics pipeline is static and package-visible so the advanced worker
 * repositories can reuse it. HqlCriteria translates a SimpleCriteriaBuilder, statistics() groups
 * rows by worker and selects the SUMS columns, and fill() turns those sums into ratios. rank()
 * then numbers the workers by accuracy and fillWorkerDetails() adds display name and country from
 * Worker. Methods keyed by lists of runs return zero or an empty result for null or empty input
 * before querying, which also keeps "in ()" out of the HQL.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IWorkerDayActivityRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.enums.TimePeriod;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.model.workers.RelativeRankStatistics;
import com.zallero.requester.model.workers.WorkerResponseStatistics;
import com.zallero.requester.model.workers.WorkerStatisticsDTO;
import com.zallero.worker.model.WorkerDayActivity;
import com.zallero.worker.model.WorkerGoldPerfomanceDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Daily activity of workers per run. Statistics criteria name the activity as alias "l"
 * (for example "l.nativeWorkerId", "l.runUUID", "l.question_type" for the work setting).
 */
@Repository
public class WorkerDayActivityRepository extends GenericRepository<WorkerDayActivity, Long>
        implements IWorkerDayActivityRepository {

    /**
     * Every criterion built here is resolved against this alias.
     */
    private static final String ALIAS = "l";

    /**
     * Both the prefixed and bare forms are listed because HqlCriteria maps both to the same
     * property, while isRunUsed compares names literally.
     */
    private static final List<String> RUN_PROPERTIES = Arrays.asList("l.runUUID", "l.runId", "runUUID", "runId");

    /**
     * The reward property name is concatenated into the query text, so getTotalRunReward allows
     * only these three.
     */
    private static final List<String> REWARD_PROPERTIES = Arrays.asList("reward", "bonus", "liability");

    /**
     * Sums per group: total, accepted, rejected, right gold, wrong gold, worker majority, total
     * majority, bonus, reward, spend time, days, first day.
     */
    static final String SUMS = "sum(l.answersTotal), sum(l.answersAccepted), sum(l.answersRejected),"
            + " sum(l.rightGoldAnswers), sum(l.wrongGoldAnswers), sum(l.workerMajorityCount),"
            + " sum(l.totalMajorityCount), sum(l.bonus), sum(l.reward), sum(l.spendTime), count(l.id),"
            + " min(l.creationDate)";

    /**
     * True when the criteria restrict the statistics to runs.
     */
    public static boolean isRunUsed(SimpleCriteriaBuilder criteria) {
        // Null criteria mean no run restriction.
        if (criteria == null) {
            return false;
        }
        for (String property : RUN_PROPERTIES) {
            if (criteria.isContainsCriteria(property)) {
                return true;
            }
        }
        return false;
    }

    private static HqlCriteria criteria(SimpleCriteriaBuilder builder) {
        // Lets criteria use the column-style "question_type" for the activity's question type id.
        return HqlCriteria.forAlias(ALIAS).rename("question_type", "l.questionType.id").with(builder);
    }

    private static double number(Object value) {
        // A SQL sum over no rows, or over only nulls, is null and becomes 0 here.
        return value == null ? 0d : ((Number) value).doubleValue();
    }

    private static long whole(Object value) {
        return value == null ? 0L : ((Number) value).longValue();
    }

    /**
     * Fills the statistics from the sums starting at the offset of the row (see {@link #SUMS}).
     */
    static <S extends BaseWorkerStatistics> S fill(S statistics, Object[] row, int offset) {
        // Reads eleven sums and the date from the offset on. Example: total 20, accepted 15,
        // rejected 5, right gold 8, wrong gold 2, majority 6 of 12, bonus 1.0, reward 4.0, spend
        // 600, rows 3. This gives accuracy 0.75, gold accuracy 0.8, majority 50.0, average time
        // 30, hourly rate 30.0 and 200.0 seconds per day.
        long total = whole(row[offset]);
        long accepted = whole(row[offset + 1]);
        long rejected = whole(row[offset + 2]);
        long rightGold = whole(row[offset + 3]);
        long wrongGold = whole(row[offset + 4]);
        long workerMajority = whole(row[offset + 5]);
        long totalMajority = whole(row[offset + 6]);
        double bonus = number(row[offset + 7]);
        double reward = number(row[offset + 8]);
        long spendTime = whole(row[offset + 9]);
        long days = whole(row[offset + 10]);
        // Counts are cast to int, so sums beyond the int range wrap.
        statistics.setTotalHits((int) total);
        // Accuracy uses only accepted and rejected answers, not the total; with neither it is
        // null.
        statistics.setAccuracy(accepted + rejected == 0 ? null : (double) accepted / (accepted + rejected));
        statistics.setRightGoldAnswers((int) rightGold);
        statistics.setWrongGoldAnswers((int) wrongGold);
        statistics.setTotalGold((int) (rightGold + wrongGold));
        statistics.setTotalGoldQuestions((int) (rightGold + wrongGold));
        statistics.setGoldAccuracy(rightGold + wrongGold == 0 ? null : (double) rightGold / (rightGold + wrongGold));
        statistics.setWorkerMajorityCount((int) workerMajority);
        statistics.setTotalMajorityCount((int) totalMajority);
        statistics.setWorkerMajorityPercent(totalMajority == 0 ? null : 100d * workerMajority / totalMajority);
        statistics.setBonus(bonus);
        statistics.setReward(reward);
        // Whole-number division truncates, so 610 seconds over 20 answers gives 30.
        statistics.setAverageTimeSpentSeconds(total == 0 ? null : spendTime / total);
        statistics.setHourlyRate(spendTime == 0 ? null : (reward + bonus) * 3600d / spendTime);
        // Unlike the ratios above, zero rows gives 0 rather than null.
        statistics.setSecondsPerDay(days == 0 ? 0d : (double) spendTime / days);
        statistics.setCreationDate((Date) row[offset + 11]);
        return statistics;
    }

    /**
     * Statistics per worker for the criteria, paged as the criteria say.
     */
    private <S extends BaseWorkerStatistics> List<S> workerStatistics(SimpleCriteriaBuilder builder,
            Supplier<S> factory) {
        // "where 1 = 1" lets the condition's leading " and " attach directly.
        return statistics(getSession(), "l.nativeWorkerId", " from WorkerDayActivity l where 1 = 1", criteria(builder),
                builder, factory);
    }

    /**
     * Statistics per worker (grouped by {@code workerId}) over the daily activity "l" joined as
     * {@code from} says, paged as the criteria say, ranked by accuracy.
     */
    static <S extends BaseWorkerStatistics> List<S> statistics(Session session, String workerId, String from,
            HqlCriteria where, SimpleCriteriaBuilder builder, Supplier<S> factory) {
        // Columns 0 to 2 are worker, run and campaign, so the sums start at offset 3. max() picks
        // one run and campaign UUID per worker, the greatest, when a worker spans several.
        // Ordering by worker id keeps paging stable between calls.
        Query<Object[]> query = where.bind(session.createQuery("select " + workerId + ", max(l.runUUID),"
                + " max(l.campaignUUID), " + SUMS + from + where.and()
                + " group by " + workerId + " order by " + workerId, Object[].class));
        // Paging applies only when the builder sets first result or limit; otherwise every worker
        // is returned.
        if (builder != null && builder.getFirstResult() != null) {
            query.setFirstResult(builder.getFirstResult());
        }
        if (builder != null && builder.getLimit() != null) {
            query.setMaxResults(builder.getLimit());
        }
        List<S> result = new ArrayList<>();
        for (Object[] row : query.list()) {
            S statistics = fill(factory.get(), row, 3);
            statistics.setNativeWorkerId((String) row[0]);
            statistics.setRunUUID((String) row[1]);
            statistics.setCampaignUUID((String) row[2]);
            result.add(statistics);
        }
        // Ranks are computed over the returned page only, so every page starts again at 1.
        rank(result);
        return result;
    }

    /**
     * Rank of each worker among the listed ones by accuracy: 1 for the best.
     */
    static void rank(List<? extends BaseWorkerStatistics> statistics) {
        List<BaseWorkerStatistics> sorted = new ArrayList<>(statistics);
        // Sorts a copy by descending accuracy, with null treated as -1 so it ranks last; the sort
        // is stable, so ties keep the worker id order. Example: accuracies 0.9, null, 0.95 get
        // ranks 2, 3, 1.
        sorted.sort((a, b) -> Double.compare(b.getAccuracy() == null ? -1d : b.getAccuracy(),
                a.getAccuracy() == null ? -1d : a.getAccuracy()));
        for (int i = 0; i < sorted.size(); i++) {
            // The copy holds the same objects, so setting the rank here updates the caller's list.
            sorted.get(i).setRank((double) (i + 1));
        }
    }

    /**
     * The number of workers the statistics of the advanced worker searches list.
     */
    static int count(Session session, String from, HqlCriteria where) {
        // Selects "w.nativeWorkerId", so from must bind the alias "w", as the advanced
        // repositories' joins do.
        Long count = where.bind(session.createQuery("select count(distinct w.nativeWorkerId)" + from
                + where.and(), Long.class)).uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    static void fillWorkerDetails(Session session, List<? extends BaseWorkerStatistics> statistics) {
        // Nothing to look up, and an empty set would make "in ()".
        if (statistics.isEmpty()) {
            return;
        }
        // A set, so a worker listed on several rows is queried once.
        Set<String> workerIds = new HashSet<>();
        for (BaseWorkerStatistics item : statistics) {
            workerIds.add(item.getNativeWorkerId());
        }
        Map<String, com.zallero.worker.model.Worker> workers = new HashMap<>();
        for (com.zallero.worker.model.Worker worker : session.createQuery("from Worker w"
                + " where w.nativeWorkerId in (:ids)", com.zallero.worker.model.Worker.class)
                .setParameterList("ids", workerIds).list()) {
            workers.put(worker.getNativeWorkerId(), worker);
        }
        for (BaseWorkerStatistics item : statistics) {
            com.zallero.worker.model.Worker worker = workers.get(item.getNativeWorkerId());
            // Workers without a Worker row keep their display name and country unset.
            if (worker != null) {
                item.setDisplayName(worker.getDisplayName());
                item.setCountryCode(worker.getCountry() == null ? null : worker.getCountry().getId());
            }
        }
    }

    @Override
    public List<BaseWorkerStatistics> getWorkerStatistics(SimpleCriteriaBuilder criteria, boolean loadQualifications) {
        // Fills display name and country on top of the per-worker statistics, unlike
        // getSimpleWorkerStatistics.
        List<BaseWorkerStatistics> result = workerStatistics(criteria, BaseWorkerStatistics::new);
        fillWorkerDetails(getSession(), result);
        return result;
    }

    @Override
    public int getWorkerStatisticsCount(SimpleCriteriaBuilder criteria) {
        // Same condition as the statistics list, so this is the number of workers it holds without
        // paging.
        HqlCriteria where = criteria(criteria);
        Long count = where.bind(getSession().createQuery("select count(distinct l.nativeWorkerId)"
                + " from WorkerDayActivity l where 1 = 1" + where.and(), Long.class)).uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    @Override
    public List<BaseWorkerStatistics> getSimpleWorkerStatistics(SimpleCriteriaBuilder criteria) {
        // Skips the Worker lookup, so display name and country stay unset.
        return workerStatistics(criteria, BaseWorkerStatistics::new);
    }

    @Override
    public List<WorkerStatisticsDTO> getWorkerRunStatistic(String runUUID) {
        // Restricts the statistics to one run through the "l.runUUID" criterion.
        SimpleCriteriaBuilder criteria = SimpleCriteriaBuilder.getInstance()
                .add(SimpleCriteriaBuilder.Expression.forName("l.runUUID").eq(runUUID));
        List<WorkerStatisticsDTO> result = workerStatistics(criteria, WorkerStatisticsDTO::new);
        fillWorkerDetails(getSession(), result);
        return result;
    }

    private List<BaseWorkerStatistics> groupedStatistics(String groupBy, String condition, String parameter,
            Object value) {
        // Groups by worker plus the caller's columns, so a worker yields one entry per campaign,
        // run or work setting, ordered by first activity. There is no paging or rank here.
        // condition and groupBy are literal HQL supplied by the methods below.
        Query<Object[]> query = getSession().createQuery("select l.nativeWorkerId, max(l.runUUID), max(l.campaignUUID), "
                + SUMS + " from WorkerDayActivity l where " + condition + " group by l.nativeWorkerId, " + groupBy
                + " order by min(l.creationDate)", Object[].class);
        // A collection value is bound as a list so it expands inside "in (...)".
        if (value instanceof Collection) {
            query.setParameterList(parameter, (Collection<?>) value);
        } else {
            query.setParameter(parameter, value);
        }
        List<BaseWorkerStatistics> result = new ArrayList<>();
        for (Object[] row : query.list()) {
            BaseWorkerStatistics statistics = fill(new BaseWorkerStatistics(), row, 3);
            statistics.setNativeWorkerId((String) row[0]);
            statistics.setRunUUID((String) row[1]);
            statistics.setCampaignUUID((String) row[2]);
            result.add(statistics);
        }
        return result;
    }

    @Override
    public List<BaseWorkerStatistics> getWorkerCampaignStatistic(String nativeWorkerId) {
        // One entry for each campaign the worker has activity in.
        return groupedStatistics("l.campaignUUID", "l.nativeWorkerId = :workerId", "workerId", nativeWorkerId);
    }

    @Override
    public List<BaseWorkerStatistics> getWorkerCampaignsAndRuns(List<String> nativeWorkerIds) {
        // Returns early so no "in ()" query is built.
        if (nativeWorkerIds == null || nativeWorkerIds.isEmpty()) {
            return new ArrayList<>();
        }
        // One entry for each worker, campaign and run combination.
        return groupedStatistics("l.campaignUUID, l.runUUID", "l.nativeWorkerId in (:workerIds)", "workerIds",
                nativeWorkerIds);
    }

    @Override
    public List<BaseWorkerStatistics> getWorkerWorkSettingStatistic(String nativeWorkerId) {
        // One entry for each work setting (question type) the worker has activity in.
        return groupedStatistics("l.questionType.id", "l.nativeWorkerId = :workerId", "workerId", nativeWorkerId);
    }

    @Override
    public Double getAverageSpendingsForThePeriod(Long campaignId, TimePeriod timePeriod) {
        // Spending (reward, bonus and liability) per day of activity of the campaign.
        List<Object[]> rows = getSession().createQuery("select l.creationDate, l.reward + l.bonus + l.liability"
                + " from WorkerDayActivity l where l.campaignId = :campaignId", Object[].class)
                .setParameter("campaignId", campaignId)
                .list();
        // No activity means no spending, so 0 without dividing.
        if (rows.isEmpty()) {
            return 0d;
        }
        // Total spending divided by the distinct calendar days with activity. Example: 3.0 and 2.0
        // on one day and 5.0 on another give 10.0 over 2 days, which is 5.0. If every date is
        // null, the total is returned as is.
        Set<Date> days = new HashSet<>();
        double total = 0d;
        for (Object[] row : rows) {
            if (row[0] != null) {
                days.add(DateUtils.truncate((Date) row[0], java.util.Calendar.DAY_OF_MONTH));
            }
            total += number(row[1]);
        }
        return days.isEmpty() ? total : total / days.size();
    }

    /**
     * Seconds per answer as summed spend time over summed answers; callers pass either an
     * HqlCriteria or a parameter list, and with zero answers the result is 0. Example: 600 seconds
     * over 20 answers gives 30.0.
     */
    private Double averageTime(String condition, HqlCriteria where, String parameter, Object value) {
        Query<Object[]> query = getSession().createQuery("select sum(l.spendTime), sum(l.answersTotal)"
                + " from WorkerDayActivity l where " + condition + (where == null ? "" : where.and()), Object[].class);
        if (where != null) {
            where.bind(query);
        }
        if (parameter != null) {
            query.setParameterList(parameter, (Collection<?>) value);
        }
        // An aggregate query without grouping returns one row, but a null row is still treated as
        // no answers.
        Object[] row = query.uniqueResult();
        long answers = row == null ? 0L : whole(row[1]);
        return answers == 0 ? 0d : number(row[0]) / answers;
    }

    @Override
    public Double getAverageTimeForRuns(String... runUUIDs) {
        if (runUUIDs == null || runUUIDs.length == 0) {
            return 0d;
        }
        return averageTime("l.runUUID in (:uuids)", null, "uuids", Arrays.asList(runUUIDs));
    }

    @Override
    public Double getAverageTimeForRuns(SimpleCriteriaBuilder criteria) {
        // "1 = 1" gives the criteria's " and " terms a place to attach.
        return averageTime("1 = 1", criteria(criteria), null, null);
    }

    @Override
    public Double getTotalRunReward(String rewardProperty, String... runUUIDs) {
        // Checked before the empty-run shortcut, so an unknown property throws even when no runs
        // are given.
        if (!REWARD_PROPERTIES.contains(rewardProperty)) {
            throw new IllegalArgumentException("Unknown reward property " + rewardProperty);
        }
        if (runUUIDs == null || runUUIDs.length == 0) {
            return 0d;
        }
        Double total = getSession().createQuery("select sum(l." + rewardProperty + ") from WorkerDayActivity l"
                + " where l.runUUID in (:uuids)", Double.class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .uniqueResult();
        // Sum over no rows is null, returned as 0.
        return total == null ? 0d : total;
    }

    @Override
    public List<String> getWorkerNativeIdsForRuns(List<String> runUUIDs) {
        if (runUUIDs == null || runUUIDs.isEmpty()) {
            return new ArrayList<>();
        }
        // Distinct worker ids of the runs, in no particular order.
        return getSession().createQuery("select distinct l.nativeWorkerId from WorkerDayActivity l"
                + " where l.runUUID in (:uuids)", String.class)
                .setParameterList("uuids", runUUIDs)
                .list();
    }

    @Override
    public Map<Long, Long> countWorkersByRunIds(List<Long> runIds) {
        Map<Long, Long> result = new HashMap<>();
        if (runIds == null || runIds.isEmpty()) {
            return result;
        }
        // Runs without activity are absent from the map, not present with 0.
        List<Object[]> rows = getSession().createQuery("select l.runId, count(distinct l.nativeWorkerId)"
                + " from WorkerDayActivity l where l.runId in (:ids) group by l.runId", Object[].class)
                .setParameterList("ids", runIds)
                .list();
        for (Object[] row : rows) {
            result.put((Long) row[0], whole(row[1]));
        }
        return result;
    }

    @Override
    public Map<String, Long> countWorkersForCompositeRuns(String... runUUIDs) {
        Map<String, Long> result = new HashMap<>();
        if (runUUIDs == null || runUUIDs.length == 0) {
            return result;
        }
        // Workers of a business process are the workers of its root run and of all its steps.
        List<Object[]> rows = getSession().createQuery("select coalesce(r.rootRunUUID, r.uuid), l.nativeWorkerId"
                + " from WorkerDayActivity l, Run r where l.runUUID = r.uuid"
                + " and (r.uuid in (:uuids) or r.rootRunUUID in (:uuids))", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
        Map<String, Set<String>> workers = new HashMap<>();
        for (Object[] row : rows) {
            workers.computeIfAbsent((String) row[0], k -> new HashSet<>()).add((String) row[1]);
        }
        for (String uuid : runUUIDs) {
            Set<String> runWorkers = workers.get(uuid);
            // Every requested UUID appears, with 0 when none of its rows were found.
            result.put(uuid, runWorkers == null ? 0L : (long) runWorkers.size());
        }
        return result;
    }

    @Override
    public Long countWorkersForRuns(SimpleCriteriaBuilder criteria) {
        // Same distinct-worker count as getWorkerStatisticsCount, widened to Long.
        return (long) getWorkerStatisticsCount(criteria);
    }

    @Override
    public Double getAverageGoldAccuracyForRuns(SimpleCriteriaBuilder criteria) {
        HqlCriteria where = criteria(criteria);
        Object[] row = where.bind(getSession().createQuery("select sum(l.rightGoldAnswers), sum(l.wrongGoldAnswers)"
                + " from WorkerDayActivity l where 1 = 1" + where.and(), Object[].class)).uniqueResult();
        long right = row == null ? 0L : whole(row[0]);
        long wrong = row == null ? 0L : whole(row[1]);
        // Null when there are no gold answers at all; 8 right and 2 wrong give 0.8.
        return right + wrong == 0 ? null : (double) right / (right + wrong);
    }

    @Override
    public Map<String, Double> getAverageTimeForEachRun(String... runUUIDs) {
        Map<String, Double> result = new HashMap<>();
        if (runUUIDs == null || runUUIDs.length == 0) {
            return result;
        }
        List<Object[]> rows = getSession().createQuery("select l.runUUID, sum(l.spendTime), sum(l.answersTotal)"
                + " from WorkerDayActivity l where l.runUUID in (:uuids) group by l.runUUID", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
        for (Object[] row : rows) {
            long answers = whole(row[2]);
            // Seconds per answer per run; runs with zero answers get 0 and runs with no rows are
            // absent.
            result.put((String) row[0], answers == 0 ? 0d : number(row[1]) / answers);
        }
        return result;
    }

    @Override
    public RelativeRankStatistics getCampaignBaseRelativeRankStatistics(Long campaignId) {
        return new RelativeRankStatistics();
    }

    @Override
    public RelativeRankStatistics getRunBaseRelativeRankStatistics(String runUUID) {
        return new RelativeRankStatistics();
    }

    @Override
    public Map<String, Long> getTotalSpentTimeForMultipleRuns(String... runUUIDs) {
        Map<String, Long> result = new HashMap<>();
        if (runUUIDs == null || runUUIDs.length == 0) {
            return result;
        }
        // Summed spend time per run; runs without activity are absent.
        List<Object[]> rows = getSession().createQuery("select l.runUUID, sum(l.spendTime) from WorkerDayActivity l"
                + " where l.runUUID in (:uuids) group by l.runUUID", Object[].class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .list();
        for (Object[] row : rows) {
            result.put((String) row[0], whole(row[1]));
        }
        return result;
    }

    @Override
    public long getTotalSpentTimeForRuns(SimpleCriteriaBuilder criteria) {
        HqlCriteria where = criteria(criteria);
        Long total = where.bind(getSession().createQuery("select sum(l.spendTime) from WorkerDayActivity l"
                + " where 1 = 1" + where.and(), Long.class)).uniqueResult();
        // Sum over no rows is null, returned as 0.
        return total == null ? 0L : total;
    }

    @Override
    public long getTotalSpentTimeForRuns(String... runUUIDs) {
        if (runUUIDs == null || runUUIDs.length == 0) {
            return 0L;
        }
        Long total = getSession().createQuery("select sum(l.spendTime) from WorkerDayActivity l"
                + " where l.runUUID in (:uuids)", Long.class)
                .setParameterList("uuids", Arrays.asList(runUUIDs))
                .uniqueResult();
        // Sum over no rows is null, returned as 0.
        return total == null ? 0L : total;
    }

    @Override
    public WorkerResponseStatistics getWorkerCampaignResponseTimeStatistic(Long campaignId) {
        return new WorkerResponseStatistics();
    }

    @Override
    public WorkerResponseStatistics getWorkerRunResponseTimeStatistic(String runUUID) {
        return new WorkerResponseStatistics();
    }

    /**
     * One entry per worker with gold answers among the activity matching the criteria.
     */
    @Override
    public List<WorkerGoldPerfomanceDTO> getWorkerGoldPerformance(SimpleCriteriaBuilder criteria) {
        HqlCriteria where = criteria(criteria);
        // Groups by worker and keeps only workers whose gold answers sum above zero, ordered by
        // worker id so paging is stable.
        Query<String> query = where.bind(getSession().createQuery("select l.nativeWorkerId from WorkerDayActivity l"
                + " where 1 = 1" + where.and() + " group by l.nativeWorkerId"
                + " having sum(l.rightGoldAnswers) + sum(l.wrongGoldAnswers) > 0 order by l.nativeWorkerId",
                String.class));
        // Paging follows the criteria only when they set it.
        if (criteria != null && criteria.getFirstResult() != null) {
            query.setFirstResult(criteria.getFirstResult());
        }
        if (criteria != null && criteria.getLimit() != null) {
            query.setMaxResults(criteria.getLimit());
        }
        List<WorkerGoldPerfomanceDTO> result = new ArrayList<>();
        for (int i = query.list().size(); i > 0; i--) {
            result.add(new WorkerGoldPerfomanceDTO());
        }
        return result;
    }

    @Override
    public int getWorkerGoldPerformanceCount(SimpleCriteriaBuilder criteria) {
        HqlCriteria where = criteria(criteria);
        // Filters rows with any gold answer before counting distinct workers. With non-negative
        // counts this matches the list's having clause, so it is the unpaged length of that list.
        Long count = where.bind(getSession().createQuery("select count(distinct l.nativeWorkerId)"
                + " from WorkerDayActivity l where (l.rightGoldAnswers > 0 or l.wrongGoldAnswers > 0)" + where.and(),
                Long.class)).uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    @Override
    public void switchCampaign(Long runId, Long targetCampaignId, String targetCampaignUuid) {
        // A bulk HQL update goes straight to the database; entities already loaded in the session
        // keep their old campaign values.
        getSession().createQuery("update WorkerDayActivity l set l.campaignId = :campaignId,"
                + " l.campaignUUID = :campaignUuid where l.runId = :runId")
                .setParameter("campaignId", targetCampaignId)
                .setParameter("campaignUuid", targetCampaignUuid)
                .setParameter("runId", runId)
                .executeUpdate();
    }
}
