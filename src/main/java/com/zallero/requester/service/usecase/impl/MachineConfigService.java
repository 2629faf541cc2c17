/*
 * Stores and edits machine configs and assembles their content. Save swaps missing or blank
 * templates and work settings for the stored blank ones and rebuilds the included-config set from
 * the content. Delete soft-deletes a config only when nothing uses it and removes its campaigns.
 * Inclusion handling parses content as a Web-Harvest scraper configuration to collect
 * include-config codes, following them recursively with cycle detection. Content generation first
 * fills {{key}} parameters from the config's JSON, then renders the result with Freemarker unless
 * the type is BASIC.
 */
package com.zallero.requester.service.usecase.impl;

import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.MachineConfigMeta;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.MachineWorkSettingType;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.template.IFreemarkerTemplateService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.requester.service.usecase.IMachineWorkSettingService;
import com.zallero.requester.service.usecase.MachineConfigTagUsage;
import com.zallero.requester.service.usecase.util.TagUsageExtractor;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.dorsadex.repository.usecase.IMachineConfigRepository;
import com.zallero.dorsadex.utils.TemplateUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.webharvest.definition.IElementDef;
import org.webharvest.definition.ScraperConfiguration;
import org.webharvest.definition.WebHarvestPluginDef;

@Service
@Transactional
public class MachineConfigService extends BaseService<MachineConfig, Long> implements IMachineConfigService {
  private static final Logger logger = LoggerFactory.getLogger(MachineConfigService.class);

  /**
   * Matches {{key}}, where key is word characters and dots. For example, {{site.url}} captures
   * site.url; the reluctant quantifier keeps adjacent parameters apart.
   */
  private static final Pattern PARAM_PATTERN = Pattern.compile("\\{\\{([\\w\\.]*?)\\}\\}");
  /**
   * Matches ${name} and captures everything up to the first closing brace.
   */
  private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(.*?)\\}");
  /**
   * Key under which the work setting's answers map is handed to Freemarker.
   */
  private static final String ANSWERS_PARAM = "answers";

  private final IMachineConfigRepository repository;
  private final ICampaignService campaignService;
  private final ITemplateService templateService;
  private final IMachineWorkSettingService machineUseCaseService;
  private final IFreemarkerTemplateService freemarkerTemplateService;

  @Autowired
  public MachineConfigService(IMachineConfigRepository repository,
                       ICampaignService campaignService,
                       ITemplateService templateService,
                       IMachineWorkSettingService machineUseCaseService, IFreemarkerTemplateService freemarkerTemplateService) {
    this.repository = repository;
    this.campaignService = campaignService;
    this.templateService = templateService;
    this.machineUseCaseService = machineUseCaseService;
    this.freemarkerTemplateService = freemarkerTemplateService;
  }

  @Override
  public MachineConfig save(MachineConfig machineConfig) {
    // The creation date is set only on the first save, while the id is still null.
    if (machineConfig.getId() == null) {
      machineConfig.setCreationDate(new Date());
    }
    Template template = machineConfig.getTemplate();
    // A missing or blank template is replaced by the stored blank BASE_MACHINE template. A
    // non-blank one is saved first, so the config points at the instance returned by the template
    // service.
    if (template != null && !template.isBlank()) {
      template = templateService.save(template);
    } else {
      template = templateService.getBlankByType(TemplateTypeEnum.BASE_MACHINE);
    }
    machineConfig.setTemplate(template);

    MachineWorkSetting useCase = machineConfig.getMachineWorkSetting();
    // A non-blank work setting is reloaded by id, so only its id is taken from the argument. A
    // missing or blank one falls back to the shared blank setting.
    if (useCase != null && !useCase.isBlank()) {
      useCase = machineUseCaseService.getById(useCase.getId());
    } else {
      useCase = machineUseCaseService.getBlank();
    }
    machineConfig.setMachineWorkSetting(useCase);

    // Included configs are recomputed from the content's include-config codes on every save,
    // replacing whatever set the entity held. Codes with no matching config are dropped.
    Set<MachineConfig> includedConfigs = loadIncludedConfigs(machineConfig);
    machineConfig.getIncludedConfigs().clear();
    for (MachineConfig includedConfig : includedConfigs) {
      machineConfig.includeConfig(includedConfig);
    }

    return super.save(machineConfig);
  }

  @Override
  public boolean delete(Long id) {
    boolean result = false;
    // Deletion is refused when the config has run, is a business-process step, or is included by
    // another config. Otherwise it is marked deleted through save rather than removed, and the
    // campaigns found by its uuid are deleted.
    if (!repository.hasRun(id) && !repository.isBusinessProcessStep(id) && !repository.isIncluded(id)) {
      MachineConfig deletedConfig = getById(id);
      deletedConfig.setDeleted(true);
      save(deletedConfig);
      List<Campaign> campaigns = campaignService.findByConfigUuid(deletedConfig.getUuid());
      campaignService.delete(campaigns);
      result = true;
    }
    return result;
  }

  @Override
  public MachineConfig copy(final Long id, final String copyName) {
    // includedConfigs is loaded eagerly before cloning. Save still recomputes the included set
    // from the copy's content. A missing id fails the precondition with an
    // IllegalArgumentException.
    MachineConfig original = getByIdEager(id, Collections.singletonList("includedConfigs"));
    Preconditions.checkArgument(original != null, "Failed to find machine config with id '%s'", id);
    MachineConfig copy = original.clone();
    copy.setName(copyName);
    return save(copy);
  }

  @Override
  public MachineConfig copy(final String inclusionCode, final String copyName, final String content) {
    MachineConfig existingConfig = getByInclusionCode(inclusionCode);
    Preconditions.checkArgument(existingConfig != null,
        "Failed to find machine config by inclusionCode '%s'", inclusionCode);
    // The copy becomes the new head of the existing version chain: it shares the chain uuid and is
    // marked last in chain, while the existing config is marked as no longer last. Only the copy
    // is saved here.
    MachineConfig copy = existingConfig.clone();
    copy.setName(copyName);
    copy.setContent(content);
    copy.getVersion().setChainUuid(existingConfig.getVersion().getChainUuid());
    copy.getVersion().setLastInChain(true);
    existingConfig.getVersion().setLastInChain(false);
    return save(copy);
  }

  @Override
  public MachineConfig updateExistingConfigContent(final String inclusionCode, final MachineConfig config) {
    MachineConfig existingConfig = getByInclusionCode(inclusionCode);
    Preconditions.checkArgument(existingConfig != null,
        "Failed to find machine config by inclusionCode '%s'", inclusionCode);
    // Only the content and version of the passed config are applied. They are written onto the
    // config found by inclusion code, and the passed config's other fields are ignored.
    existingConfig.setContent(config.getContent());
    existingConfig.setVersion(config.getVersion());
    return save(existingConfig);
  }

  @Override
  @Transactional(readOnly = true)
  public MachineConfig getByVersionUUID(String uuid) {
    return repository.getByProperty(MachineConfigMeta.version().versionUuid(), uuid);
  }

  @Override
  @Transactional(readOnly = true)
  public Collection<MachineConfig> getNotDeletedMachineConfigs() {
    return repository.findByProperty("deleted", false);
  }

  @Override
  @Transactional(readOnly = true)
  public MachineConfig getByUUID(String uuid) {
    return repository.getByProperty("uuid", uuid);
  }

  @Override
  @Transactional(readOnly = true)
  public MachineConfig getByUUID(String uuid, String... associations) {
    return repository.getEager("uuid", uuid, associations);
  }

  @Override
  @Transactional(readOnly = true)
  public MachineConfig getByNameAndGavc(String name, String gavc) {
    MachineConfig machineConfig = null;
    // Returns the first match, or null with a logged warning when nothing matches. With several
    // matches, which one is first depends on the repository's ordering.
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("name", name);
    map.put("gavc", gavc);
    List<MachineConfig> list = repository.findByProperties(map);
    if (!list.isEmpty()) {
      machineConfig = list.get(0);
      return machineConfig;
    } else {
      logger.warn("Failed to find machine config by name and gavc {} {}", name, gavc);
      return machineConfig;
    }
  }

  @Override
  @Transactional(readOnly = true)
  public List<MachineConfig> getMachineConfigWithWorkSetting(SimpleCriteriaBuilder criteriaBuilder) {
    // The builder is cloned so that the added join and the disabled query cache do not change the
    // caller's criteria.
    SimpleCriteriaBuilder clone = criteriaBuilder.clone();
    clone.join("machineWorkSetting", "machineWorkSetting.category");
    clone.withQueryCache(false);
    return repository.findAll(clone);
  }

  @Override
  @Transactional(readOnly = true)
  public List<MachineConfig> getByTemplate(Template template) {
    return getRepository().findByProperty("template", template);
  }

  @Override
  protected IGenericRepository<MachineConfig, Long> getRepository() {
    return repository;
  }

  @Override
  @Transactional(readOnly = true)
  public Set<MachineConfig> loadIncludedConfigs(MachineConfig config) {
    // Only direct includes of this config are resolved, not includes of includes. Codes with no
    // matching config are skipped.
    Set<String> includedCodes = extractIncludedConfigCodes(config.getContent());
    Set<MachineConfig> res = new HashSet<>();
    for (String code : includedCodes) {
      MachineConfig includedConfig = repository.getByProperty("inclusionCode", code);
      if (includedConfig != null) {
        res.add(includedConfig);
      }
    }
    return res;
  }

  @Override
  @Transactional(readOnly = true)
  public Map<String, String> loadAllIncludedConfigContents(String rootCode, String rootConfig) {
    Map<String, String> res = new HashMap<>();
    // The root code is seeded in the visited set, so any include that leads back to the root
    // throws. Its map entry is removed before returning, so only included contents remain.
    res.put(rootCode, rootConfig);
    loadIncludedConfigsRecursively(rootConfig, res, Sets.newHashSet(rootCode));
    res.remove(rootCode);
    return res;
  }

  @Override
  @Transactional(readOnly = true)
  public MachineConfig getByInclusionCode(final String inclusionCode) {
    return repository.getByProperty("inclusionCode", inclusionCode);
  }

  @Override
  public void updateContentWithJsonParameters(MachineConfig config) {
    try {
      // JSON parameters are substituted before Freemarker rendering. Any failure is logged and
      // swallowed, leaving the content unchanged.
      String templateContent = replaceJsonPrameters(config);
      String resultContent = generateConfigContent(config, templateContent);
      config.setContent(resultContent);
    } catch (Exception e) {
      logger.error("Cannot update machine config #" + config.getId() + " content with json parameters", e);
    }
  }

  @Override
  @Transactional(readOnly = true)
  public List<MachineConfigTagUsage> findTagUsages(String configUUID, String tag) {
    // includedConfigs is fetched eagerly so the extractor can follow the included configs.
    MachineConfig machineConfig = getByUUID(configUUID, "includedConfigs");
    return findTagUsages(machineConfig, tag);
  }

  @Override
  @Transactional(readOnly = true)
  public List<MachineConfigTagUsage> findTagUsages(MachineConfig config, String tag) {
    return new TagUsageExtractor(config, tag).extractUsagesWithIncludedConfigs();
  }

  @Override
  @Transactional(readOnly = true)
  public List<MachineConfigTagUsage> findTagUsages(Set<MachineConfig> configs, String tag) {
    List<MachineConfigTagUsage> res = new ArrayList<>();
    for (MachineConfig config : configs) {
      // Each config in the set is scanned with extractUsages only, unlike the single-config
      // variant, which also covers included configs.
      res.addAll(new TagUsageExtractor(config, tag).extractUsages());
    }
    return res;
  }

  private String replaceJsonPrameters(MachineConfig config) {
    String templateContent = getTemplateContent(config);
    Matcher matcher = PARAM_PATTERN.matcher(templateContent);
    List<String> templateKeys = new ArrayList<>();

    // Collects distinct keys in first-seen order. For example, "{{a}} {{b}} {{a}}" yields [a, b].
    while (matcher.find()) {
      String s = matcher.group(1);
      if (!templateKeys.contains(s)) {
        templateKeys.add(matcher.group(1));
      }
    }

    // jsonParams is parsed as a string-to-string map. A key found in the template but absent from
    // the JSON is passed on with a null value.
    Map<String, String> templateParams = GsonUtils.GSON.fromJson(config.getJsonParams(),
        GsonUtils.TYPE_MAP_STRING_STRING);

    for (String key : templateKeys) {
      String paramValue = templateParams.get(key);
      templateContent = TemplateUtils.replaceTemplateParam(templateContent, key, paramValue);
    }
    return templateContent;
  }

  private String generateConfigContent(MachineConfig config, String templateContent) throws Exception {
    Map<String, Object> templateParameters = new HashMap<String, Object>();

    // Put parameters for replace
    Matcher matcher = PLACEHOLDER_PATTERN.matcher(templateContent);
    // Each ${name} is mapped to its own literal text, so Freemarker writes it back as ${name}
    // rather than resolving it.
    while (matcher.find()) {
      String param = matcher.group(1);
      templateParameters.put(param, "${" + param + "}");
    }

    MachineWorkSetting machineWorkSetting = config.getMachineWorkSetting();
    if(machineWorkSetting != null) {
      // The answers map is exposed only when the config has a work setting.
      templateParameters.put(ANSWERS_PARAM, AnswerUtils.getAnswersMap(machineWorkSetting.getAnswers()));
    }
    String result;
    // BASIC configs keep the text from the JSON step as is. Every other type, including a null
    // type, is rendered through Freemarker.
    if (config.getMachineWorkSettingType() != MachineWorkSettingType.BASIC) {
      freemarker.template.Template template = freemarkerTemplateService.getTemplate(templateContent);
      result = templateService.processTemplateIntoString(template, templateParameters);
    } else {
      result = templateContent;
    }
    return result;
  }

  private String getTemplateContent(MachineConfig config) {
    Template template = config.getTemplate();
    // A SCRAPER config without its own template borrows its work setting's template, which
    // requires that work setting to be present.
    if (template == null && config.getMachineWorkSettingType() == MachineWorkSettingType.SCRAPER) {
      template = config.getMachineWorkSetting().getTemplate();
    }
    // The borrowed template is discarded when the work setting's type differs from the config's.
    // For example, a SCRAPER config with a BASIC work setting falls back to its own content.
    if (config.getTemplate() == null
        && config.getMachineWorkSetting() != null
        && config.getMachineWorkSetting().getMachineWorkSettingType() != config.getMachineWorkSettingType()) {
      template = null;
    }
    return template != null ? template.getContent() : config.getContent();
  }

  private void loadIncludedConfigsRecursively(String config, Map<String, String> includedConfigs,
                                              Set<String> visited) {
    Set<String> includedConfigCodes = extractIncludedConfigCodes(config);

    for (String code : includedConfigCodes) {
      // visited holds the codes on the current include path, so meeting one again is a cycle. For
      // example, A includes B and B includes A, which throws for A.
      if (visited.contains(code)) {
        throw new IllegalArgumentException("Found cycle in inclusions for config '" + code + "'");
      }
      // A code already loaded through another branch is skipped. With A including B and C, and
      // both including D, D is loaded once and not treated as a cycle.
      if (includedConfigs.containsKey(code)) {
        continue;
      }
      String content = getConfigContent(code);
      includedConfigs.put(code, content);
      // The code is added before recursing and removed afterwards, so visited reflects only the
      // current path and not every code seen.
      visited.add(code);
      loadIncludedConfigsRecursively(content, includedConfigs, visited);
      visited.remove(code);
    }
  }

  private String getConfigContent(String code) {
    String content = repository.getConfigContentByInclusionCode(code);
    // An inclusion code with no stored content aborts the whole load with an
    // IllegalArgumentException naming the code.
    if (content == null) {
      throw new IllegalArgumentException("Failed to include config '" + code + "'");
    }
    return content;
  }

  @Override
  public Set<String> extractIncludedConfigCodes(String config) {
    // performance optimization
    if (!config.contains("include-config")) {
      return Collections.emptySet();
    }
    // The content is parsed as a Web-Harvest scraper configuration, and its top-level operations
    // seed the tree walk.
    ScraperConfiguration scraperConfig = WebHarvestUtil.createScraperConfigurationFromContent(config);
    List<IElementDef> operations = scraperConfig.getOperations();
    return processElementDefs(operations.toArray(new IElementDef[operations.size()]));
  }

  private Set<String> processElementDefs(IElementDef[] elementDefs) {
    Set<String> includedConfigCodes = Sets.newHashSet();
    for (IElementDef elementDef : elementDefs) {
      // Walks the element tree depth-first. An include-config plugin element contributes its code
      // attribute, and its children are not searched. Any other element is searched through its
      // operation defs. Repeated codes collapse in the set.
      if (elementDef instanceof WebHarvestPluginDef) {
        WebHarvestPluginDef def = (WebHarvestPluginDef) elementDef;
        if ("include-config".equals(def.getShortElementName())) {
          String code = def.getAttributes().get("code");
          includedConfigCodes.add(code);
        } else {
          includedConfigCodes.addAll(processElementDefs(def.getOperationDefs()));
        }
      } else {
        includedConfigCodes.addAll(processElementDefs(elementDef.getOperationDefs()));
      }
    }
    return includedConfigCodes;
  }
}
