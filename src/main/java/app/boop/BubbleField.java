/*
 * Draws a field of bubbles held in a BubbleWorld whose coordinates are in dp, and turns touch into
 * changes to that world. A down picks the bubble under the finger and pins it. Moves then drag
 * that bubble, or, when the touch began on empty space, push nearby bubbles and add trail rings.
 * The release tries to pop a tapped bubble through boopById or throws a dragged one. endGesture
 * resets the shared gesture state (pressedId, activePointerId, moved, emptyTouch, the
 * VelocityTracker), so each way a gesture ends runs through it.
 */
package app.boop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeProvider;

import com.bradalix.boop.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class BubbleField extends View {
   public final boolean darkMode;
   public final ActionCallback callback;
   public final InteractionReference interaction;
   public final float density;
   public final BubbleWorld bubbleWorld;
   public final BubbleRenderer renderer;
   /**
    * True between startAnimation and stopAnimation; startAnimation returns early while it is set,
    * so the tick task is posted only once.
    */
   public boolean animating;
   public BubbleSoundPlayer ripples;
   public long animStartTime;
   /**
    * Id of the bubble grabbed at the down, or -1 when the touch began on empty space or no gesture
    * is active; endGesture resets it.
    */
   public int pressedId;
   public int focusedId;
   public int hoveredId;
   public int selectedId;
   /** Hash of the bubble ids last announced to accessibility. */
   public int pendingCount;
   /**
    * Set once the pointer strays more than touchSlop pixels from the down point, and kept for the
    * rest of the gesture, which turns a tap into a drag or stir.
    */
   public boolean moved;
   /**
    * downX and downY are raw pixels, while lastX, lastY and the grab offsets are in dp like the
    * world.
    */
   public float downX;
   public float downY;
   public float grabOffsetX;
   public float grabOffsetY;
   public float lastX;
   public float lastY;
   public Map peers;
   public final int touchSlop;
   public VelocityTracker velocityTracker;
   /**
    * -1 when no gesture is tracked; move events are read through findPointerIndex on this id, so
    * other fingers are ignored.
    */
   public int activePointerId;
   public boolean emptyTouch;
   /**
    * Time of the latest down or move; endGesture compares it with the release time to decide
    * whether a throw still applies.
    */
   public long lastEventTime;
   /**
    * Zeroed on each down, so the first qualifying stir move adds a trail ring at once.
    */
   public long lastTrailTime;
   public final int[] locationBuffer;
   public float bubbleScale;
   public final LoopTask tickRunnable;
   public final BubbleAccessibilityProvider accessibilityProvider;

   public BubbleField(MainActivity context, boolean darkMode, ActionCallback callback, InteractionReference interaction) {
      super(context);
      this.darkMode = darkMode;
      this.callback = callback;
      this.interaction = interaction;
      // Pixels per dp; every conversion between touch coordinates and world coordinates divides or
      // multiplies by it.
      this.density = this.getResources().getDisplayMetrics().density;
      this.bubbleWorld = new BubbleWorld();
      this.renderer = new BubbleRenderer();
      this.focusedId = -1;
      this.hoveredId = -1;
      this.pressedId = -1;
      this.peers = kotlin.collections.MapsKt.emptyMap();
      this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
      this.activePointerId = -1;
      this.locationBuffer = new int[2];
      this.tickRunnable = new LoopTask(2, this);
      this.setBackgroundColor(this.darkMode ? Color.rgb(19, 22, 37) : Color.rgb(235, 239, 247));
      this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      this.setFocusable(true);
      this.setContentDescription("Bubble field. Drag empty space to stir nearby bubbles.");
      this.accessibilityProvider = new BubbleAccessibilityProvider(this, context);
   }

   /**
    * Removing the posted tick stops the loop. Ending the gesture without a throw unpins any held
    * bubble. The sound player is released and dropped, so startAnimation makes a fresh one.
    */
   public final void stopAnimation() {
      this.animating = false;
      this.removeCallbacks(this.tickRunnable);
      this.endGesture(false);
      BubbleSoundPlayer player = this.ripples;
      if(player != null) {
         player.release();
      }

      this.ripples = null;
      this.bubbleWorld.effects.candidates.clear();
   }

   public final void startAnimation() {
      // A second start would post the tick task twice and replace the earlier sound player without
      // releasing it.
      if(this.animating) {
         return;
      }

      Object companion = BubbleSoundPlayer.sharedMap;
      Context context = this.getContext();
      this.ripples = new BubbleSoundPlayer(context, true);
      this.animating = true;
      this.animStartTime = 0L;
      this.post(this.tickRunnable);
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      // The world size is kept in dp: a 1080 by 2340 pixel view at density 3 gives a 360 by 780
      // world.
      this.bubbleWorld.w = (float)w / this.density;
      this.bubbleWorld.h = (float)h / this.density;
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.save();
      // Scaling by density lets bubbles, trails and bursts be drawn straight from their dp
      // coordinates and sizes.
      canvas.scale(this.density, this.density);
      BubbleWorld world = this.bubbleWorld;
      Iterator iterator = world.bubbles.iterator();

      while(iterator.hasNext()) {
         Bubble bubble = (Bubble)iterator.next();
         float scale = this.bubbleScale;
         float fontScale = this.getResources().getConfiguration().fontScale;
         boolean focused;
         if(bubble.id == this.focusedId) {
            focused = true;
         } else {
            focused = false;
         }

         BubbleRenderer.draw(this.renderer, canvas, bubble, scale, this.darkMode, fontScale, focused, 64);
      }

      iterator = world.particles.iterator();

      while(iterator.hasNext()) {
         Particle trail = (Particle)iterator.next();
         // A trail ring widens and fades out as it ages.
         float progress = kotlin.ranges.RangesKt.coerceIn(trail.angle / 0.3F, 0.0F, 1.0F);
         // Shader, style, width, colour and alpha are all set for each ring because this Paint
         // belongs to the renderer.
         Paint paint = this.renderer.fillPaint;
         paint.setShader(null);
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeWidth(1.2F);
         paint.setColor(-4742937);
         // At progress 0 the ring has radius 7 dp and alpha 100, at 0.5 it has radius 39 and alpha
         // 50, and at 1 it has radius 71 and alpha 0.
         paint.setAlpha((int)((1 - progress) * 100));
         canvas.drawCircle(trail.posX, trail.posY, progress * 64 + 7.0F, paint);
      }

      iterator = world.ghosts.iterator();

      while(iterator.hasNext()) {
         WobbleParams burst = (WobbleParams)iterator.next();
         this.renderer.drawBurst(canvas, burst);
      }

      canvas.restore();
   }

   @Override
   public final boolean performClick() {
       super.performClick();
       return true;
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // Masked action codes: 0 down, 1 up, 2 move, 3 cancel, 5 another pointer down, 6 a pointer
      // up.
      int action = event.getActionMasked();
      BubbleWorld world = this.bubbleWorld;
      float density = this.density;
      if(action != 0) {
         int slop = this.touchSlop;
         if(action != 1) {
            if(action == 2) {
               VelocityTracker tracker = this.velocityTracker;
               if(tracker != null) {
                  tracker.addMovement(event);
               }

               // If the tracked pointer is missing from this event, the gesture ends instead of
               // following another finger.
               int pointerIndex = event.findPointerIndex(this.activePointerId);
               if(pointerIndex < 0) {
                  this.endGesture(false);
                  return true;
               }

               float x = event.getX(pointerIndex);
               float y = event.getY(pointerIndex);
               if((float)Math.hypot(x - this.downX, y - this.downY) > (float)slop) {
                  this.moved = true;
               }

               ArrayList bubbles = world.bubbles;
               Bubble pressed = null;
               for(int index = 0; index < bubbles.size(); index++) {
                  Bubble candidate = (Bubble)bubbles.get(index);
                  if(candidate.id == this.pressedId) {
                     pressed = candidate;
                     break;
                  }
               }

               VelocityTracker velocity = this.velocityTracker;
               if(velocity != null) {
                  // Velocities come out in pixels per second, capped at 900 dp per second;
                  // dividing by density below gives dp per second.
                  velocity.computeCurrentVelocity(1000, 900.0F * density);
               }

               // A bubble is dragged only after slop is exceeded, so small jitter before a tap
               // does not move it.
               if(this.moved && pressed != null) {
                  // Subtracting the grab offset keeps the same point of the bubble under the
                  // finger instead of snapping its centre there.
                  float targetX = x / density - this.grabOffsetX;
                  float targetY = y / density - this.grabOffsetY;
                  VelocityTracker current = this.velocityTracker;
                  float velocityX = (current != null ? current.getXVelocity(this.activePointerId) : 0.0F) / density;
                  current = this.velocityTracker;
                  float velocityY = (current != null ? current.getYVelocity(this.activePointerId) : 0.0F) / density;
                  if(bubbles.contains(pressed)) {
                     world.touchPinnedId = pressed.id;
                     pressed.selected = true;
                     float size = pressed.size;
                     // The upper bound is max(size, width - size), so it never drops below the
                     // lower one: a 20 dp wide world and a size 15 bubble give bounds of 15 and
                     // 15.
                     pressed.x = kotlin.ranges.RangesKt.coerceIn(targetX, size, Math.max(size, world.w - size));
                     size = pressed.size;
                     pressed.y = kotlin.ranges.RangesKt.coerceIn(targetY, size, Math.max(size, world.h - size));
                     // The pointer velocity goes into velocityX and velocityY, the fields
                     // endGesture later writes a throw into.
                     pressed.velocityX = velocityX;
                     pressed.velocityY = velocityY;
                     BubbleWorld.limitSpeed(pressed);
                     pressed.wobble = Math.max(pressed.wobble, 0.4F);
                     // Collisions are resolved after each drag step so the held bubble shoves the
                     // others, then every bubble is kept inside the field.
                     world.resolveCollisions(false);
                     world.keepAllInside();
                  }
               }

               if(this.moved && this.emptyTouch) {
                  long now = SystemClock.elapsedRealtime();
                  float startX = this.lastX;
                  float startY = this.lastY;
                  float endX = x / density;
                  float endY = y / density;
                  VelocityTracker current = this.velocityTracker;
                  float velocityX = (current != null ? current.getXVelocity(this.activePointerId) : 0.0F) / density;
                  current = this.velocityTracker;
                  float velocityY = (current != null ? current.getYVelocity(this.activePointerId) : 0.0F) / density;
                  // A fast enough swipe over empty space pushes the bubbles near the swept segment.
                  if(!(velocityY * velocityY + velocityX * velocityX < 9.0F)) {
                     float segmentX = endX - startX;
                     float segmentY = endY - startY;
                     float segmentLengthSq = segmentY * segmentY + segmentX * segmentX;
                     Iterator iterator = bubbles.iterator();

                     while(iterator.hasNext()) {
                        Bubble bubble = (Bubble)iterator.next();
                        if(!world.isPinned(bubble)) {
                           float along;
                           // The bubble centre is projected onto the segment from the previous
                           // point to the current one; a zero-length segment uses its start point.
                           if(segmentLengthSq > 0.0F) {
                              float projectedX = (bubble.x - startX) * segmentX;
                              along = kotlin.ranges.RangesKt.coerceIn(((bubble.y - startY) * segmentY + projectedX) / segmentLengthSq, 0.0F, 1.0F);
                           } else {
                              along = 0.0F;
                           }

                           float distance = (float)Math.hypot(bubble.x - startX - segmentX * along, bubble.y - startY - along * segmentY);
                           float reach = bubble.size + 85.0F;
                           if(!(distance > reach)) {
                              // Falloff is squared. A size 15 bubble has reach 100, so at distance
                              // 50 the strength is 0.25. With vx 400 and vy 0, velocityX gains 20
                              // and velocityY gains 6.5. The 0.065 terms add a push at right angles
                              // to the swipe.
                              float strength = (float)Math.pow(1.0F - distance / reach, 2);
                              bubble.velocityX = (velocityX * 0.2F - velocityY * 0.065F) * strength + bubble.velocityX;
                              bubble.velocityY = (velocityX * 0.065F + 0.2F * velocityY) * strength + bubble.velocityY;
                              bubble.wobble = Math.max(bubble.wobble, strength * 0.75F);
                              BubbleWorld.limitSpeed(bubble);
                           }
                        }
                     }
                  }

                  // Adds a ring at most every 65 ms, and only after more than 3 dp of travel since
                  // the previous move event. With 20 rings, the oldest is removed first.
                  if(now - this.lastTrailTime > 65L && (float)Math.hypot(endX - this.lastX, endY - this.lastY) > 3.0F) {
                     ArrayList trails = world.particles;
                     if(trails.size() >= 20) {
                        trails.remove(0);
                     }

                     trails.add(new Particle(endX, endY));
                     this.lastTrailTime = now;
                  }
               }

               // Updated on every move, so the next stir segment starts where this event ended.
               this.lastX = x / density;
               this.lastY = y / density;
               this.lastEventTime = SystemClock.elapsedRealtime();
               this.invalidate();
               return true;
            }

            if(action == 3) {
               this.endGesture(false);
               return true;
            }

            // A second finger ends the gesture without a throw instead of switching pointers.
            if(action == 5) {
               this.endGesture(false);
               return true;
            }

            // Lifting a finger that is not tracked is ignored; lifting the tracked one ends the
            // gesture.
            if(action == 6 && event.getPointerId(event.getActionIndex()) == this.activePointerId) {
               this.endGesture(false);
               return true;
            }
         } else {
            VelocityTracker tracker = this.velocityTracker;
            if(tracker != null) {
               tracker.addMovement(event);
            }

            Bubble released;
            boolean tapped;
            // A tap needs all of these: no slop breach during the gesture, a release within slop,
            // a press shorter than the long-press timeout, and the bubble under the release being
            // the one pressed at the down.
            if(!this.moved && (float)Math.hypot(event.getX() - this.downX, event.getY() - this.downY) <= (float)slop
                  && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()
                  && (released = this.findBubbleAt(event.getX(), event.getY())) != null && released.id == this.pressedId) {
               tapped = true;
            } else {
               tapped = false;
            }

            // pressedId is saved first because endGesture resets it to -1. A moved release throws,
            // and a tap never does, since moved is false then.
            int pressedBefore = this.pressedId;
            this.endGesture(this.moved);
            if(tapped && pressedBefore >= 0) {
               this.boopById(pressedBefore);
               // Reports the tap as a click, so any click listener and the click accessibility
               // event fire.
               super.performClick();
               return true;
            }
         }
      } else {
         // Any leftover gesture is ended first, so its tracker is recycled and its bubble unpinned
         // before new state is set; then InteractionReference.invoke shows the activity's gear.
         this.endGesture(false);
         this.interaction.invoke();
         this.downX = event.getX();
         this.downY = event.getY();
         this.activePointerId = event.getPointerId(0);
         Bubble touched = this.findBubbleAt(event.getX(), event.getY());
         int touchedId;
         if(touched != null) {
            touchedId = touched.id;
         } else {
            touchedId = -1;
         }

         this.pressedId = touchedId;
         this.emptyTouch = touched == null;
         this.lastX = event.getX() / density;
         this.lastY = event.getY() / density;
         this.lastTrailTime = 0L;
         if(touched != null) {
            // Offset in dp from the bubble centre to the finger. The bubble is pinned and its
            // velocity is zeroed, so it stops while held.
            this.grabOffsetX = event.getX() / density - touched.x;
            this.grabOffsetY = event.getY() / density - touched.y;
            world.touchPinnedId = touched.id;
            touched.velocityX = 0.0F;
            touched.velocityY = 0.0F;
         }

         VelocityTracker tracker = VelocityTracker.obtain();
         tracker.addMovement(event);
         this.velocityTracker = tracker;
         this.lastEventTime = SystemClock.elapsedRealtime();
         ViewParent parent = this.getParent();
         // Stops an enclosing container from taking over the drag; endGesture lifts the request.
         if(parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
         }
      }

      return true;
   }

    /**
     * Finds the bubble by linear search and returns true only when world.pop accepts it; an
     * unknown id or a refused pop returns false and changes nothing here.
     */
    public final boolean boopById(int id) {
       BubbleWorld world = this.bubbleWorld;
       ArrayList bubbles = world.bubbles;
       Bubble target = null;
       for(int index = 0; index < bubbles.size(); index++) {
          Bubble candidate = (Bubble)bubbles.get(index);
          if(candidate.id == id) {
             target = candidate;
             break;
          }
       }

       if(target != null) {
          // Read before popping; a null targetId skips the callback and the announcement, but
          // sound and redraw still happen.
          Integer targetId = target.peerId;
          if(world.pop(target)) {
             CandidateTracker effects = world.effects;
             // Pending effect candidates are dropped and their next refresh is pushed 100 ms
             // ahead.
             effects.lastRefreshTime = SystemClock.elapsedRealtime() + 100;
             effects.candidates.clear();
             BubbleSoundPlayer player = this.ripples;
             if(player != null) {
                player.playPop(target.size);
             }

             if(targetId != null) {
                this.callback.invoke(targetId);
             }

             if(this.focusedId == id) {
                this.focusedId = -1;
             }

             if(targetId != null) {
                this.announceForAccessibility("Boop to " + target.label);
             }

             this.invalidate();
             return true;
          }
       }

       return false;
    }

    /**
     * Builds an event for one virtual bubble, typed as a Button, and hands it to the parent; with
     * no parent the event is dropped.
     */
    public final void sendAccessibilityEvent(int virtualId, int eventType) {
       AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
       event.setSource(this, virtualId);
       event.setPackageName(this.getContext().getPackageName());
       event.setClassName("android.widget.Button");
       ViewParent parent = this.getParent();
       if(parent != null) {
          parent.requestSendAccessibilityEvent(this, event);
       }
   }

   @Override
   public AccessibilityNodeProvider getAccessibilityNodeProvider() {
      return this.accessibilityProvider;
   }

    @Override
    public final boolean dispatchHoverEvent(MotionEvent event) {
        // Without touch exploration hover is handled normally; with it, the bubble under the
        // pointer becomes the hovered virtual view.
        if(!this.getContext().getSystemService(AccessibilityManager.class).isTouchExplorationEnabled()) {
            return super.dispatchHoverEvent(event);
        }

        boolean inBounds = false;
        int action = event.getActionMasked();

        final int bubbleId;
        if(action == MotionEvent.ACTION_HOVER_EXIT) {
            bubbleId = -1;
        } else {
            Bubble hovered = this.findBubbleAt(event.getX(), event.getY());
            if(hovered != null) {
                bubbleId = hovered.id;
            } else {
                bubbleId = -1;
            }
        }

        // Events go out only on a change, exit for the old bubble before enter for the new one.
        if(bubbleId != this.hoveredId) {
            if(this.hoveredId >= 0) {
                this.sendAccessibilityEvent(this.hoveredId, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            }

            this.hoveredId = bubbleId;

            if(this.hoveredId >= 0) {
                this.sendAccessibilityEvent(this.hoveredId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            }
        }

        if(bubbleId >= 0) {
            inBounds = true;
        }

        // True only while a bubble is under the pointer, so hover over empty space is reported as
        // unhandled.
        return inBounds;
    }

   /**
    * Safe to call with no gesture active: it releases any pressed bubble, unpins the world,
    * recycles the tracker and resets all gesture fields.
    */
   public final void endGesture(boolean doThrow) {
      BubbleWorld world = this.bubbleWorld;
      ArrayList bubbles = world.bubbles;
      Bubble pressed = null;
      for(int index = 0; index < bubbles.size(); index++) {
         Bubble candidate = (Bubble)bubbles.get(index);
         if(candidate.id == this.pressedId) {
            pressed = candidate;
            break;
         }
      }

       // Only a release right after movement throws the bubble.
       boolean flag;
       if(SystemClock.elapsedRealtime() - this.lastEventTime < 110) {
           flag = true;
       } else {
           flag = false;
       }
      long maxV=900;
      float density = this.density;
      float vx=0;
      float vy =0;
      if(this.velocityTracker != null){
          this.velocityTracker.computeCurrentVelocity(
                  1000, maxV*this.density);
      }
      // A release 50 ms after the last move with x speed 200 dp/s throws at 250 dp/s before
      // limitSpeed; after a 200 ms pause both speeds stay 0.
      if(doThrow && flag){
          vx = (this.velocityTracker != null ? this.velocityTracker.getXVelocity(this.activePointerId) : 0.0f) / density;
          vx*=1.25f;
      }
      if(doThrow && flag){
          vy = (this.velocityTracker != null ? this.velocityTracker.getYVelocity(this.activePointerId) : 0.0f) / density;
          vy*=1.25f;
      }
      world.touchPinnedId = -1;
      // Without a throw, the velocity becomes 0, so the bubble stops where it was released.
      if(pressed != null && world.bubbles.contains(pressed)){
          pressed.velocityX = vx;
          pressed.velocityY = vy;
          BubbleWorld.limitSpeed(pressed);
      }
      if(this.velocityTracker!=null){
          this.velocityTracker.recycle();
      }
      this.velocityTracker = null;
      this.pressedId = -1;
      this.activePointerId = -1;
      this.moved = false;
      this.emptyTouch = false;
      ViewParent parent = this.getParent();
      if(parent != null) {
         parent.requestDisallowInterceptTouchEvent(false);
      }

   }

   /**
    * Takes pixel coordinates and tests circles of radius size in dp, edges included: at size 20,
    * an offset of 12, 16 gives 144 + 256 = 400, which is a hit.
    */
   public final Bubble findBubbleAt(float x, float y) {
      BubbleWorld world = this.bubbleWorld;

      // Topmost bubbles are last in the list, so search backwards.
      for(int index = kotlin.collections.CollectionsKt.getLastIndex(world.bubbles); -1 < index; --index) {
         Object element = world.bubbles.get(index);
         Bubble b = (Bubble)element;
         float dx = x / this.density - b.x;
         float dy = y / this.density - b.y;
         if(dx * dx + dy * dy <= b.size * b.size) {
            return b;
         }
      }

      return null;
   }

   @Override
   public final void onDetachedFromWindow() {
      // Stopping first keeps the tick task and sound player from outliving the view's window.
      this.stopAnimation();
      super.onDetachedFromWindow();
   }
}
