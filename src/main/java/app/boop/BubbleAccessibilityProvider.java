/*
 * Exposes each bubble in a BubbleField as a virtual accessibility node whose virtual id is the
 * bubble's id. A host query (View.NO_ID) lists the on-screen bubbles as children, and a child
 * query searches the bubble list for a matching id and builds a button node with its bounds
 * converted from dp to pixels. performAction keeps accessibility focus in the field's focusedId
 * and sends clicks to boopById.
 */
package app.boop;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.bradalix.boop.MainActivity;

import java.util.Iterator;

public final class BubbleAccessibilityProvider extends AccessibilityNodeProvider {
    public final MainActivity activity;
    public final BubbleField view;

    public BubbleAccessibilityProvider(BubbleField bubbleField, MainActivity mainActivity) {
        view = bubbleField;
        activity = mainActivity;
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
        BubbleField bubbleField = view;
        BubbleWorld bubbleWorld = bubbleField.bubbleWorld;
        
        if (id == View.NO_ID) {
            AccessibilityNodeInfo obtain = AccessibilityNodeInfo.obtain(bubbleField);
            bubbleField.onInitializeAccessibilityNodeInfo(obtain);
            
            // Only bubbles that are at least partly on screen become virtual children.
            Iterator<Bubble> it = bubbleWorld.bubbles.iterator();
            while (it.hasNext()) {
                Bubble next = it.next();
                // A bubble counts when its square of x±size and y±size overlaps the world
                // rectangle; x = -5 with size 10 still qualifies because -5 + 10 > 0.
                if (next.x + next.size > 0.0f && next.x - next.size < bubbleWorld.w && next.y + next.size > 0.0f && next.y - next.size < bubbleWorld.h) {
                    obtain.addChild(bubbleField, next.id);
                }
            }
            return obtain;
        } else {
            Iterator<Bubble> it = bubbleWorld.bubbles.iterator();
            while (it.hasNext()) {
                Bubble next = it.next();
                // If several bubbles share an id, the first one in list order answers the
                // query.
                if (next.id == id) {
                    AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
                    node.setSource(bubbleField, id);
                    node.setParent(bubbleField);
                    node.setPackageName(this.activity.getPackageName());
                    node.setClassName("android.widget.Button");
                    
                    // A non-null peerId selects the peer description built from the label;
                    // otherwise the bubble is described as decorative.
                    node.setContentDescription(next.peerId != null ? "Boop " + next.label : "Pop decorative bubble; stays on this phone. Drag to fling.");
                    node.setEnabled(true);
                    node.setClickable(true);
                    node.setFocusable(true);
                    node.setVisibleToUser(bubbleField.isShown());
                    int[] locationBuffer = bubbleField.locationBuffer;
                    node.setAccessibilityFocused(bubbleField.focusedId == id);

                    // Dp coordinates times density give pixels; x = 50, size 20 at density 2 gives
                    // left 60 and right 140.
                    Rect rect = new Rect((int) ((next.x - next.size) * bubbleField.density), (int) ((next.y - next.size) * bubbleField.density), (int) ((next.x + next.size) * bubbleField.density), (int) ((next.y + next.size) * bubbleField.density));
                    node.setBoundsInParent(rect);
                    
                    bubbleField.getLocationOnScreen(locationBuffer);
                    // Screen bounds are the parent bounds shifted by the view's position on
                    // screen.
                    rect.offset(locationBuffer[0], locationBuffer[1]);
                    node.setBoundsInScreen(rect);
                    
                    node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                    // Only the focus action that makes sense now is offered: clear if this node
                    // holds focus, take focus otherwise.
                    node.addAction(bubbleField.focusedId == id ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
                    return node;
                }
            }
            // No matching bubble yields null, which tells the framework that no such node exists.
            return null;
        }
    }

    @Override
    public final boolean performAction(int id, int action, Bundle arguments) {
        BubbleField bubbleField = view;
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
            bubbleField.focusedId = id;
            // The event is sent for the virtual id; invalidate redraws the focus highlight.
            bubbleField.sendAccessibilityEvent(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            bubbleField.invalidate();
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
            // -1 marks that no bubble holds accessibility focus.
            bubbleField.focusedId = -1;
            bubbleField.sendAccessibilityEvent(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
            bubbleField.invalidate();
            return true;
        }
        // Any other action is reported as unhandled.
        if (action != AccessibilityNodeInfo.ACTION_CLICK) {
            return false;
        }
        // The interaction hook runs first; the boop result for this id becomes the action's return
        // value.
        bubbleField.interaction.invoke();
        return bubbleField.boopById(id);
    }
}
