/*
 * Names the parts of captured data a redaction rule can apply to.
 */
package com.data.appinspect.api

public enum class AppInspectRedactionScope {
    HEADER,
    QUERY_PARAMETER,
    BODY_FIELD,
    COOKIE,
    METADATA;

    public companion object {
        /**
         * Builds a new linked set of all five scopes in declaration order on each call.
         */
        public fun defaultScopes(): Set<AppInspectRedactionScope> = linkedSetOf(
            HEADER,
            QUERY_PARAMETER,
            BODY_FIELD,
            COOKIE,
            METADATA,
        )
    }
}
