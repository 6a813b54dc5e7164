/*
 * Routes the insecure RFCOMM socket call to the secure one, whose socket the Robolectric shadow
 * supplies, and records each socket so a test can reach the app's connection.
 */
package ads.overlay;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Gives the insecure RFCOMM client socket the shadow socket that Robolectric gives the secure one. */
@Implements(BluetoothDevice.class)
public class RfcommDeviceShadow extends ShadowBluetoothDevice {
    /**
     * A copy-on-write list, since the app's connecting thread adds to it while the test thread
     * polls and reads it.
     */
    static final List<BluetoothSocket> opened = new CopyOnWriteArrayList<>();

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
        opened.add(socket);
        return socket;
    }
}
