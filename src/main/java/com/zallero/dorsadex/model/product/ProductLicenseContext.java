/*
 * Immutable set of the granted product editions; ProductLicenseContextHolder reads it through the
 * getter.
 */
package com.zallero.dorsadex.model.product;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The product editions granted by the installed license.
 */
public final class ProductLicenseContext {

    private final Set<ProductLicenseType> productLicenseTypes;

    public ProductLicenseContext(Set<ProductLicenseType> productLicenseTypes) {
        // Null or empty input becomes the shared empty set. EnumSet.copyOf throws on an empty
        // collection that is not an EnumSet, which is why emptiness is handled first. Otherwise
        // the copy is wrapped read-only, so later changes to the caller's set do not show here.
        this.productLicenseTypes = productLicenseTypes == null || productLicenseTypes.isEmpty()
                ? Collections.<ProductLicenseType>emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(productLicenseTypes));
    }

    public Set<ProductLicenseType> getProductLicenseTypes() {
        return productLicenseTypes;
    }
}
