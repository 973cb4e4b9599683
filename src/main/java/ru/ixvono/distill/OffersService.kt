/*
 * Firebase messaging service whose onMessageReceived accepts each incoming push and returns
 * without acting on it.
 */
package ru.ixvono.distill

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class OffersService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) = Unit
}
