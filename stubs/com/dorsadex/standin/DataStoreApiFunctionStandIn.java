// Stand-in for the ds-api package of the data-store database (the database functions that
// DataStoreApiService calls). Of that package only dsapi_automation_stat_combine_latest_data is
// called; this bean creates it in the data-store database at start. The function re-makes the
// target table with the latest automation job record of each campaign and model (the records of
// the WFML_Job_Data data store) that was started or updated within the interval.
package com.dorsadex.standin;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The function answers the number of rows written to the target table. Job records without a
 * start or update time (jobs still being prepared) are left out.
 */
@Component
public class DataStoreApiFunctionStandIn {

	private static final Logger logger = LoggerFactory.getLogger(DataStoreApiFunctionStandIn.class);

	private static final String LAST_ACTIVITY = "COALESCE(NULLIF(j.lastupdated, ''''), NULLIF(j.startdate, ''''))::timestamp";

	private static final String COMBINE_AUTOMATION_STAT_FUNCTION =
			"CREATE OR REPLACE FUNCTION dsapi_automation_stat_combine_latest_data(i_target_table text, i_interval text)\n"
			+ "RETURNS integer AS $$\n"
			+ "DECLARE\n"
			+ "  v_rows integer;\n"
			+ "BEGIN\n"
			+ "  EXECUTE format('DROP TABLE IF EXISTS %I', i_target_table);\n"
			+ "  EXECUTE format('CREATE TABLE %I (LIKE \"WFML_Job_Data\")', i_target_table);\n"
			+ "  EXECUTE format('INSERT INTO %I SELECT DISTINCT ON (j.originalcampaignuuid, j.tags) j.*'\n"
			+ "      || ' FROM \"WFML_Job_Data\" j WHERE " + LAST_ACTIVITY + " >= now() - CAST($1 AS interval)'\n"
			+ "      || ' ORDER BY j.originalcampaignuuid, j.tags, " + LAST_ACTIVITY + " DESC, j.\"WFML_Job_Data_id\" DESC',\n"
			+ "      i_target_table) USING i_interval;\n"
			+ "  GET DIAGNOSTICS v_rows = ROW_COUNT;\n"
			+ "  RETURN v_rows;\n"
			+ "END;\n"
			+ "$$ LANGUAGE plpgsql";

	@Autowired
	@Qualifier("jdbcTemplateDS")
	private JdbcTemplate jdbcTemplateDS;

	@Value("${dsapi.standin.enabled:true}")
	private boolean enabled;

	@PostConstruct
	public void init() {
		if (enabled) {
			jdbcTemplateDS.execute(COMBINE_AUTOMATION_STAT_FUNCTION);
			logger.info("DataStoreApiFunctionStandIn created dsapi_automation_stat_combine_latest_data");
		}
	}
}
