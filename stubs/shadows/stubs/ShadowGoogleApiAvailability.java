// Stand-in for Google Play Services on the phone: the availability status that it answers
// (SUCCESS unless set otherwise) and the error notification that it posts.
package stubs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    public static volatile int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    @Implementation
    protected void showErrorNotification(Context context, int errorCode) {
        final Notification notification = new Notification.Builder(context, "google_play_services")
                .setContentTitle("Google Play services")
                .setContentText(GoogleApiAvailability.getInstance().getErrorString(errorCode))
                .build();
        context.getSystemService(NotificationManager.class).notify(errorCode, notification);
    }
}
