/*
 * One stored range of numbers with startNum and endNum bounds, linked lazily to the Country it
 * belongs to; the id is generated by the database.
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
 * A range of IP addresses located in a country.
 */
@Entity
public class CountryGeoIp implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Boxed Long bounds start null, so code that compares ranges must check them before unboxing.
	 */
	private Long endNum;

	private Long startNum;

	/**
	 * Lazy, so reading the country's fields outside an open persistence context can fail.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Country country;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getEndNum() {
		return endNum;
	}

	public void setEndNum(Long endNum) {
		this.endNum = endNum;
	}

	public Long getStartNum() {
		return startNum;
	}

	public void setStartNum(Long startNum) {
		this.startNum = startNum;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}
}
