package zenvilor.com.skymdm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.skyserver.Config
import zenvilor.com.skymdm.skyserver.SkyPeekCommandJobService
import zenvilor.com.skymdm.skyserver.workers.GetCommandWorker
import zenvilor.com.skymdm.skyserver.workers.UploadFcmTokenWorker

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = "${MyApplication.TAG}${javaClass.simpleName}-->{}"
    }


    /**
     * The token is uploaded only if enrolled, this profile is the one talking to the server, and a
     * device key exists.
     */
    private fun sendRegistrationToServer(token: String) {
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "sendRegistrationToServer")
        if (!Config.info.isEnrolled ) {
            // not enrolled yet.
            Util.getlogger().debug(TAG, "not enrolled yet.")
            return
        }
        val isMdmOwner = Util.isDeviceOwner(MyApplication.applicationContext())

        // profile 1: the work profile does the communication with the server
        if (isMdmOwner && Config.info.mainNetworkProfile == 1) {
            Util.getlogger().debug(TAG, "skip as use work profile to communicate with.")
            return
        }

        try {
            if (Util.isWorkProfileInManagedDevice() && Config.info.mainNetworkProfile != 1 ) {
                // the user is for work profile ... it should use device owner to do communication to server
                Util.getlogger().debug(TAG, "skip as use device owner to communicate with.")
                return
            }
        } catch (e: java.lang.Exception) {
            Util.getlogger().error(TAG, Util.getCurrentUserInfo() + "sendRegistrationToServer", e)
        }

        // if not controlled by work profile, the user shall have the device-key to communicate with the server.
        if (Config.info.deviceKey.isNullOrEmpty()) {
            Util.getlogger().debug(TAG, "deviceKey empty, not enrolled yet.")
            return
        }

        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "sendRegistrationToServer")
        UploadFcmTokenWorker.enqueRequest()


    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()

        // Without adam push, dropped messages may have carried commands, so all pending commands
        // are fetched.
        if (Config.info.adamPushEnabled) {

            Util.getlogger().debug(TAG,"onDeletedMessages ... using adam ... ignored.")

        }
        else
        {
            Util.getlogger().debug(TAG,"onDeletedMessages ... perform full sync")
            GetCommandWorker.enque()
        }

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (Config.info.adamPushEnabled) {

            Util.getlogger().debug(TAG,"onMessageReceived ... using adam ... ignored.")

        }
        else
        {

            val migrated = Config.directBootStorageInfo.isMigrated
            Util.getlogger().debug(
                TAG,
                "onMessageReceived: " + Util.getCurrentUserInfo() + ", isMigrated: " + migrated
            )
            // Until migration is done, messages are dropped and nothing is fetched.
            if (!migrated) {
                // onMessageReceived not migrated yet ...
                Util.getlogger().info(TAG, "onMessageReceived not migrated yet ... quit.")
                return

            }
            if (Util.isDeviceOwner(MyApplication.applicationContext()) && Config.info.mainNetworkProfile == 1) {

                Util.getlogger().debug(TAG, "skip as use work profile to communicate with.")
                return
            }

            // A locked user cannot reach credential-encrypted storage, so the job service path is
            // used until unlock.
            if (Util.isUserUnlocked()) {
                GetCommandWorker.enque()

            }
            else
            {
                SkyPeekCommandJobService.enque()
            }
        }
    }


    override fun onNewToken(token: String) {
        Util.getlogger().debug(TAG, Util.getCurrentUserInfo() + "onNewToken")
        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        sendRegistrationToServer(token)
        // Saved after the upload is queued; the saved token is never read in this method.
        Config.info.fcmToken = token
    }


}
