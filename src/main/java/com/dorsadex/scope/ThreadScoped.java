package com.dorsadex.scope;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

/**
 * Marks a bean as "thread-scoped".
 */
@Scope(
        scopeName = "thread",
        proxyMode = ScopedProxyMode.TARGET_CLASS)
public @interface ThreadScoped {
}
