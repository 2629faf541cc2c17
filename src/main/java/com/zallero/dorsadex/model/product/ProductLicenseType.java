package com.zallero.dorsadex.model.product;

/**
 * Product editions a license can grant.
 */
public enum ProductLicenseType {
    SPA,
    AUTOMATION,
    /**
     * hasExpressType accepts this edition or EXPRESS_PRO.
     */
    EXPRESS,
    EXPRESS_PRO
}
