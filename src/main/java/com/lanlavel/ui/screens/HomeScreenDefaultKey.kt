package com.lanlavel.ui.screens

/** invoke() HomeScreenDefaultKey — default content type: returns null for every item. */
private object HomeScreenDefaultKey : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so one shared object serves every caller.
     */
    override fun invoke(item: Any?): Nothing? = null
}
