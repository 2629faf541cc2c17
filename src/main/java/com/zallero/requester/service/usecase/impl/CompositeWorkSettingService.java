/*
 * Manages composite work settings together with the campaigns attached to them. Deletion is
 * allowed only when no campaign references the setting and, for automation categories, no
 * automation config uses it. The setting's own campaign is then soft-deleted. Copying clones both
 * the setting and its campaign and saves them through saveWithCampaign. The enable and disable
 * methods reload each setting before changing it and report the names they changed. Every save
 * ends in the inherited save, so blank settings resolve to the stored blank record.
 */
package com.zallero.requester.service.usecase.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.CompositeWorkSettingMeta;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.task.IAutomationConfigService;
import com.zallero.requester.service.usecase.ICompositeWorkSettingService;
import com.zallero.dorsadex.repository.usecase.ICompositeWorkSettingRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CompositeWorkSettingService extends AbstractWorkSettingService<CompositeWorkSetting> implements ICompositeWorkSettingService {
    @Autowired
    private ICompositeWorkSettingRepository compositeWorkSettingRepository;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IAutomationConfigService automationConfigService;

    @Override
    public boolean delete(Long wsId) {
        // The setting is loaded before the row is deleted, so its category and campaign can still
        // be read afterwards.
        CompositeWorkSetting compositeWorkSetting = compositeWorkSettingRepository.getById(wsId);

        SimpleCriteriaBuilder scb = new SimpleCriteriaBuilder();
        // Any campaign whose compositeWorkSetting id matches blocks deletion.
        scb.add(com.zallero.repository.SimpleCriteriaBuilder.Expression.forName("compositeWorkSetting.id").eq(wsId));
        List<Campaign> campaigns = campaignService.findByCriteria(scb);
        boolean canBeDeleted = campaigns.isEmpty();
        // Only automation-category settings are also checked against automation configs. The check
        // runs only while no campaign has already blocked deletion.
        if (compositeWorkSetting.getCategory().isAutomation() && canBeDeleted) {
            List<AutomationConfig> automationConfigs = automationConfigService.findByUseCaseId(compositeWorkSetting.getId());
            canBeDeleted = automationConfigs.isEmpty();
        }
        boolean result = false;
        if (canBeDeleted) {
            compositeWorkSettingRepository.delete(wsId);
            // The setting's own campaign is not removed. It is marked deleted and saved after the
            // setting row is gone.
            Campaign campaign = compositeWorkSetting.getCampaign();
            if (campaign != null) {
                campaign.deleteSoftly();
                campaignService.save(campaign);
            }
            result = true;
        }
        return result;
    }

    @Override
    public CompositeWorkSetting saveWithCampaign(CompositeWorkSetting ws) {
        // The campaign is saved first with its workflow flagged valid. The setting then goes
        // through save, so a blank setting returns the stored blank record rather than the
        // argument.
        if (ws.getCampaign() != null) {
            ws.getCampaign().setValidWorkflow(true);
            campaignService.save(ws.getCampaign());
        }
        return save(ws);
    }

    @Override
    public CompositeWorkSetting copy(final Long workSettingId, final String copyName) {
        CompositeWorkSetting ws = getById(workSettingId);
        // The clone's campaign is flagged as a work-setting base and stored via
        // saveClonedCampaign. The instance that call returns replaces the one on the copy before
        // the copy is renamed and saved.
        CompositeWorkSetting wsCopy = ws.clone();
        Campaign campaign = wsCopy.getCampaign();
        if (campaign != null) {
            campaign.setWorkSettingBase(true);
            campaign = campaignService.saveClonedCampaign(campaign);
            wsCopy.setCampaign(campaign);
        }
        wsCopy.setName(copyName);
        return saveWithCampaign(wsCopy);
    }

    @Override
    @Transactional(readOnly = true)
    public CompositeWorkSetting getByPublicId(String publicId) {
        return compositeWorkSettingRepository.getByProperty("publicId", publicId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<CompositeWorkSetting> getCompositeWorkSettingsWithCampaigns(SimpleCriteriaBuilder criteriaBuilder) {
        return compositeWorkSettingRepository.getCompositeWorkSettingsWithCampaigns(criteriaBuilder);
    }

    @Override
    public List<String> disableWorkSettings(List<CompositeWorkSetting> workSettings) {
        List<String> disabledWorkSettingNames = new ArrayList<>();
        for (CompositeWorkSetting workSetting : workSettings) {
            // Only settings that are currently enabled change. Each is reloaded by id and the
            // reloaded instance is modified, not the passed object. Its name is added to the
            // returned list.
            if (workSetting.isEnabled()) {
                CompositeWorkSetting modifiableSetting = getById(workSetting.getId());
                modifiableSetting.setEnabled(false);
                save(modifiableSetting);
                disabledWorkSettingNames.add(workSetting.getName());
            }
        }
        return disabledWorkSettingNames;
    }

    @Override
    public List<String> enableWorkSettings(List<CompositeWorkSetting> workSettings) {
        List<String> enabledNames = new ArrayList<>();
        for (CompositeWorkSetting workSetting : workSettings) {
            WorkCategory workCategory = workSetting.getCategory();
            // A setting is enabled only if it is disabled and its category is enabled. For
            // example, a disabled setting in a disabled category stays disabled and is not listed.
            if (!workSetting.isEnabled() && workCategory.isEnabled()) {
                CompositeWorkSetting modifiableSetting = getById(workSetting.getId());
                modifiableSetting.setEnabled(true);
                save(modifiableSetting);
                enabledNames.add(workSetting.getName());
            }
        }
        return enabledNames;
    }

    @SuppressWarnings("unchecked")
    @Override
    @Transactional(readOnly = true)
    public List<CompositeWorkSetting> getAutomationWorkSettings() {
        // Selects settings that are not deleted, are enabled and are last in their version chain,
        // and whose category is not deleted, enabled and marked automation.
        SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance()
                .add(Expression.forName(CompositeWorkSettingMeta.category().deleted()).eq(false))
                .add(Expression.forName(CompositeWorkSettingMeta.category().enabled()).eq(true))
                .add(Expression.forName(CompositeWorkSettingMeta.category().automation()).eq(true))
                .add(Expression.forName("deleted").eq(false))
                .add(Expression.forName("enabled").eq(true))
                .add(Expression.forName(CompositeWorkSettingMeta.version().lastInChain()).eq(true));
        return compositeWorkSettingRepository.findAll(builder);
    }

    @Override
    protected IGenericRepository<CompositeWorkSetting, Long> getRepository() {
        return compositeWorkSettingRepository;
    }
}
