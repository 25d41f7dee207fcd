/*
 * A base view model that runs suspend calls returning Result and reports each as success or
 * failure through callbacks, or packs a list of Results into ApiResult pairs of error and data.
 * Subclasses also get load-state classes plus an IO dispatcher and a coroutine timer, resolved
 * from Koin on first access.
 */
package velsanix.mobile.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.CoroutineDispatcher

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

import velsanix.mobile.utils.CoroutineTimer

open class BaseViewModel(
    application: Application
) : AndroidViewModel(application), KoinComponent {

    class ApiResult(
        val err: Throwable?,
        val data: Any?,
    ) {
        /**
         * The reified T allows the runtime type check, so a null value or one of another type
         * yields null.
         */
        inline fun <reified T> transformData(): T? = if (data is T) data else null
    }

    // Any exception, whether thrown by the call, carried in its result or thrown by onSuccess, goes to onFail.
    suspend fun <T> apiCall(
        call: suspend () -> Result<T>,
        onSuccess: (T) -> Unit,
        onFail: (Throwable) -> Unit
    ) {
        try {
            onSuccess(call().getOrThrow())
        } catch (e: Throwable) {
            onFail(e)
        }
    }


    suspend fun merge(
        getData: suspend () -> List<Result<Any?>>,
        onResult: (List<ApiResult>) -> Unit
    ) {
        // Order is kept, and a success holding null gives an ApiResult with both fields null.
        getData().map {
            ApiResult(it.exceptionOrNull(), it.getOrNull())
        }.let {
            onResult(it)
        }
    }

    open class LoadState(val message: String?) {
        class Loading : LoadState(null)
        class Loaded : LoadState(null)
        class None : LoadState(null)
        /**
         * Only Error carries a message.
         */
        class Error(message: String?) : LoadState(message)
    }


    val dispatchIO: CoroutineDispatcher by inject(named("IO"))

    val timer: CoroutineTimer by inject(named("coroutine-timer"))


}
