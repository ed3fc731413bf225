package com.cynedex.carplay;

import android.os.HwBinder;
import android.os.HwParcel;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Wraps a HIDL callback binder: transactions claimed by {@link P2pFrequencyHidlProtocol#observe}
 * are consumed here, all others are forwarded to the original binder's onTransact via reflection.
 */
public final class P2pFrequencyHidlBinder extends HwBinder {
    private final Object original; private final P2pFrequencyHidlProtocol.Events events; private final Method dispatch;
    public P2pFrequencyHidlBinder(Object original, P2pFrequencyHidlProtocol.Events events) throws ReflectiveOperationException {
        super(); this.original = original; this.events = events;
        // Looked up once, so a wrapped object without a public onTransact of this signature fails
        // at construction.
        dispatch = original.getClass().getMethod("onTransact", int.class, HwParcel.class, HwParcel.class, int.class);
    }
    // API 35's HwBinder leaves these to the subclass.
    @Override public android.os.IHwInterface queryLocalInterface(String descriptor) { return null; }
    @Override public boolean linkToDeath(DeathRecipient recipient, long cookie) { return true; }
    @Override public boolean unlinkToDeath(DeathRecipient recipient) { return true; }
    @Override public void onTransact(int code, HwParcel data, HwParcel reply, int flags) {
        // Unclaimed codes reach the original; any failure is only logged and the reply is left as
        // is.
        try { if (!P2pFrequencyHidlProtocol.observe(code, data, flags, events)) dispatch.invoke(original, code, data, reply, flags); }
        catch (Throwable t) { Log.w("CarPlay-P2pFrequency", "HAL frequency observation failed", t); }
    }
}
