// Stand-in for the device's VPN facility: Robolectric's ParcelFileDescriptor cannot detach its
// descriptor. This shadow, registered in robolectric.properties, hands out the descriptor's fd.
package com.bralarel.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
