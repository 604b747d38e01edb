/*
 * Kind 1 stores a new status text and notifies listeners. If the service is running, it first
 * re-posts the service notification under id 100. Any other kind queues a boop for a non-null
 * person id.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.app.NotificationManager;
import android.content.Context;

import com.bradalix.boop.BoopService;

public final class ActionCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public ActionCallback(int kind) { this.kind = kind; }
    @Override public Object invoke(Object arg) { switch (kind) {
        case 1: {
            String status = (String) arg; Intrinsics.checkNotNullParameter(status, "status"); BoopState.statusText = status; BoopService service = BoopState.service; if (service != null) {
                NotificationManager nm = service.getSystemService(NotificationManager.class); NotificationHelper notifications = service.notifications; if (notifications == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("notifications"); throw null;
                }
                nm.notify(100, notifications.buildServiceNotification());
            }
            BoopState.notifyListeners(); return kotlin.Unit.INSTANCE;
        }
        default: {
            // A null id does nothing; otherwise the boop is queued with 0 as its second argument.
            Integer id = (Integer) arg; if (id != null) { Context appContext = BoopManager.appContext; BoopManager.queueBoop(id.intValue(), 0); } return kotlin.Unit.INSTANCE;
        }
    } }
}
