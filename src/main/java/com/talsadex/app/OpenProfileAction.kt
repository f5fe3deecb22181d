package com.talsadex.app

private class OpenProfileAction(
    private val onOpenProfile: Function2<*, *, *>,
    private val person: ProfileConnectionEntry
) : Function0<Unit> {
    /**
     * Unchecked cast: the callback must take username then name, both Strings.
     */
    override fun invoke() = (onOpenProfile as (String, String) -> Unit)(person.username, person.name)
}
