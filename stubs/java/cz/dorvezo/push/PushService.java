// Stand-in for the push service (a Google Cloud Messaging style registration, not to be had here):
// it answers a registration on the main thread with a token of its own while there is a network.
package cz.dorvezo.push;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;

import java.util.UUID;

public class PushService {
    public interface Callback {
        void onRegistered(String token);
    }

    public static void register(final String senderId, final Callback callback) {
        if (Instance.System.getCurrentNetwork() == Network.None) {
            return;
        }
        AndroidUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRegistered(senderId + ":" + UUID.randomUUID());
            }
        });
    }
}
