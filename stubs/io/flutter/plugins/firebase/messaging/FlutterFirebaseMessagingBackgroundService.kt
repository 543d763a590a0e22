// Stand-in for the firebase_messaging Flutter plugin's background service and its executor.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundExecutor {
    val handled = mutableListOf<Intent>()

    /**
     * Records the intent and releases the latch at once, without running any Dart callback as the
     * plugin's executor does.
     */
    fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch) {
        handled += intent
        latch.countDown()
    }
}

object FlutterFirebaseMessagingBackgroundService {
    val flutterBackgroundExecutor = FlutterFirebaseMessagingBackgroundExecutor()
}
