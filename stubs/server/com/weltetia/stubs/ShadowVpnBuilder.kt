// Stand-in for the TUN device, which Robolectric can't build (its Builder parses addresses with Android-only
// code): a shadow of VpnService.Builder, registered for every run in robolectric.properties, whose establish()
// hands out a real descriptor, on a file that tests write "traffic" into.
package com.weltetia.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", ".dev").apply { deleteOnExit() }.also { tun = it }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The file behind the last TUN handed out. */
        @JvmStatic
        var tun: File? = null
    }
}
