/*
 * Holds a checkout value, its name and an optional code as a serializable, parcelable record. The
 * parcel stores three strings in a fixed order: value, name, then code.
 */
package velsanix.mobile.network.profile.response

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponseField(

    val value: String,

    val name: String,

    val code: String? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(value)
        writeString(name)
        // The code may be null, since writeString accepts null and the reader keeps this slot
        // nullable.
        writeString(code)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<CheckoutResponseField> {
        override fun createFromParcel(parcel: Parcel): CheckoutResponseField {
            // Reads in write order, and the !! on value and name throws NullPointerException if
            // either slot is null.
            return CheckoutResponseField(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CheckoutResponseField?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CheckoutResponseField> = Creator()
    }
}
