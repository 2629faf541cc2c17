/*
 * Reads build information once at startup from the ct-git.properties resource and formats version
 * strings from it, together with a product label taken from the license context. init must run
 * before any version getter, since those getters read projectInfo.
 */
package com.zallero.requester.service.system;

import com.zallero.dorsadex.model.product.ProductLicenseContextHolder;
import com.zallero.dorsadex.model.product.ProductLicenseType;
import com.dorsadex.util.healthcheck.ProjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;

import org.springframework.stereotype.Component;

@Component
@ApplicationScoped
public class VersionReader {

  static final String SPA_FULL = "Smart Process Automation";

  static final String RPA_EXPRESS = "RPA Express";

  static final String RPA_EXPRESS_PRO = "RPA Express Pro";

  private ProjectInfo projectInfo;
  private String fullLicenseName;

  @PostConstruct
  public void init() throws IOException {
    // Try-with-resources closes the stream after readProjectInfo returns; an IOException from that
    // close propagates out of init.
    try (InputStream gitPropStream = getClass().getResourceAsStream("/ct-git.properties")) {
      this.projectInfo = com.dorsadex.util.healthcheck.VersionReader.readProjectInfo(gitPropStream);
    }
  }

  public String getFullLicenseName() {
    // The label is generated and cached on the first call; later calls reuse it unless it contains
    // RPA Express Pro.
    if (fullLicenseName == null || fullLicenseName.contains(RPA_EXPRESS_PRO)) {
      fullLicenseName = generateFullLicenseName();
    }
    return fullLicenseName;
  }

  public ProjectInfo getProjectInfo() {
    return projectInfo;
  }

  public String getVersion() {
    return projectInfo.getVersion();
  }

  public String getShortRevision() {
    return projectInfo.getShortRevision();
  }

  public String getBranch() {
    return projectInfo.getPath();
  }

  public String getVersionInfo() {
    return String.format("Version %s r.%s", getVersion(), getShortRevision());
  }

  public String getRevision() {
    return projectInfo.getRevision();
  }

  public String getFooterVersion() {
    // Joins the license label, version and short revision, for example "RPA Express | v.<version>
    // r.<revision>".
    return String.format("%s | v.%s r.%s", getFullLicenseName(), getVersion(), getShortRevision());
  }

  /**
   * Generates full license name
   */
  public String generateFullLicenseName() {
    Set<ProductLicenseType> types = ProductLicenseContextHolder.getContext().getProductLicenseTypes();
    return produceLicenseNameFromContext(types);
  }

  private String produceLicenseNameFromContext(Set<ProductLicenseType> types) {
    // Either express license type maps to RPA Express; any other set, an empty one included, maps
    // to Smart Process Automation.
    if (types.contains(ProductLicenseType.EXPRESS) || types.contains(ProductLicenseType.EXPRESS_PRO)) {
      return RPA_EXPRESS;
    } else {
      return SPA_FULL;
    }
  }

}
