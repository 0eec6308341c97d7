package com.data.appinspect.api

/** Observes changes to the active URL mock rule set. */
interface AppInspectMockRuleObserver {
    /**
     * Receives the rule set in effect after the change.
     */
    fun onMockRuleSetChanged(ruleSet: AppInspectMockRuleSet)
}
