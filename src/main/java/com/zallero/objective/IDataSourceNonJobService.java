package com.zallero.objective;

import com.zallero.objective.impl.DataSourceNonJobService;
import com.zallero.objective.model.DataSourceRunContext;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.Run;

import java.util.List;
import java.util.Map;

/**
 * Creates runs from data sources and validates data-source rules.
 */
public interface IDataSourceNonJobService {

    /**
     * Builds a Run of the type described by the context.
     */
    public Run createTypedRun(DataSourceRunContext context);

    /**
     * Validates rule from Data Sources section without saving its
     * 
     * @param context
     * @param allSources
     * @param questionParseSettings
     * @param firstLineRow
     * @param autoMapping
     * @return
     */
    Map<String, Object> validate(ParsingCVSFileSource context, List<ParsingCVSFileSource> allSources,
            DataSourceNonJobService.CampaignDataSourceParameters questionParseSettings, String firstLineRow, boolean autoMapping);

}
