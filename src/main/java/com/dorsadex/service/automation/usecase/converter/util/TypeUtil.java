/*
 * Holds a fixed registry from each DTO class to the converter that turns it into its model entity,
 * so generic code can find a converter from a class object alone. The static initializer fills the
 * registry once, and after that it is only read through getConverter. Each converter is one
 * instance shared by every caller that asks for the same class, so any state a converter kept
 * would be seen by all of them.
 */
package com.dorsadex.service.automation.usecase.converter.util;

import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.AnswerConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.AnswerTypeConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.BusinessRuleConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.BusinessRuleTemplateConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.BusinessRuleTemplateParamConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.CampaignConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.CampaignMapConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.CompositeWorkSettingConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.MachineConfigConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.MachineWorkSettingConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.QuestionConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.TemplateConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.WorkCategoryConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.WorkSettingConverter;
import com.dorsadex.service.automation.usecase.converter.handler.impl.WorkSettingItemConverter;
import com.dorsadex.service.automation.usecase.model.AnswerDTO;
import com.dorsadex.service.automation.usecase.model.AnswerTypeDTO;
import com.dorsadex.service.automation.usecase.model.BusinessRuleDTO;
import com.dorsadex.service.automation.usecase.model.BusinessRuleTemplateDTO;
import com.dorsadex.service.automation.usecase.model.BusinessRuleTemplateParamDTO;
import com.dorsadex.service.automation.usecase.model.CampaignDTO;
import com.dorsadex.service.automation.usecase.model.CampaignMapDTO;
import com.dorsadex.service.automation.usecase.model.CompositeWorkSettingDTO;
import com.dorsadex.service.automation.usecase.model.MachineConfigDTO;
import com.dorsadex.service.automation.usecase.model.MachineWorkSettingDTO;
import com.dorsadex.service.automation.usecase.model.QuestionDTO;
import com.dorsadex.service.automation.usecase.model.TemplateDTO;
import com.dorsadex.service.automation.usecase.model.WorkCategoryDTO;
import com.dorsadex.service.automation.usecase.model.WorkSettingDTO;
import com.dorsadex.service.automation.usecase.model.WorkSettingItemDTO;

import java.util.HashMap;
import java.util.Map;

public class TypeUtil {

    /**
     * The private constructor leaves the static lookup as the only way to use this class.
     */
    private TypeUtil() {
    }

    /**
     * Keys are raw Class objects and values are raw IConverter, so callers get no type checking
     * and must cast the result to the matching generic converter.
     */
    private static Map<Class, IConverter> converterMap = new HashMap<>();

    static {
        // Fifteen DTO classes are registered here. A DTO class with no entry here gets null from
        // getConverter.
        converterMap.put(AnswerDTO.class, new AnswerConverter());
        converterMap.put(AnswerTypeDTO.class, new AnswerTypeConverter());
        converterMap.put(BusinessRuleDTO.class, new BusinessRuleConverter());
        converterMap.put(BusinessRuleTemplateDTO.class, new BusinessRuleTemplateConverter());
        converterMap.put(BusinessRuleTemplateParamDTO.class, new BusinessRuleTemplateParamConverter());
        converterMap.put(CampaignDTO.class, new CampaignConverter());
        converterMap.put(CampaignMapDTO.class, new CampaignMapConverter());
        converterMap.put(CompositeWorkSettingDTO.class, new CompositeWorkSettingConverter());
        converterMap.put(MachineConfigDTO.class, new MachineConfigConverter());
        converterMap.put(MachineWorkSettingDTO.class, new MachineWorkSettingConverter());
        converterMap.put(TemplateDTO.class, new TemplateConverter());
        converterMap.put(WorkCategoryDTO.class, new WorkCategoryConverter());
        converterMap.put(WorkSettingDTO.class, new WorkSettingConverter());
        converterMap.put(WorkSettingItemDTO.class, new WorkSettingItemConverter());
        converterMap.put(QuestionDTO.class, new QuestionConverter());
    }

    /**
     * The lookup is exact class equality in a HashMap, so a subclass of a registered DTO, an
     * unregistered class or null all return null instead of throwing. For example,
     * getConverter(WorkSettingDTO.class) returns the shared WorkSettingConverter, while
     * getConverter(String.class) returns null.
     */
    public static IConverter getConverter(Class tClass) {
        return converterMap.get(tClass);
    }
}
