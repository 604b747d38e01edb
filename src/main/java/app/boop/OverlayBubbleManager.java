/*
 * Shows at most one floating bubble for a nearby person over other apps, driven by repeated update
 * calls with the current set of nearby ids. Each call does one of four things: it tears everything
 * down when the overlay is not wanted or not allowed, hides the bubble while the phone is locked
 * or the screen is off, refreshes the bubble already shown, or picks a new person and adds a
 * BoopView to the WindowManager. currentBubble, suppressUntil and lastShownTimes carry state
 * between calls. removeBubble detaches the view and starts a 5 second cooldown.
 */
package app.boop;

import kotlin.jvm.internal.Intrinsics;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public final class OverlayBubbleManager {
    public final Context context;
    public final BoopResultHandler resultCallback;
    /**
     * suppressUntil is an elapsedRealtime instant before which no new bubble is added; 0 means no
     * cooldown.
     */
    public boolean overlayReceiverRegistered; public BoopView currentBubble; public long suppressUntil;
    public final app.util.Lazy contextProvider;
    public final app.util.Lazy windowManagerProvider;
    public final Handler handler = new Handler(Looper.getMainLooper()); public final IdSelector bubbleState = new IdSelector(); public final LinkedHashMap lastShownTimes = new LinkedHashMap(); public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver(this);
    public OverlayBubbleManager(Context context, BoopResultHandler resultCallback) {
        Intrinsics.checkNotNullParameter(context, "context"); this.context = context; this.resultCallback = resultCallback;
        this.contextProvider = new app.util.Lazy(new WindowSupplier(this, 0));
        this.windowManagerProvider = new app.util.Lazy(new WindowSupplier(this, 1));
    }
    public final Context getContext() { return (Context) contextProvider.getValue(); }
    public final WindowManager getWindowManager() { return (WindowManager) windowManagerProvider.getValue(); }
    public final void removeBubble() {
        // currentBubble is cleared before detaching, so a repeat call finds nothing to release,
        // and removal errors are swallowed. The cooldown is set even when no bubble existed:
        // removing at 100000 ms blocks new bubbles until 105000 ms.
        BoopView bubble = currentBubble; currentBubble = null; if (bubble != null) { handler.removeCallbacks(bubble.dragHandler); bubble.player.release(); try { getWindowManager().removeView(bubble); } catch (Throwable unused) {} } suppressUntil = SystemClock.elapsedRealtime() + 5000L;
    }
    public final void update(Set set, boolean wantOverlay) {
        long now = SystemClock.elapsedRealtime(); Context context = this.context; boolean canDraw = wantOverlay && Settings.canDrawOverlays(context);
        ScreenOffReceiver receiver = screenOffReceiver;
        // The receiver is registered at most once, and overlayReceiverRegistered tracks it so the
        // teardown below never unregisters it twice.
        if (canDraw && !overlayReceiverRegistered) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED); else context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF)); overlayReceiverRegistered = true; }
        LinkedHashMap map = lastShownTimes;
        // suppressUntil is zeroed after removeBubble so a bubble can appear at once when the
        // overlay is allowed again.
        if (!canDraw) { removeBubble(); map.clear(); suppressUntil = 0L; if (overlayReceiverRegistered) { context.unregisterReceiver(receiver); overlayReceiverRegistered = false; } return; }
        map.keySet().retainAll(set);
        KeyguardManager km = context.getSystemService(KeyguardManager.class); PowerManager pm = context.getSystemService(PowerManager.class);
        if (km.isKeyguardLocked() || !pm.isInteractive()) { removeBubble(); return; }
        BoopView view = currentBubble;
        // A shown bubble stays only while its id is in set. If its Peer is missing from nearbyById
        // it is left untouched; otherwise its label is recomputed against everyone nearby, falling
        // back to the plain name.
        if (view != null) { Bubble bubble = view.bubble; int peerId = view.peerId; if (!set.contains(peerId)) { removeBubble(); return; } Peer peer = (Peer) BoopState.nearbyById.get(peerId); if (peer == null) return;
            ArrayList pairs = new ArrayList(); for (Iterator it = set.iterator(); it.hasNext();) { int id = ((Number) it.next()).intValue(); Peer other = (Peer) BoopState.nearbyById.get(id); Object pair = other != null ? new app.util.Pair(Integer.valueOf(id), other.name) : null; if (pair != null) pairs.add(pair); }
            String label = (String) UiStyles.uniqueLabels(app.util.MapUtils.toMap(pairs)).get(peer.peerId); bubble.label = label != null ? label : peer.name; bubble.ringColor = peer.color; return; }
        if (now < suppressUntil) return;
        // Only people whose bubble was not shown in the last 45 seconds are offered first.
        ArrayList restedIds = new ArrayList(); for (Iterator it = set.iterator(); it.hasNext();) { int id = ((Number) it.next()).intValue(); Long last = (Long) map.get(Integer.valueOf(id)); long ago = now - (last != null ? last.longValue() : -60000L); if (ago > 45000L) restedIds.add(Integer.valueOf(id)); }
        // A missing time counts as -60000, so anyone never shown has an ago above 60000 and always
        // passes the 45 second test. A null from nextId means there is nobody to show.
        Set rested = kotlin.collections.CollectionsKt.toSet(restedIds); Integer sid = bubbleState.nextId(set, kotlin.collections.SetsKt.minus(set, rested)); if (sid == null) return;
        ArrayList pairs = new ArrayList(); for (Iterator it = set.iterator(); it.hasNext();) { int id = ((Number) it.next()).intValue(); Peer peer = (Peer) BoopState.nearbyById.get(id); Object pair = peer != null ? new app.util.Pair(Integer.valueOf(id), peer.name) : null; if (pair != null) pairs.add(pair); }
        LinkedHashMap tags = UiStyles.uniqueLabels(app.util.MapUtils.toMap(pairs)); Peer peer = (Peer) BoopState.nearbyById.get(sid); if (peer == null) return; String label = (String) tags.get(sid); Peer copy = Peer.copy(peer, label != null ? label : peer.name, null, 0L, null, 0L, 125);
        // The window is a square the size of the view's radius. It is not focusable and not
        // touch-modal, so touches outside it reach the app below. With a bounds height of 2000 px,
        // y is 480.
        BoopView bubbleView = new BoopView(this, copy); int size = bubbleView.sizePx; WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT); params.gravity = Gravity.TOP | Gravity.START; params.alpha = 0.8f; params.x = 0; params.y = (int) (bubbleView.bounds.height() * 0.24f);
        // On failure the player is released here only if the view never became currentBubble,
        // because removeBubble releases it otherwise. The 30 second cooldown then replaces the 5
        // seconds that removeBubble set.
        try { getWindowManager().addView(bubbleView, params); currentBubble = bubbleView; map.put(sid, now); bubbleView.layoutParams = params; bubbleView.dragHandler.run(); } catch (RuntimeException unused) { if (currentBubble != bubbleView) bubbleView.player.release(); removeBubble(); suppressUntil = now + 30000L; }
    }
}
