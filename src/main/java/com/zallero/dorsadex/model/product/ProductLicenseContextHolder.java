package com.zallero.dorsadex.model.product;

/**
 * Holds the product license context of the running application. Until the license context is
 * set, every question about the granted editions fails.
 */
public final class ProductLicenseContextHolder {

    /**
     * Volatile, so a context set by one thread is seen by the others.
     */
    private static volatile ProductLicenseContext context;

    private ProductLicenseContextHolder() {
    }

    public static boolean isInitialized() {
        return context != null;
    }

    /**
     * @throws IllegalStateException when no license context was set
     */
    public static ProductLicenseContext getContext() {
        // Read once into a local, so the null check and the return see the same value even if
        // another thread resets the context.
        ProductLicenseContext current = context;
        if (current == null) {
            throw new IllegalStateException("Product license context is not initialized");
        }
        return current;
    }

    /**
     * Setting null makes the holder uninitialized again, and every later edition check throws.
     */
    public static void setContext(ProductLicenseContext licenseContext) {
        context = licenseContext;
    }

    /**
     * Every has* check goes through getContext and throws before initialization; call
     * isInitialized first where that can happen.
     */
    private static boolean has(ProductLicenseType type) {
        return getContext().getProductLicenseTypes().contains(type);
    }

    /**
     * @return whether an express edition, plain or pro, is granted
     */
    public static boolean hasExpressType() {
        return has(ProductLicenseType.EXPRESS) || has(ProductLicenseType.EXPRESS_PRO);
    }

    /**
     * @return whether the plain express edition is granted and the pro edition is not
     */
    public static boolean hasOnlyExpressType() {
        // E.g. {EXPRESS, EXPRESS_PRO} gives false, while {EXPRESS} gives true.
        return has(ProductLicenseType.EXPRESS) && !has(ProductLicenseType.EXPRESS_PRO);
    }

    public static boolean hasExpressProType() {
        return has(ProductLicenseType.EXPRESS_PRO);
    }

    public static boolean hasSPAType() {
        return has(ProductLicenseType.SPA);
    }

    public static boolean hasAutomationType() {
        return has(ProductLicenseType.AUTOMATION);
    }
}
