package velsanix.mobile.viewmodel.account

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import kotlinx.coroutines.launch
import velsanix.mobile.model.account.AccountBlock
import velsanix.mobile.model.account.AccountSummaryFees
import velsanix.mobile.network.profile.repository.ProfileRepository
import velsanix.mobile.utils.LocaleHelper
import velsanix.mobile.viewmodel.BaseViewModel

/**
 * The patron's fines and fees: the list of fines read from the server and the total owed. The
 * total comes with the screen's argument (the account summary's fees); without one it is added up
 * from the fines read. A null or 0.0 total counts as paid in full.
 */
open class FinesAndFeesViewModel(
    application: Application,
    private val profileRepository: ProfileRepository
) : BaseViewModel(application) {

    val fees: MutableState<AccountSummaryFees?> = mutableStateOf(null)
    val blocks: MutableState<List<AccountBlock>> = mutableStateOf(emptyList())
    val loadState: MutableState<LoadState?> = mutableStateOf(null)

    private val _onBackPress = LiveEvent<Unit>()
    val onBackPress: LiveData<Unit> get() = _onBackPress

    val isFeesPaidFull: Boolean
        get() = fees.value?.fees == null || fees.value?.fees == 0.0

    /**
     * The total owed in its currency; "" when there is no total or its currency is unknown.
     */
    val totalText: String
        get() = LocaleHelper.localizedCurrency(fees.value?.fees ?: 0.0, fees.value?.currency)

    open fun onStartup(summaryFees: AccountSummaryFees?) {
        fees.value = summaryFees
        getFines()
    }

    open fun onDismiss() {
        _onBackPress.postValue(Unit)
    }

    open fun getFines() {
        loadState.value = LoadState.Loading()
        viewModelScope.launch(dispatchIO) {
            apiCall(
                call = { profileRepository.getFines() },
                onSuccess = { entries ->
                    val list = entries.map {
                        AccountBlock(it.block.name, it.owed.amount, it.owed.currencyCode)
                    }
                    blocks.value = list
                    if (fees.value == null) {
                        fees.value = AccountSummaryFees(
                            fees = list.sumOf { it.amount }.takeIf { list.isNotEmpty() },
                            currency = list.firstOrNull()?.currencyCode,
                            totalCount = list.size
                        )
                    }
                    loadState.value = LoadState.Loaded()
                },
                onFail = { loadState.value = LoadState.Error(it.message) }
            )
        }
    }

    open fun amountText(block: AccountBlock): String =
        LocaleHelper.localizedCurrency(block.amount, block.currencyCode)
}
