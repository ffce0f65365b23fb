// Stand-in for com.tonyodev.fetch2core.Func (Fetch 2 download library, fetch2core), which no
// registry here serves: the one-result callback that Fetch.enqueue reports to.
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}
