/*
 * Exposes UI feature flags under the bean name featureFlags; its one flag, the new result tab,
 * stays off unless the property sets it.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("featureFlags")
public class FeatureFlagProperties {

    @Value("${new.ui.result.tab:false}")
    private boolean newResultTab;

    public boolean isNewResultTab() {
        return newResultTab;
    }
}
