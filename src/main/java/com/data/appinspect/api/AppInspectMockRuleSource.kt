package com.data.appinspect.api

/** Where a mock rule comes from: bundled rules are read-only, runtime rules are edited at runtime. */
enum class AppInspectMockRuleSource {
    BUNDLED,
    RUNTIME,
}
