package velsanix.mobile.network.profile.response

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * What one fine is for: its key on the server and the wording the patron sees.
 */
@Serializable
data class BlockDetails(

    val key: String,

    val name: String
) : Parcelable {

    /**
     * The write order must match createFromParcel: key, then name.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(key)
        writeString(name)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<BlockDetails> {
        override fun createFromParcel(parcel: Parcel): BlockDetails {
            return BlockDetails(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<BlockDetails?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BlockDetails> = Creator()
    }
}
