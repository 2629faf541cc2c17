/*
 * Checks the proxy settings of machine campaign sources and reads those sources and their run ids.
 * A campaign is validated either by id or as an object. For a composite campaign each machine
 * step's source is checked, while a plain machine campaign checks its own source. isProxyValid
 * decides in stages: first whether any field is filled, then whether the fields come in pairs, and
 * last whether a live request through the proxy succeeds. It returns the names of the fields to
 * blame. validateWithEmailNotification wraps the whole check and mails a notice when the check
 * fails.
 */
package com.zallero.requester.service.usecase.impl;

import com.zallero.account.model.User;
import com.zallero.crowdcontrol.properties.ProxyCheckProperties;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.model.ProxySettings;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.usecase.IMachineSourceService;
import com.zallero.requester.util.MailSender;
import com.zallero.dorsadex.repository.usecase.IMachineCampaignSourceRepository;
import com.zallero.dorsadex.repository.usecase.IMachineConfigRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for Machine Campaign Source.
 * 
 * @see MachineCampaignSource
 * 
 */
@Service
@Transactional
public class MachineSourceService extends BaseService<MachineCampaignSource, Long> implements IMachineSourceService {

    private static final Logger logger = LoggerFactory.getLogger(MachineSourceService.class);

    @Autowired
    private IMachineCampaignSourceRepository machineSourceRepository;

    @Autowired
    private IMachineConfigRepository machineConfigRepository;

    /**
     * The qualifier picks the bean named mailSenderService when several MailSender beans exist.
     */
    @Autowired
    @Qualifier("mailSenderService")
    private MailSender mailSender;

    @Autowired
    private ICampaignService campaignService;

    /**
     * Supplies the target IP and the connect timeout used by the live proxy request.
     */
    @Autowired
    private ProxyCheckProperties proxyCheckProperties;

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<MachineCampaignSource> getNotDeletedMachineSources() {
        return machineSourceRepository.findByProperty("deleted", false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public MachineCampaignSource getByRunId(Long runId) {
        return machineSourceRepository.getByRunId(runId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public boolean hasMachineConfigs(Long machineSourceId) {
        // Counts only non-deleted machine configs whose source has this id, so a source whose
        // configs are all soft-deleted reports false.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("source.id", machineSourceId);
        map.put("deleted", false);
        return machineConfigRepository.countByProperties(map) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IGenericRepository<MachineCampaignSource, Long> getRepository() {
        return machineSourceRepository;
    }

    @Transactional(readOnly = true)
    @Override
    public List<String> validateBusinessProcessMachineStepsProxy(Long campaignId) {
        // Reloads the campaign by id, so a missing id gives null and the overload below returns an
        // empty list.
        Campaign campaign = campaignService.getById(campaignId);
        return validateBusinessProcessMachineStepsProxy(campaign);
    }

    @Transactional(readOnly = true)
    @Override
    public List<String> validateBusinessProcessMachineStepsProxy(Campaign campaign) {
        List<String> result = new ArrayList<String>();
        if (campaign == null) {
            return result;
        }
        // A composite campaign yields one message per failing step, while a plain machine campaign
        // yields at most one. Any other campaign yields none.
        if (campaign.isComposite()) {
            for (CampaignMap campaignMap : campaign.getCampaignMaps()) {
                Campaign campaignStep = campaignMap.getCampaign();
                // Steps that are not machine steps, or whose source or proxy settings are missing,
                // are skipped and add nothing to the result.
                if (!campaignStep.isMachine()
                        || campaignStep.getMachineConfig().getSource() == null
                        || campaignStep.getMachineConfig().getSource().getProxySettings() == null) {
                    continue;
                }
                MachineCampaignSource campaignSource = campaignStep.getMachineConfig().getSource();
                ProxySettings proxySettings = campaignSource.getProxySettings();
                logger.debug("Validating Proxy Configuration {} for Machine Campaign Source {}", proxySettings, campaignSource.getName());
                validateFields(result, campaignSource, proxySettings);
            }
        } else if (campaign.isMachine() && campaign.getMachineConfig().getSource() != null) {
            ProxySettings settings = campaign.getMachineConfig().getSource().getProxySettings();
            String errorMessage = validateMachineCampaignSourcesProxy(settings);
            if (!StringUtils.isBlank(errorMessage)) {
                result.add(errorMessage);
            }
        }

        return result;
    }

    private void validateFields(List<String> result, MachineCampaignSource campaignSource, ProxySettings proxySettings) {
        String[] validateFields = isProxyValid(proxySettings);
        if (!ArrayUtils.isEmpty(validateFields)) {
            // The message embeds the ProxySettings object's string form, not the list of bad field
            // names that validateMachineCampaignSourcesProxy reports.
            String msg = String.format("Invalid Proxy Configuration %s for Machine Campaign Source %s", proxySettings,
                    campaignSource.getName());
            logger.error(msg);
            result.add(msg);

        }

    }

    @Override
    public String validateMachineCampaignSourcesProxy(ProxySettings settings) {
        String[] proxyValidFields = isProxyValid(settings);
        // The message is always built, but it is used only when fields were flagged, for example
        // as "Check the value of {Username,Password} fields.".
        String result = String.format("Incorrect proxy settings. Check the value of %s fields.", ArrayUtils.toString(proxyValidFields));
        // An empty string signals valid settings, and callers test for it with
        // StringUtils.isBlank.
        return !ArrayUtils.isEmpty(proxyValidFields) ? result : "";
    }

    @Override
    public boolean validateWithEmailNotification(User user, Campaign campaign) {
        // Only the campaign id is used here, so the campaign is validated as stored rather than as
        // passed in.
        List<String> messages = validateBusinessProcessMachineStepsProxy(campaign.getId());
        if (!messages.isEmpty()) {
            String configName = campaign.getTitle();
            // The user is only tested for null; the mail call receives just the campaign title.
            if (user != null) {
                sendErrorMessageToUser(configName);
            }
            return false;
        }
        return true;
    }

    @Override
    public List<Long> getRunIdsBySourceId(Long sourceId) {
        return this.machineSourceRepository.getRunIdsBySourceId(sourceId);
    }

    /**
     * Validate proxy setting for business process.
     * 
     * @param settings proxy settings for validation
     * @return names of the invalid fields, empty if proxy setting is valid
     */
    private String[] isProxyValid(ProxySettings settings) {
        // if proxy validation is disabled, then this case is valid
        if (settings == null || !settings.isValidationEnabled() || !isNotEmptyAnyProxySetting(settings)) {
            // All four fields blank, or validation switched off, counts as "no proxy" and is
            // accepted without any network call.
            return new String[] {};
        }
        // The pair checks run before the live request, so a half-filled pair is reported without
        // contacting the proxy.
        if (isProxyHostOrPortEmpty(settings)) {
            return new String[] { "Proxy Server", "Proxy Port" };
        }

        if (isProxyUserNameOrPasswordEmpty(settings)) {
            return new String[] { "Username", "Password" };
        }

        // Settings reach this point when the server/port pair and the user/password pair are each
        // either both set or both blank. With server blank, port null and user "u", password "p",
        // both pair checks pass but the request below fails at once, so all four names are
        // returned.
        if (!pingGoogleDNSViaProxy(settings)) {
            return new String[] { "Proxy Server", "Proxy Port", "Username", "Password"};
        }

        return new String[] {};
    }

    private boolean pingGoogleDNSViaProxy(ProxySettings proxySettings) {
        // This guard catches the case where server and port are both blank but credentials are
        // set; the XOR check above lets that case through.
        if (StringUtils.isBlank(proxySettings.getServer()) || proxySettings.getPort() == null) {
            logger.error("Unable to connect via proxy. Proxy server or port is not set.");
            return false;
        }
        // The request targets port 53 on the configured IP through the proxy, and any response at
        // all counts as reachable.
        HttpHost target = new HttpHost(proxyCheckProperties.getProxyCheckDnsIp(), 53);
        HttpHost proxy = new HttpHost(proxySettings.getServer(), proxySettings.getPort());

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The credentials are scoped to the proxy's own host and port, so they are offered only to
        // the proxy. Blank username and password are still registered.
        credentialsProvider.setCredentials(new AuthScope(proxy.getHostName(), proxy.getPort()),
                new UsernamePasswordCredentials(proxySettings.getUsername(), proxySettings.getPassword()));

        CloseableHttpClient client = HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider).build();
        try {
            // The timeout property is parsed inside the try block, so a non-numeric value is
            // caught and reported as a failed proxy check.
            RequestConfig config = RequestConfig.custom().setProxy(proxy)
                    .setConnectTimeout(Integer.valueOf(proxyCheckProperties.getConnectionTimeout())).build();
            HttpGet get = new HttpGet("/");
            get.setConfig(config);
            CloseableHttpResponse response = null;
            try {
                response = client.execute(target, get);
                // The body is consumed before the response is closed; the status code is never
                // inspected.
                EntityUtils.consume(response.getEntity());
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a timeout, refused connection, auth rejection or parse error,
            // marks the proxy as unusable rather than propagating.
            logger.error("Unable to connect via proxy. {}", ex.getMessage(), ex);
            return false;
        } finally {
            try {
                // The client is closed even when the catch has already chosen to return false; a
                // close failure is only logged.
                client.close();
            } catch (IOException ex) {
                logger.error("Unable to close proxy HTTP connection. {}", ex.getMessage(), ex);
            }
        }
        return true;
    }

    private boolean isProxyHostOrPortEmpty(ProxySettings proxySettings) {
        // True only when exactly one of server and port is set, so both blank or both set pass
        // this check.
        return StringUtils.isBlank(proxySettings.getServer()) && proxySettings.getPort() != null || !StringUtils.isBlank(proxySettings.getServer()) && proxySettings.getPort() == null;
    }

    private boolean isProxyUserNameOrPasswordEmpty(ProxySettings proxySettings) {
        // Works the same way as the server/port check: true only when exactly one of username and
        // password is blank.
        return StringUtils.isBlank(proxySettings.getUsername()) && !StringUtils.isBlank(proxySettings.getPassword())
                || !StringUtils.isBlank(proxySettings.getUsername()) && StringUtils.isBlank(proxySettings.getPassword());
    }

    private boolean isNotEmptyAnyProxySetting(ProxySettings proxySettings) {
        return StringUtils.isNotBlank(proxySettings.getServer()) || StringUtils.isNotBlank(proxySettings.getUsername())
                || StringUtils.isNotBlank(proxySettings.getPassword()) || proxySettings.getPort() != null;
    }

    private void sendErrorMessageToUser(String configName) {
        boolean isSent = mailSender.sendProxyValidationErrorMessageToUser(configName);
        // A failed send is only logged, and the validation result does not change.
        if (!isSent) {
            logger.error("Notification message wasn't send. Try to reconfigure mail server.");
        }

    }

}
