// Stand-in for the JallaTec EAS framework's reply (outer code with the service's own
// SupportServiceRetMessage), read from the framework's binder replies.
package com.jallatec.sdk.openapi.msg

import android.os.Parcel
import android.os.Parcelable

class EASFrameworkRetMessage() : Parcelable {
  companion object CREATOR : Parcelable.Creator<EASFrameworkRetMessage> {
    override fun createFromParcel(parcel: Parcel): EASFrameworkRetMessage = EASFrameworkRetMessage(parcel)

    override fun newArray(size: Int): Array<EASFrameworkRetMessage?> = arrayOfNulls(size)
  }

  constructor(parcel: Parcel) : this() {
    mCode = parcel.readInt()
    if (parcel.readInt() != 0) mRetMsg = SupportServiceRetMessage(parcel)
  }

  var mCode: Int = 0
  var mRetMsg: SupportServiceRetMessage? = null

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(mCode)
    parcel.writeInt(if (mRetMsg == null) 0 else 1)
    mRetMsg?.writeToParcel(parcel, flags)
  }

  override fun describeContents(): Int = 0
}
