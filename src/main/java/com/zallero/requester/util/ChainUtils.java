package com.zallero.requester.util;

import com.zallero.requester.model.Chain;
import com.zallero.requester.model.ChainVersion;

/**
 * Helpers for versioned chain elements.
 */
public final class ChainUtils {

    private ChainUtils() {
    }

    /**
     * Describes a chain element for log messages: its class, id and the uuids of its version, e.g.
     * {@code Campaign#12 [chain=..., version=..., component=...]}.
     */
    public static String toString(Chain chain) {
        // Returns "null" for null, so this can be passed straight into a log message.
        if (chain == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder(chain.getClass().getSimpleName())
                .append('#').append(chain.getId());
        ChainVersion version = chain.getVersion();
        // An element without a version is shown as class and id only, e.g. "Campaign#12".
        if (version != null) {
            result.append(" [chain=").append(version.getChainUuid())
                    .append(", version=").append(version.getVersionUuid())
                    .append(", component=").append(version.getComponentUuid())
                    .append(", lastModified=").append(version.getLastModified())
                    .append(']');
        }
        return result.toString();
    }
}
