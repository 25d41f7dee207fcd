package velsanix.mobile.network.profile.response

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * What one fine leaves to pay, in the currency its code names.
 */
@Serializable
data class AmountOwed(

    val amount: Double,

    val currencyCode: String
) : Parcelable {

    /**
     * The write order must match createFromParcel: amount, then currencyCode.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeDouble(amount)
        writeString(currencyCode)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<AmountOwed> {
        override fun createFromParcel(parcel: Parcel): AmountOwed {
            return AmountOwed(parcel.readDouble(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<AmountOwed?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AmountOwed> = Creator()
    }
}
