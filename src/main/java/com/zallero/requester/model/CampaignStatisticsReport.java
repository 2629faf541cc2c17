/*
 * Holds one stored report of a campaign's run statistics: counts of workers, answers and
 * questions, the amounts spent, the period and status, and the runs it covers. Per-user spending
 * hangs off it through CampaignStatisticsReportUser rows that own the link. Reports combined into
 * this one are held only in memory, in a transient list that is not written to the database.
 * getFirstRun picks the earliest started run from the linked runs, preferring runs that have a
 * start date.
 */
package com.zallero.requester.model;

import com.zallero.requester.model.enums.CampaignStatisticsReportStatus;
import com.zallero.requester.model.enums.CampaignStatisticsReportType;
import com.zallero.requester.model.enums.EnvironmentEnum;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Cost and work statistics of a campaign's runs.
 */
@Entity
public class CampaignStatisticsReport implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored by constant name, as are environment and status, so renaming a constant breaks rows
	 * already saved.
	 */
	@Enumerated(EnumType.STRING)
	private CampaignStatisticsReportType reportType;

	/**
	 * A plain id, not a mapped relation, so nothing loads or checks the parent report
	 * automatically.
	 */
	private Long parentReportId;

	private String campaignName;

	/**
	 * TIMESTAMP keeps both date and time of day; the same holds for startDate and endDate.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date startDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date endDate;

	/**
	 * Boxed Long counters such as this one start null, while the primitive long counters start at
	 * 0, so callers reading these getters must handle null.
	 */
	private Long ccUnitsCount;

	private long workerCount;

	private long accepted;

	private long rejected;

	private Long hitCount;

	private Long completedGoldQuestionCount;

	private Long completedQuestionCount;

	private Long questionCount;

	private Long goldQuestionCount;

	/**
	 * BigDecimal keeps amount exact, while liability, reward and bonus are Double and can carry
	 * rounding error in sums.
	 */
	private BigDecimal amount;

	private Double liability;

	private Double reward;

	private Double bonus;

	@Enumerated(EnumType.STRING)
	private EnvironmentEnum environment;

	@Enumerated(EnumType.STRING)
	private CampaignStatisticsReportStatus status;

	/**
	 * Inverse side of CampaignStatisticsReportUser.report; rows are linked through that field, not
	 * through this set.
	 */
	@OneToMany(mappedBy = "report")
	private Set<CampaignStatisticsReportUser> reportUsers = new HashSet<>();

	private long countRuns;

	private long bonusCount;

	/**
	 * Many-to-many through a join table; getFirstRun iterates it, which loads every linked run.
	 */
	@ManyToMany
	private Set<Run> runs = new HashSet<>();

	private long goldAnswerCount;

	private long submitted;

	/**
	 * Not persisted: after the report is loaded again this list is empty, and anything put here is
	 * never saved.
	 */
	@Transient
	private List<CampaignStatisticsReport> aggregatedReports = new ArrayList<>();

	/**
	 * A bare id, alongside campaignName, so the report keeps no mapped relation to the campaign.
	 */
	private Long campaignId;

	private boolean includeDeletedRuns;

	private String uuid;

	private boolean reportSent;

	private boolean includeMainRuns;

	private boolean includeQualifications;

	/**
	 * The earliest started run of the report.
	 */
	public Run getFirstRun() {
		// Example with runs visited as A (no start), B (day 5), C (day 3): A is taken first, B
		// replaces it because A has no date, and C replaces B as earlier. With no runs the result
		// is null.
		Run first = null;
		for (Run run : runs) {
			// A run without a start date never replaces the current pick. When no run has a date,
			// the first one visited wins, and a HashSet gives no fixed visiting order.
			if (first == null || (run.getStartDate() != null
					&& (first.getStartDate() == null || run.getStartDate().before(first.getStartDate())))) {
				first = run;
			}
		}
		return first;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public CampaignStatisticsReportType getReportType() {
		return reportType;
	}

	public void setReportType(CampaignStatisticsReportType reportType) {
		this.reportType = reportType;
	}

	public Long getParentReportId() {
		return parentReportId;
	}

	public void setParentReportId(Long parentReportId) {
		this.parentReportId = parentReportId;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Long getCcUnitsCount() {
		return ccUnitsCount;
	}

	public void setCcUnitsCount(Long ccUnitsCount) {
		this.ccUnitsCount = ccUnitsCount;
	}

	public long getWorkerCount() {
		return workerCount;
	}

	public void setWorkerCount(long workerCount) {
		this.workerCount = workerCount;
	}

	public long getAccepted() {
		return accepted;
	}

	public void setAccepted(long accepted) {
		this.accepted = accepted;
	}

	public long getRejected() {
		return rejected;
	}

	public void setRejected(long rejected) {
		this.rejected = rejected;
	}

	public Long getHitCount() {
		return hitCount;
	}

	public void setHitCount(Long hitCount) {
		this.hitCount = hitCount;
	}

	public Long getCompletedGoldQuestionCount() {
		return completedGoldQuestionCount;
	}

	public void setCompletedGoldQuestionCount(Long completedGoldQuestionCount) {
		this.completedGoldQuestionCount = completedGoldQuestionCount;
	}

	public Long getCompletedQuestionCount() {
		return completedQuestionCount;
	}

	public void setCompletedQuestionCount(Long completedQuestionCount) {
		this.completedQuestionCount = completedQuestionCount;
	}

	public Long getQuestionCount() {
		return questionCount;
	}

	public void setQuestionCount(Long questionCount) {
		this.questionCount = questionCount;
	}

	public Long getGoldQuestionCount() {
		return goldQuestionCount;
	}

	public void setGoldQuestionCount(Long goldQuestionCount) {
		this.goldQuestionCount = goldQuestionCount;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Double getLiability() {
		return liability;
	}

	public void setLiability(Double liability) {
		this.liability = liability;
	}

	public Double getReward() {
		return reward;
	}

	public void setReward(Double reward) {
		this.reward = reward;
	}

	public Double getBonus() {
		return bonus;
	}

	public void setBonus(Double bonus) {
		this.bonus = bonus;
	}

	public EnvironmentEnum getEnvironment() {
		return environment;
	}

	public void setEnvironment(EnvironmentEnum environment) {
		this.environment = environment;
	}

	public CampaignStatisticsReportStatus getStatus() {
		return status;
	}

	public void setStatus(CampaignStatisticsReportStatus status) {
		this.status = status;
	}

	public Set<CampaignStatisticsReportUser> getReportUsers() {
		return reportUsers;
	}

	public void setReportUsers(Set<CampaignStatisticsReportUser> reportUsers) {
		this.reportUsers = reportUsers;
	}

	public long getCountRuns() {
		return countRuns;
	}

	public void setCountRuns(long countRuns) {
		this.countRuns = countRuns;
	}

	public long getBonusCount() {
		return bonusCount;
	}

	public void setBonusCount(long bonusCount) {
		this.bonusCount = bonusCount;
	}

	public Set<Run> getRuns() {
		return runs;
	}

	public void setRuns(Set<Run> runs) {
		this.runs = runs;
	}

	public long getGoldAnswerCount() {
		return goldAnswerCount;
	}

	public void setGoldAnswerCount(long goldAnswerCount) {
		this.goldAnswerCount = goldAnswerCount;
	}

	public long getSubmitted() {
		return submitted;
	}

	public void setSubmitted(long submitted) {
		this.submitted = submitted;
	}

	public List<CampaignStatisticsReport> getAggregatedReports() {
		return aggregatedReports;
	}

	public void setAggregatedReports(List<CampaignStatisticsReport> aggregatedReports) {
		this.aggregatedReports = aggregatedReports;
	}

	public Long getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Long campaignId) {
		this.campaignId = campaignId;
	}

	public boolean isIncludeDeletedRuns() {
		return includeDeletedRuns;
	}

	public void setIncludeDeletedRuns(boolean includeDeletedRuns) {
		this.includeDeletedRuns = includeDeletedRuns;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isReportSent() {
		return reportSent;
	}

	public void setReportSent(boolean reportSent) {
		this.reportSent = reportSent;
	}

	public boolean isIncludeMainRuns() {
		return includeMainRuns;
	}

	public void setIncludeMainRuns(boolean includeMainRuns) {
		this.includeMainRuns = includeMainRuns;
	}

	public boolean isIncludeQualifications() {
		return includeQualifications;
	}

	public void setIncludeQualifications(boolean includeQualifications) {
		this.includeQualifications = includeQualifications;
	}
}
