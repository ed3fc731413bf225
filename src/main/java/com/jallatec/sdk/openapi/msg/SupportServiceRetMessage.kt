/*
 * Carries a result code, message, byte payload and binder across Binder IPC. The Parcel
 * constructor must read the fields in the order writeToParcel writes them: int, string, byte
 * array, strong binder.
 */
package com.jallatec.sdk.openapi.msg

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

class SupportServiceRetMessage() : Parcelable {
  /**
   * Naming the companion CREATOR makes Kotlin emit a static CREATOR field, which the Parcelable
   * mechanism looks up.
   */
  companion object CREATOR : Parcelable.Creator<SupportServiceRetMessage> {
    override fun createFromParcel(parcel: Parcel): SupportServiceRetMessage =
      SupportServiceRetMessage(parcel)

    override fun newArray(size: Int): Array<SupportServiceRetMessage?> = arrayOfNulls(size)
  }

  constructor(parcel: Parcel) : this() {
    mCode = parcel.readInt()
    mMsg = parcel.readString()
    mData = parcel.createByteArray()
    mBinder = parcel.readStrongBinder()
  }

  var mCode: Int = 0
  var mMsg: String? = null
  var mData: ByteArray? = null
  var mBinder: IBinder? = null

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(mCode)
    parcel.writeString(mMsg)
    parcel.writeByteArray(mData)
    parcel.writeStrongBinder(mBinder)
  }

  /**
   * Returns 0, so no special contents such as file descriptors are flagged.
   */
  override fun describeContents(): Int = 0
}
