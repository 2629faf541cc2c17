/*
 * Decides whether the automation use cases should run for the configured version, using one STRING
 * preference that lists the versions already processed. isEnabled returns true when the preference
 * does not exist yet or when the configured version is not among its entries. updateVersionIfNeed
 * records the configured version, creating the preference on first use or appending to it later.
 * After updateVersionIfNeed has run, isEnabled returns false for the same configured version.
 */
package com.dorsadex.service.automation.usecase.preference;

import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceTypeEnum;
import com.zallero.dorsadex.repository.account.impl.PreferenceRepository;
import com.dorsadex.service.config.properties.AutomationUseCaseProperties;

import java.util.Arrays;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomationPreferenceService {
    private static final String AUTOMATION_USE_WF_VERSION = "AUTOMATION_USE_CASES_WF_VERSION";
    private final AutomationUseCaseProperties automationUseCaseProperties;
    private final PreferenceRepository preferenceRepository;

    @Autowired
    public AutomationPreferenceService(AutomationUseCaseProperties automationUseCaseProperties, PreferenceRepository preferenceRepository) {
        this.automationUseCaseProperties = automationUseCaseProperties;
        this.preferenceRepository = preferenceRepository;
    }

    public boolean isEnabled() {
        Preference wfVersionPreference = preferenceRepository.getByProperty("key", AUTOMATION_USE_WF_VERSION);
        // The preference is looked up by its 'key' property; if none exists, no version has been
        // recorded yet, so the automation is allowed to run.
        if (wfVersionPreference == null) return true;
        // the preference holds the already processed versions separated by ';'
        String[] versions = wfVersionPreference.getStringValue().split(";");
        // Each entry is compared to the configured version exactly and case-sensitively; with
        // "1.0;1.1" stored and "1.1" configured a match is found, so isEnabled returns false.
        Optional<String> actualVersion = Arrays.stream(versions)
                .filter(version -> version.equals(automationUseCaseProperties.getAutomationUseCaseVersion()))
                .findFirst();
        return !actualVersion.isPresent();
    }

    public void updateVersionIfNeed() {
        Preference wfVersionPreference = preferenceRepository.getByProperty("key", AUTOMATION_USE_WF_VERSION);
        if (wfVersionPreference != null) {
            // Compares the whole stored string, not its separate entries: with "1.0" stored and
            // "1.1" configured, the value becomes "1.0;1.1".
            if (!wfVersionPreference.getStringValue().equals(automationUseCaseProperties.getAutomationUseCaseVersion())) {
                preferenceRepository.saveOrUpdate(wfVersionPreference(wfVersionPreference));
            }
        } else {
            preferenceRepository.saveOrUpdate(wfVersionPreference());
        }
    }

    /**
     * Changes the given preference in place, appending ';' and the configured version to its
     * value, and returns the same object.
     */
    private Preference wfVersionPreference(final Preference wfVersionPreference) {
        wfVersionPreference.setStringValue(wfVersionPreference.getStringValue() + ";" + automationUseCaseProperties.getAutomationUseCaseVersion());
        return wfVersionPreference;
    }

    /**
     * First record: the value is just the configured version with no separator, typed STRING and
     * stored under the shared key.
     */
    private Preference wfVersionPreference() {
        Preference preference = new Preference();
        preference.setStringValue(automationUseCaseProperties.getAutomationUseCaseVersion());
        preference.setKey(AUTOMATION_USE_WF_VERSION);
        preference.setType(PreferenceTypeEnum.STRING);
        return preference;
    }
}
