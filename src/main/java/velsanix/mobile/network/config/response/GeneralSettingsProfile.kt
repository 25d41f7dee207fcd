/*
 * Holds a library's general settings, decoded by kotlinx.serialization and passed between Android
 * components as a Parcelable. writeToParcel writes the fields in a fixed order, and
 * Creator.createFromParcel reads them back by position in that same order. Adding, removing or
 * reordering a field therefore means changing both methods together.
 */
package velsanix.mobile.network.config.response

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class GeneralSettingsProfile(
    val searchPolicyId: String,
    val contentPolicyId: String,
    val locationPolicyKey: Int? = null,
    val libraryName: String,
    val selfCheckOutEnabled: Boolean = true,
    val selfCheckOutPolicyId: String = "",
    val defaultSearchLimit: Int?,
    val owningInstitutionId: String,
    val additionalSearchSource: String = ""
): Parcelable {
    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(searchPolicyId)
        parcel.writeString(contentPolicyId)

        // Nullable ints are written as a presence flag followed by the value
        if (locationPolicyKey == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(locationPolicyKey)
        }

        parcel.writeString(libraryName)
        // The Boolean is written as 1 or 0 and read back as true for any nonzero int.
        parcel.writeInt(if (selfCheckOutEnabled) { 1 } else { 0 })
        parcel.writeString(selfCheckOutPolicyId)

        if (defaultSearchLimit == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(defaultSearchLimit)
        }

        parcel.writeString(owningInstitutionId)
        parcel.writeString(additionalSearchSource)
    }

    class Creator : Parcelable.Creator<GeneralSettingsProfile> {
        override fun createFromParcel(parcel: Parcel): GeneralSettingsProfile {
            // Arguments are positional. For locationPolicyKey = 5 the reader sees flag 1 and then
            // 5. For null only flag 0 is written, so no second int is read and the next readString
            // stays aligned with libraryName.
            return GeneralSettingsProfile(
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<GeneralSettingsProfile?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<GeneralSettingsProfile> = Creator()
    }
}
