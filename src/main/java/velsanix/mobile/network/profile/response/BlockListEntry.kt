/*
 * Bundles an amount owed with block details as one serializable entry that can also pass through
 * an Android Parcel. Writing and reading both delegate to the two nested types, always owed first,
 * then block.
 */
package velsanix.mobile.network.profile.response

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class BlockListEntry(

    val owed: AmountOwed,

    val block: BlockDetails
) : Parcelable {

    /**
     * Each part writes its own fields into the same parcel back to back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        owed.writeToParcel(dest, flags)
        block.writeToParcel(dest, flags)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<BlockListEntry> {
        override fun createFromParcel(parcel: Parcel): BlockListEntry {
            // The reading order must match writeToParcel, because swapping the two parts would
            // make each creator read the other's bytes.
            return BlockListEntry(
                AmountOwed.CREATOR.createFromParcel(parcel),
                BlockDetails.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<BlockListEntry?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BlockListEntry> = Creator()
    }
}
