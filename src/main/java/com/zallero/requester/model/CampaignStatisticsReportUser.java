/*
 * Records how much one user spent within one statistics report. Both sides are lazy many-to-one
 * links, and this row owns the relation that the report's reportUsers set mirrors.
 */
package com.zallero.requester.model;

import com.zallero.account.model.User;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A user's share of a statistics report.
 */
@Entity
public class CampaignStatisticsReportUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side of CampaignStatisticsReport.reportUsers; set this field to attach the row to a
	 * report.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private CampaignStatisticsReport report;

	@ManyToOne(fetch = FetchType.LAZY)
	private User user;

	/**
	 * A primitive double, so it reads 0 until set and never null.
	 */
	private double spentAmount;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public CampaignStatisticsReport getReport() {
		return report;
	}

	public void setReport(CampaignStatisticsReport report) {
		this.report = report;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public double getSpentAmount() {
		return spentAmount;
	}

	public void setSpentAmount(double spentAmount) {
		this.spentAmount = spentAmount;
	}
}
