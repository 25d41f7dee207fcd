/*
 * Koin module exposing coroutine dispatcher and timer singletons.
 */
package velsanix.mobile.di

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.qualifier.named
import org.koin.dsl.module
import velsanix.mobile.utils.CoroutineTimer
import velsanix.mobile.utils.CoroutineTimerImpl

val coroutineModule = module {
    // Injection sites must use the matching "IO" qualifier to resolve this dispatcher.
    single<CoroutineDispatcher>(named("IO")) { Dispatchers.IO }
    single<CoroutineTimer>(named("coroutine-timer")) { CoroutineTimerImpl() }
}
