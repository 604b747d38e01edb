/*
 * Hosts the app's single screen and swaps between a full-screen field of animated bubbles for
 * nearby peers and a scrollable settings page built in code. Settings values live in AppSettings,
 * while peer presence, the latest event text and the listener list come from shared static state
 * in BoopState and BoopManager. refreshUi is the one place that copies that state into whichever
 * screen is showing. Multi-step setup flows for Bluetooth, notifications, background running and
 * overlays are remembered in pendingAction, which survives recreation through the saved bundle and
 * resumes from permission results, activity results and onResume. onCreate builds the home screen
 * before onResume, which relies on bubbleView and gearButton already being set.
 */
package com.bradalix.boop;

import app.boop.ActionCallback;
import app.boop.ActionRunnable;
import app.boop.AdvertiseRunnable;
import app.boop.AppSettings;
import app.boop.BackButton;
import app.boop.BackInvokeListener;
import app.boop.BleCompat;
import app.boop.BluetoothStateReceiver;
import app.boop.BoopButton;
import app.boop.BoopManager;
import app.boop.BoopState;
import app.boop.Bubble;
import app.boop.BubbleField;
import app.boop.BubbleWorld;
import app.boop.ClickDispatcher;
import app.boop.DialogClickListener;
import app.boop.HueSlider;
import app.boop.InsetsPaddingListener;
import app.boop.InteractionReference;
import app.boop.NotificationHelper;
import app.boop.Peer;
import app.boop.SceneDrawable;
import app.boop.SettingsMenuAction;
import app.boop.SwitchFunction;
import app.boop.ToggleButton;
import app.boop.UiStyles;
import app.protocol.BoopCodec;
import app.util.MapUtils;
import app.util.Pair;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;


import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;


public final class MainActivity extends Activity {
   /**
    * Default passed to getIntExtra; every read of an extra is guarded by hasExtra first.
    */
   public static final int ZERO = 0;
   public AppSettings settings;
   public BubbleField bubbleView;
   public Button gearButton;
   /**
    * True while the settings page is shown; refreshUi then skips the bubble updates, and
    * showGearTemporarily does not schedule the hide.
    */
   public boolean settingsShowing;
   /**
    * True between onResume and onPause, so showHomeScreen starts the bubble animation only in the
    * foreground; otherwise onResume starts it.
    */
   public boolean resumed;
   public boolean dark;
   public BoopButton bubbleToggle;
   public TextView statusText;
   public ToggleButton backgroundToggle;
   public ToggleButton floatingToggle;
   /**
    * Peer id whose bubble should be brought into view; it stays set until that peer is among the
    * nearby ids during a refreshUi.
    */
   public Integer focusPerson;
   /**
    * Peer id to answer once it shows up nearby; paired with replyDeadline.
    */
   public Integer replyTo;
   /**
    * elapsedRealtime value after which an unmatched replyTo is dropped, set 30 s after the intent
    * arrived.
    */
   public long replyDeadline;
   public BackInvokeListener backCallback;
   public boolean backCallbackRegistered;
   /**
    * Setup flow to resume after a dialog, permission prompt or settings screen: "background",
    * "overlay", or empty for none. It is saved in onSaveInstanceState and restored in onCreate.
    */
   public String pendingAction = "";
   /**
    * Last BoopState.tagline seen by refreshUi, so each new event is announced at most once.
    */
   public String lastEvent = "";
   /**
    * Main-looper handler for the gear hide task and reply advertising; onDestroy clears all of its
    * pending work.
    */
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Posted with a 4 s delay by showGearTemporarily, and cancelled when settings open or the
    * activity pauses.
    */
   public final ActionRunnable gearHideTask = new ActionRunnable(4, this);
   /**
    * Added to BoopState.listeners in onResume and removed in onPause, so this activity receives
    * events only while in the foreground.
    */
   public final SettingsMenuAction eventListener = new SettingsMenuAction(this, 1);
   /**
    * Registered for Bluetooth adapter state changes in onCreate and unregistered in onDestroy.
    */
   public final BluetoothStateReceiver bluetoothReceiver = new BluetoothStateReceiver(1);

   /**
    * Appends a bold accessibility heading with a 12 dp top margin, then a body paragraph with 3 dp
    * of extra line spacing, both styled through createText.
    */
   public static final void addSection(LinearLayout layout, MainActivity activity, String title, String body) {
      TextView heading = activity.createText(title, 18.0F);
      heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
      heading.setAccessibilityHeading(true);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = activity.dpToPx(12);
      layout.addView(heading, params);
      TextView text = activity.createText(body, 16.0F);
      text.setLineSpacing(activity.dpToPx(3), 1.0F);
      layout.addView(text);
   }

   /**
    * Adds the view at full width and wrap-content height, with margin dp of space below it.
    */
   public static final void addWithBottomMargin(LinearLayout layout, MainActivity activity, View view, int margin) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.bottomMargin = activity.dpToPx(margin);
      layout.addView(view, params);
   }

   /**
    * Runs the setup checks in order and stops at the first that fails: missing nearby permissions
    * (explanation dialog), no adapter, adapter off (dialog), then no LE advertiser. If all pass,
    * it either continues a pending background setup or turns the bubble on. Dialog buttons carry
    * their own continuation through DialogClickListener, and permission or activity results later
    * call back into this method.
    */
   public final void checkBluetoothReady() {
      String[] permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};

      // Any one of the three permissions missing is enough to show the dialog; returning right
      // after means only one dialog appears.
      for(int index = 0; index < 3; ++index) {
         if(this.checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Nearby devices");
            builder.setMessage("Boop needs Bluetooth scan, advertise and connect permission to find nearby phones and exchange a Boop. It does not use location.");
            builder.setPositiveButton("Continue", new DialogClickListener(this, 6));
            builder.setNegativeButton("Later", new DialogClickListener(this, 7));
            builder.show();
            return;
         }
      }

      BluetoothAdapter adapter = this.getSystemService(BluetoothManager.class).getAdapter();
      // No adapter means no Bluetooth at all, so the pending flow is abandoned rather than left to
      // retry.
      if(adapter == null) {
         this.pendingAction = "";
         this.showMessage("This phone needs Bluetooth Low Energy advertising support to use Boop.");
      } else if(!adapter.isEnabled()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("Bluetooth is off");
         builder.setMessage("Turn on Bluetooth to join nearby bubbles.");
         builder.setPositiveButton("Turn on Bluetooth", new DialogClickListener(this, 8));
         builder.setNegativeButton("Later", new DialogClickListener(this, 9));
         builder.show();
      } else if(adapter.getBluetoothLeAdvertiser() == null) {
         this.pendingAction = "";
         this.showMessage("This phone cannot advertise Bluetooth Low Energy.");
      } else if("background".equals(this.pendingAction)) {
         this.startBackgroundIfAllowed();
      } else {
         // commit writes synchronously, so the enabled flag is stored before advertising is
         // refreshed with true.
         this.settings.prefs.edit().putBoolean("enabled", true).commit();
         this.pendingAction = "";
         BoopManager.refreshAdvertising(true);
         this.refreshUi();
         // Enabling goes ahead either way; the notification prompt is only an offer, and its
         // negative button does nothing.
         if(!this.canPostNotifications()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Hear a received Boop?");
            builder.setMessage("Allow notifications so an incoming Boop can make its short mouth-pop sound. Android controls the sound, vibration and Do Not Disturb.");
            builder.setPositiveButton("Allow notifications", new DialogClickListener(this, 10));
            builder.setNegativeButton("Later", null);
            builder.show();
         }
      }

   }

   /**
    * Before API 33 there is no runtime notification permission, so only the app-level notification
    * switch in NotificationManager decides; from API 33 both must allow it.
    */
   public final boolean canPostNotifications() {
      boolean permitted;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
         permitted = false;
      } else {
         permitted = true;
      }

      return permitted && this.getSystemService(NotificationManager.class).areNotificationsEnabled();
   }

   /**
    * Builds a button that keeps its text's case, uses the theme's text colour and a 52 dp minimum
    * touch height, and routes clicks to onClick through ClickDispatcher.
    */
   public final Button createButton(String text, Function0 onClick) {
      Button button = new Button(this);
      button.setText(text);
      button.setAllCaps(false);
      int red;
      int green;
      int blue;
      // Same light and dark text palette as createText; keep the two in step when changing it.
      if(this.dark) {
         red = 244;
         green = 242;
         blue = 255;
      } else {
         red = 43;
         green = 47;
         blue = 70;
      }

      button.setTextColor(Color.rgb(red, green, blue));
      button.setMinHeight(this.dpToPx(52));
      button.setOnClickListener(new ClickDispatcher(0, onClick));
      return button;
   }

   /**
    * Creates a text view in the theme's text colour with 8 dp of padding above and below;
    * setTextSize(float) takes scaled sp units.
    */
   public final TextView createText(String text, float size) {
      TextView view = new TextView(this);
      view.setText(text);
      view.setTextSize(size);
      int red;
      int green;
      int blue;
      if(this.dark) {
         red = 244;
         green = 242;
         blue = 255;
      } else {
         red = 43;
         green = 47;
         blue = 70;
      }

      view.setTextColor(Color.rgb(red, green, blue));
      view.setPadding(0, this.dpToPx(8), 0, this.dpToPx(8));
      return view;
   }

   /**
    * Truncates toward zero: at density 2.625, 3 dp gives 7.875 and becomes 7 px, and 0 dp stays 0.
    */
   public final int dpToPx(int dp) {
      return (int)(dp * this.getResources().getDisplayMetrics().density);
   }

   /**
    * Reads the focus and reply extras from a launch or new intent, then refreshes so a peer that
    * is already nearby is handled at once.
    */
   public final void handleIntent(Intent intent) {
      if(intent.hasExtra("focusPerson")) {
         this.focusPerson = intent.getIntExtra("focusPerson", ZERO);
      }

      if(intent.hasExtra("replyTo")) {
         int replyId = intent.getIntExtra("replyTo", ZERO);
         this.replyTo = replyId;
         // The reply window is 30 s on the elapsedRealtime clock, which keeps counting during
         // sleep and ignores wall-clock changes.
         this.replyDeadline = SystemClock.elapsedRealtime() + 30000L;
         // A reply also focuses the same peer, so its bubble is shown.
         this.focusPerson = replyId;
         // Removing the extra stops a later handleIntent on this same Intent object from arming
         // the reply again; the focusPerson extra is left in place.
         intent.removeExtra("replyTo");
      }

      this.refreshUi();
   }

   /**
    * Copies shared state into the current screen. On the home screen it syncs bubbles with nearby
    * peers, brings focusPerson into view, fires a pending reply and announces new events. On
    * either screen it then updates whichever settings controls exist. Calling it again with
    * unchanged state leaves the bubble list alone, because the label map is compared first.
    */
   public final void refreshUi() {
      if(this.bubbleView != null) {
         if(!this.settingsShowing) {
            // Snapshot of the peer ids counted as nearby at this instant; every later step uses
            // this one set.
            Set nearby = BoopManager.nearbyIds(SystemClock.elapsedRealtime());
            ArrayList names = new ArrayList<>();
            Iterator nameIterator = nearby.iterator();

            // The first pass collects id-to-raw-name pairs and skips ids with no Peer in
            // BoopState.nearbyById, so UiStyles.uniqueLabels sees every name at once.
            while(nameIterator.hasNext()) {
               int id = ((Number)nameIterator.next()).intValue();
               Peer peer = (Peer)BoopState.nearbyById.get(id);
               Pair pair;
               if(peer != null) {
                  pair = new Pair(id, peer.name);
               } else {
                  pair = null;
               }

               if(pair != null) {
                  names.add(pair);
               }
            }

            LinkedHashMap displayNames = UiStyles.uniqueLabels(MapUtils.toMap(names));
            ArrayList entries = new ArrayList<>();
            Iterator entryIterator = nearby.iterator();

            // The second pass builds id to (display name, colour), and falls back to the raw peer
            // name when uniqueLabels has no entry for the id.
            while(entryIterator.hasNext()) {
               int id = ((Number)entryIterator.next()).intValue();
               Peer peer = (Peer)BoopState.nearbyById.get(id);
               Pair pair;
               if(peer != null) {
                  String name = (String)displayNames.get(id);
                  if(name == null) {
                     name = peer.name;
                  }

                  pair = new Pair(id, new Pair(name, peer.color));
               } else {
                  pair = null;
               }

               if(pair != null) {
                  entries.add(pair);
               }
            }

            Map labels = MapUtils.toMap(entries);
            BubbleField field = this.bubbleView;
            // The bubbles are rebuilt only when the label map changed; an equal map leaves the
            // list and the view untouched.
            if(!labels.equals(field.peers)) {
               field.peers = labels;
               BubbleWorld world = field.bubbleWorld;
               world.labels = labels;
               world.onScreen = labels.keySet();
               ArrayList bubbles = world.bubbles;

               // Compact the list in place, keeping free bubbles and those of peers still nearby.
               int lastIndex = kotlin.collections.CollectionsKt.getLastIndex(bubbles);
               int kept;
               if(lastIndex >= 0) {
                  int index = 0;
                  kept = 0;

                  // Two-index compaction: index scans every element and kept marks the next write
                  // slot. For [free, peer 5, peer 7] with only 7 on screen, kept ends at 2 and the
                  // list reads [free, peer 7, peer 7].
                  while(true) {
                     Object element = bubbles.get(index);
                     Bubble bubble = (Bubble)element;
                     Integer peerId = bubble.peerId;
                     if(peerId == null || world.onScreen.contains(peerId)) {
                        if(kept != index) {
                           bubbles.set(kept, element);
                        }

                        ++kept;
                     }

                     if(index == lastIndex) {
                        break;
                     }

                     ++index;
                  }
               } else {
                  kept = 0;
               }

               // Trims the leftover tail from the end backward down to kept, so nothing shifts. In
               // the example, one remove leaves [free, peer 7].
               if(kept < bubbles.size()) {
                  int last = kotlin.collections.CollectionsKt.getLastIndex(bubbles);
                  if(kept <= last) {
                     while(true) {
                        bubbles.remove(last);
                        if(last == kept) {
                           break;
                        }

                        --last;
                     }
                  }
               }

               Iterator bubbleIterator = bubbles.iterator();

               // Free bubbles have no label and stay as they are; peer bubbles take the new name
               // and ring colour.
               while(bubbleIterator.hasNext()) {
                  Bubble bubble = (Bubble)bubbleIterator.next();
                  Pair label = (Pair)world.labels.get(bubble.peerId);
                  if(label != null) {
                     String text = (String)label.first;
                     bubble.label = text;
                     bubble.ringColor = (Integer)label.second;
                     // Size grows by 1.8 per character from 43 and caps at 65: a 5-letter name
                     // gives 52, while 13 letters would give 66.4 and is capped.
                     float size = text.length() * 1.8F + 43.0F;
                     if(size > 65.0F) {
                        size = 65.0F;
                     }

                     // With more than 14 peers on screen, every labelled bubble shrinks to 87
                     // percent, so 65 becomes 56.55.
                     bubble.size = size * (world.onScreen.size() > 14 ? 0.87F : 1.0F);
                  }
               }

               // 2048 is TYPE_WINDOW_CONTENT_CHANGED, which tells accessibility services that the
               // field's contents changed.
               field.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
               field.invalidate();
            }

            Integer focus = this.focusPerson;
            if(focus != null) {
               int focusId = focus.intValue();
               // If the focused peer is not nearby yet, focusPerson is kept and retried on a later
               // refresh.
               if(nearby.contains(focusId)) {
                  BubbleField focusField = this.bubbleView;
                  BubbleWorld world = focusField.bubbleWorld;
                  ArrayList bubbles = world.bubbles;
                  // A nearby id that is not in onScreen gets no bubble, but focusPerson is still
                  // cleared below.
                  if(world.onScreen.contains(focusId)) {
                     boolean alreadyShown = false;
                     int size = bubbles.size();

                     for(int index = 0; index < size; ++index) {
                        Integer peerId = ((Bubble)bubbles.get(index)).peerId;
                        if(peerId != null && peerId.intValue() == focusId) {
                           alreadyShown = true;
                           break;
                        }
                     }

                     // A bubble is spawned only when none exists yet for this peer, so repeated
                     // refreshes do not duplicate it.
                     if(!alreadyShown) {
                        int peerBubbles = 0;

                        for(int index = 0; index < size; ++index) {
                           // Counts peer bubbles; the negative check only guards against int
                           // overflow.
                           if(((Bubble)bubbles.get(index)).peerId != null && ++peerBubbles < 0) {
                              throw new ArithmeticException("Count overflow has happened.");
                           }
                        }

                        // Make room by dropping the oldest peer bubble when the field is full.
                        if(peerBubbles >= kotlin.ranges.RangesKt.coerceAtMost(world.onScreen.size(), 14)) {
                           Bubble oldest = null;

                           // List order stands for age here: the first bubble with a peer id is
                           // the one removed.
                           for(int index = 0; index < size; ++index) {
                              Bubble candidate = (Bubble)bubbles.get(index);
                              if(candidate.peerId != null) {
                                 oldest = candidate;
                                 break;
                              }
                           }

                           if(oldest != null) {
                              bubbles.remove(oldest);
                           }
                        }

                        world.spawnBubble(focusId, true);
                     }
                  }

                  focusField.invalidate();
                  this.focusPerson = null;
               }
            }

            Integer reply = this.replyTo;
            if(reply != null) {
               int replyId = reply.intValue();
               // Once the reply target is nearby, replyTo is cleared first so the reply fires only
               // once. The reply is then posted to the main handler instead of running inside
               // refreshUi.
               if(nearby.contains(replyId)) {
                  this.replyTo = null;
                  AdvertiseRunnable advertise = new AdvertiseRunnable(this, replyId, 3);
                  this.mainHandler.post(advertise);
               } else if(SystemClock.elapsedRealtime() > this.replyDeadline) {
                  this.replyTo = null;
               }
            }

            // Objects.equals tolerates a null tagline, and a changed tagline is recorded even when
            // it is not announced.
            if(!Objects.equals(BoopState.tagline, this.lastEvent)) {
               String event = BoopState.tagline;
               this.lastEvent = event;
               boolean announce;
               // Only events that end in " booped you.", or that match "Boop!" or one of
               // BoopCodec.emojis at its start, are spoken and toasted;
               // other taglines are recorded silently.
               if(event.endsWith(" booped you.") || event.startsWith("Boop!")) {
                  announce = true;
               } else {
                  announce = false;
                  List emojis = BoopCodec.emojis;
                  Iterator emojiIterator = emojis.iterator();

                  while(emojiIterator.hasNext()) {
                     if(event.startsWith((String)emojiIterator.next())) {
                        announce = true;
                        break;
                     }
                  }
               }

               if(announce) {
                  // The event is announced to accessibility services and shown as a Toast;
                  // duration 0 is LENGTH_SHORT.
                  this.bubbleView.announceForAccessibility(this.lastEvent);
                  Toast.makeText(this, this.lastEvent, 0).show();
               }
            }
         }

         // These control updates run even while settings are showing. showHomeScreen nulls the
         // controls, so on the home screen each check skips.
         TextView status = this.statusText;
         if(status != null) {
            status.setText(this.settings.getBackground() ? R.string.presence_background : R.string.presence_foreground);
         }

         BoopButton toggle = this.bubbleToggle;
         if(toggle != null) {
            toggle.setActive(this.settings.getEnabled());
         }

         // Same button as above; the accent comes from the stored preference with the same default
         // that the HueSlider uses.
         BoopButton accentToggle = this.bubbleToggle;
         if(accentToggle != null) {
            accentToggle.setAccent(this.settings.prefs.getInt("accent", -5337857));
         }

         ToggleButton background = this.backgroundToggle;
         if(background != null) {
            background.setActive(this.settings.getBackground());
         }

         ToggleButton floating = this.floatingToggle;
         // Floating depends on Background: while Background is off, this toggle is disabled and
         // dimmed to 40 percent opacity.
         if(floating != null) {
            floating.setActive(this.settings.getFloating());
            floating.setEnabled(this.settings.getBackground());
            float alpha;
            if(this.settings.getBackground()) {
               alpha = 1.0F;
            } else {
               alpha = 0.4F;
            }

            floating.setAlpha(alpha);
         }
      }

   }

   /**
    * Before API 33, or when the permission is already granted, notifications can only still be
    * blocked in system settings, so that screen is opened for this package. Otherwise the runtime
    * permission is requested with requestCode, and the result arrives in
    * onRequestPermissionsResult.
    */
   public final void requestNotificationPermission(int requestCode) {
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
         Intent intent = (new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)).putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
         this.startActivity(intent);
      } else {
         this.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
      }

   }

   /**
    * Makes layout the content view, lets InsetsPaddingListener handle window insets, and matches
    * the system bar icons to the theme.
    */
   public final void showContent(FrameLayout layout) {
      layout.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
      this.setContentView(layout);
      WindowInsetsController controller = this.getWindow().getInsetsController();
      if(controller != null) {
         int appearance;
         // Mask 24 covers the light status-bar and light navigation-bar flags: the dark theme
         // clears both to get light icons, and the light theme sets both to get dark icons.
         if(this.dark) {
            appearance = 0;
         } else {
            appearance = 24;
         }

         controller.setSystemBarsAppearance(appearance, 24);
      }

      // A freshly set root needs an explicit inset pass so that its listener runs.
      layout.requestApplyInsets();
   }

   /**
    * Shows the gear fully opaque and restarts its 4 s hide timer. Any earlier timer or running
    * animation is cancelled first, so only one is pending.
    */
   public final void showGearTemporarily() {
      Button gear = this.gearButton;
      if(gear != null) {
         gear.animate().cancel();
         gear.setAlpha(1.0F);
         this.mainHandler.removeCallbacks(this.gearHideTask);
         if(!this.settingsShowing) {
            this.mainHandler.postDelayed(this.gearHideTask, 4000L);
         }
      }
   }

   /**
    * If the platform refuses the foreground-service start with a runtime exception, the stored
    * background setting is turned back off so the UI and onResume stop treating it as on.
    */
   public final void startBackgroundService() {
      try {
         Intent intent = new Intent(this, BoopService.class);
         this.startForegroundService(intent);
      } catch (RuntimeException exception) {
         this.settings.setBackground(false);
         this.showMessage("Android could not start Background Boops. Reopen Boop and try again.");
      }

   }

   public final void showMessage(String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message);
      builder.setPositiveButton("OK", null);
      builder.show();
   }

   /**
    * The dialog window exists only after show, so the gradient background with 24 dp corners is
    * applied after showing.
    */
   public final AlertDialog showThemedDialog(AlertDialog.Builder builder) {
      AlertDialog dialog = builder.create();
      dialog.show();
      Window window = dialog.getWindow();
      if(window != null) {
         int[] colors;
         if(this.dark) {
            colors = new int[]{-15193018, -14671304, -13360064};
         } else {
            colors = new int[]{-3742209, -2299400, -1517574};
         }

         GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
         background.setCornerRadius(this.dpToPx(24));
         window.setBackgroundDrawable(background);
      }

      return dialog;
   }

   /**
    * Rebuilds the bubble screen from scratch. It unregisters the API 33 back callback so back
    * falls through to default handling, drops the settings control references, creates a new
    * BubbleField and gear, then refreshes.
    */
   public final void showHomeScreen() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.backCallbackRegistered) {
         BackInvokeListener callback = this.backCallback;
         if(callback != null) {
            this.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
         }

         this.backCallbackRegistered = false;
      }

      this.settingsShowing = false;
      // These are nulled so refreshUi stops updating controls from the discarded settings page.
      this.bubbleToggle = null;
      this.statusText = null;
      this.backgroundToggle = null;
      this.floatingToggle = null;
      FrameLayout root = new FrameLayout(this);
      int red;
      int green;
      int blue;
      if(this.dark) {
         red = 19;
         green = 22;
         blue = 37;
      } else {
         red = 235;
         green = 239;
         blue = 247;
      }

      root.setBackgroundColor(Color.rgb(red, green, blue));
      // A new BubbleField replaces any previous one; the refreshUi call at the end brings it up to
      // date with the nearby peers.
      this.bubbleView = new BubbleField(this, this.dark, new ActionCallback(2), new InteractionReference(this, false));
      root.addView(this.bubbleView, new FrameLayout.LayoutParams(-1, -1));
      Button gear = this.createButton("\u2699", new SettingsMenuAction(this, 0));
      gear.setContentDescription("Boop settings");
      gear.setTextSize(26.0F);
      gear.setBackground(null);
      this.gearButton = gear;
      // The gear is a 56 dp square at the top end corner; 8388661 is TOP|END, so it mirrors in
      // right-to-left layouts.
      FrameLayout.LayoutParams gearParams = new FrameLayout.LayoutParams(this.dpToPx(56), this.dpToPx(56), Gravity.TOP | Gravity.END);
      gearParams.topMargin = this.dpToPx(6);
      gearParams.setMarginEnd(this.dpToPx(8));
      root.addView(gear, gearParams);
      this.showContent(root);
      // If the activity is not resumed yet, onResume starts the animation instead.
      if(this.resumed) {
         this.bubbleView.startAnimation();
      }

      this.showGearTemporarily();
      this.refreshUi();
   }

   /**
    * Builds the settings page and keeps references to the toggles and status text so refreshUi can
    * fill them in. On API 33 and later it registers a back callback once, tracked by
    * backCallbackRegistered, so system back returns to the bubbles.
    */
   public final void showSettingsScreen() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !this.backCallbackRegistered) {
         this.backCallback = new BackInvokeListener(this);
         OnBackInvokedDispatcher dispatcher = this.getOnBackInvokedDispatcher();
         BackInvokeListener callback = this.backCallback;
         BleCompat.registerBackCallback(dispatcher, callback);
         this.backCallbackRegistered = true;
      }

      // The bubble field is kept but paused while hidden; showHomeScreen later replaces it.
      this.bubbleView.stopAnimation();
      this.settingsShowing = true;
      // No hide timer runs while settings show, and showGearTemporarily also skips scheduling
      // then.
      this.mainHandler.removeCallbacks(this.gearHideTask);
      ScrollView scroll = new ScrollView(this);
      scroll.setBackground(new SceneDrawable(this.dark));
      scroll.setFillViewport(true);
      LinearLayout content = new LinearLayout(this);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setPadding(this.dpToPx(22), this.dpToPx(16), this.dpToPx(22), this.dpToPx(24));
      scroll.addView(content);
      LinearLayout header = new LinearLayout(this);
      header.setGravity(Gravity.CENTER_VERTICAL);
      SettingsMenuAction backAction = new SettingsMenuAction(this, 3);
      header.addView(new BackButton(this, this.dark, backAction), new LinearLayout.LayoutParams(this.dpToPx(52), this.dpToPx(52)));
      Button backButton = this.createButton("Back to bubbles", new SettingsMenuAction(this, 4));
      backButton.setBackground(null);
      backButton.setTextSize(16.0F);
      header.addView(backButton, new LinearLayout.LayoutParams(-2, this.dpToPx(52)));
      addWithBottomMargin(content, this, header, 18);
      addWithBottomMargin(content, this, this.createText("Your little bubble", 29.0F), 8);
      Button nameButton = this.createButton("Name · " + this.settings.getName() + "    ✎", new SettingsMenuAction(this, 5));
      nameButton.setBackground(UiStyles.cardBackground(this.dark));
      nameButton.setTextSize(18.0F);
      nameButton.setMinHeight(this.dpToPx(62));
      nameButton.setContentDescription("Name: " + this.settings.getName() + ". Edit name.");
      addWithBottomMargin(content, this, nameButton, 10);
      content.addView(this.createText("Accent color", 17.0F));
      HueSlider slider = new HueSlider(this, this.settings.prefs.getInt("accent", -5337857), new SwitchFunction(1, this));
      content.addView(slider, new LinearLayout.LayoutParams(-1, this.dpToPx(64)));
      SettingsMenuAction toggleAction = new SettingsMenuAction(this, 6);
      this.bubbleToggle = new BoopButton(this, this.dark, toggleAction);
      LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(-1, this.dpToPx(232));
      toggleParams.topMargin = this.dpToPx(8);
      content.addView(this.bubbleToggle, toggleParams);
      // Left empty here; refreshUi sets the presence text from the background setting.
      TextView status = this.createText("", 13.0F);
      status.setTextColor(this.dark ? Color.rgb(176, 181, 204) : Color.rgb(94, 101, 128));
      status.setGravity(Gravity.CENTER);
      this.statusText = status;
      LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
      statusParams.bottomMargin = this.dpToPx(16);
      content.addView(status, statusParams);
      SettingsMenuAction backgroundAction = new SettingsMenuAction(this, 7);
      this.backgroundToggle = new ToggleButton(this, this.dark, "Background Boops", "Look for Boopers nearby", 0, backgroundAction);
      addWithBottomMargin(content, this, this.backgroundToggle, 12);
      SettingsMenuAction floatingAction = new SettingsMenuAction(this, 8);
      this.floatingToggle = new ToggleButton(this, this.dark, "Floating Boops", "Show a bubble while using other apps", 1, floatingAction);
      addWithBottomMargin(content, this, this.floatingToggle, 4);
      TextView hint = this.createText("ⓘ  Floating Boops needs Background Boops.", 13.0F);
      hint.setTextColor(this.dark ? Color.rgb(176, 181, 204) : Color.rgb(94, 101, 128));
      addWithBottomMargin(content, this, hint, 14);
      SettingsMenuAction moreAction = new SettingsMenuAction(this, 2);
      addWithBottomMargin(content, this, new ToggleButton(this, this.dark, "More", "", 2, moreAction), 0);
      this.showContent(scroll);
      // Fills the status text and toggle states right after creation.
      this.refreshUi();
   }

   /**
    * The background service starts only once notifications can be posted. Otherwise a dialog
    * explains why, and its buttons decide how the pending flow continues.
    */
   public final void startBackgroundIfAllowed() {
      if(!this.canPostNotifications()) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("Background notification");
         builder.setMessage("Allow notifications for incoming Boops, quiet arrival notices and the persistent background status. Nothing starts until you allow this.");
         builder.setPositiveButton("Continue", new DialogClickListener(this, 0));
         builder.setNegativeButton("Later", new DialogClickListener(this, 1));
         builder.show();
      } else {
         // The setting is stored before the start attempt, so startBackgroundService can revert it
         // on failure.
         this.settings.setBackground(true);
         this.pendingAction = "";
         this.startBackgroundService();
         this.refreshUi();
      }

   }

   /**
    * Only request 15 is handled: RESULT_OK (-1) re-runs the whole readiness check, and any other
    * result abandons the pending flow.
    */
   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if(requestCode == 15) {
         if(resultCode == Activity.RESULT_OK) {
            this.checkBluetoothReady();
         } else {
            this.pendingAction = "";
         }
      }

   }

   /**
    * Reached when no API 33 back callback is registered; on the settings page it returns to the
    * bubbles instead of leaving.
    */
   @Override
   public final void onBackPressed() {
      if(this.settingsShowing) {
         this.showHomeScreen();
      } else {
         super.onBackPressed();
      }

   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      boolean useDark;
      this.settings = new AppSettings(this);
      // Dark is used when the theme is "Dark", or when it is "System" and the night bits of uiMode
      // (mask 48) equal 32, night yes; any other case is light.
      if(this.settings.getTheme().equals("Dark")) {
         useDark = true;
      } else if(!this.settings.getTheme().equals("System") || (this.getResources().getConfiguration().uiMode & 48) != 32) {
         useDark = false;
      } else {
         useDark = true;
      }

      this.dark = useDark;
      // The theme must be set before super.onCreate and before any view is built, since views take
      // their colours from it at creation.
      this.setTheme(useDark ? R.style.AppTheme_Dark : R.style.AppTheme);
      super.onCreate(savedInstanceState);
      // 3 is STREAM_MUSIC, so the volume keys adjust media volume while this activity is in front.
      this.setVolumeControlStream(3);
      // Restores a setup flow that was interrupted by recreation.
      if(savedInstanceState != null) {
         String pending = savedInstanceState.getString("pending");
         if(pending != null) {
            this.pendingAction = pending;
         }
      }

      // Initialised before the home screen is built, because refreshUi reads BoopManager and
      // BoopState.
      BoopManager.init(this);
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         // From API 33 a receiver must declare its export state; it is exported,
         // since adapter state broadcasts come from the system.
         this.registerReceiver(this.bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
      } else {
         this.registerReceiver(this.bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      }

      this.showHomeScreen();
      // Handled after the home screen exists, so focus and reply requests act on the new bubble
      // field.
      Intent intent = this.getIntent();
      this.handleIntent(intent);
   }

   @Override
   public final void onDestroy() {
      // Pairs with the registration in onCreate.
      this.unregisterReceiver(this.bluetoothReceiver);
      // A null token removes every pending callback and message, so no delayed task touches the
      // destroyed activity.
      this.mainHandler.removeCallbacksAndMessages(null);
      super.onDestroy();
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // setIntent makes getIntent return this newer intent.
      this.setIntent(intent);
      // A new intent always returns to the bubble screen, even from settings, before its extras
      // are applied.
      this.showHomeScreen();
      this.handleIntent(intent);
   }

   @Override
   public final void onPause() {
      // Undoes onResume: events stop reaching this activity, BoopState.suppressed is cleared, and
      // advertising is refreshed with false.
      this.resumed = false;
      this.bubbleView.stopAnimation();
      this.mainHandler.removeCallbacks(this.gearHideTask);
      // Relies on onCreate having run showHomeScreen; gearButton and bubbleView are only ever
      // assigned there, never cleared.
      this.gearButton.animate().cancel();
      BoopState.listeners.remove(this.eventListener);
      BoopState.suppressed = false;
      BoopManager.refreshAdvertising(false);
      super.onPause();
   }

   /**
    * Handles two request codes and rechecks permissions directly instead of reading grantResults,
    * so a partially granted set counts as not granted.
    */
   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Code 10 concerns the three Bluetooth permissions: if all are granted, checkBluetoothReady
      // resumes; otherwise the flow ends with an explanation.
      if(requestCode == 10) {
         String[] nearbyPermissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
         boolean granted = true;

         for(int index = 0; index < 3; ++index) {
            if(this.checkSelfPermission(nearbyPermissions[index]) != PackageManager.PERMISSION_GRANTED) {
               granted = false;
               break;
            }
         }

         if(granted) {
            this.checkBluetoothReady();
         } else {
            this.pendingAction = "";
            this.showMessage("Nearby permission wasn’t granted. You can still pop decorative bubbles.");
         }
      }

      // Code 11 resumes a pending background setup only if notifications can now be posted;
      // otherwise the flow is dropped and the screen refreshed.
      if(requestCode == 11) {
         if(this.canPostNotifications() && "background".equals(this.pendingAction)) {
            this.startBackgroundIfAllowed();
            return;
         }

         this.pendingAction = "";
         this.refreshUi();
      }
   }

   /**
    * Takes foreground ownership of events and advertising, and checks the background and floating
    * settings against current permissions. It also resumes any pending setup that needed a trip to
    * system settings.
    */
   @Override
   public final void onResume() {
      super.onResume();
      this.resumed = true;
      BoopState.listeners.add(this.eventListener);
      // Suppression is set while this activity is in front and cleared in onPause.
      BoopState.suppressed = true;
      NotificationHelper notifications = BoopManager.notifications;
      NotificationManager manager = (NotificationManager)notifications.notificationManager;
      // Cancels the notification with tag "nearby" and id 0 once the activity is open.
      manager.cancel("nearby", 0);
      BoopManager.selectedId = null;
      BoopManager.refreshAdvertising(false);
      // When background mode is on, the service is restarted if it is not running and all three
      // Bluetooth permissions are still held.
      if(this.settings.getBackground()) {
         String[] permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
         boolean granted = true;

         for(int index = 0; index < 3; ++index) {
            if(this.checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED) {
               granted = false;
               break;
            }
         }

         if(granted && BoopState.service == null) {
            this.startBackgroundService();
         }
      }

      // Overlay permission may have been revoked in system settings, so floating is turned off to
      // match.
      if(this.settings.getFloating() && !Settings.canDrawOverlays(this)) {
         this.settings.setFloating(false);
      }

      if(!this.settingsShowing) {
         this.bubbleView.startAnimation();
         this.showGearTemporarily();
      }

      // A pending overlay request completes only if the permission was granted and Background is
      // on; otherwise it is just cleared.
      if("overlay".equals(this.pendingAction) && Settings.canDrawOverlays(this) && this.settings.getBackground()) {
         this.settings.setFloating(true);
         this.pendingAction = "";
         BoopManager.refreshAdvertising(false);
      } else if("overlay".equals(this.pendingAction)) {
         this.pendingAction = "";
      }

      // Returning with notifications now allowed continues background setup. If a Bluetooth
      // permission is missing, it refreshes and returns early, and the pending flow stays for
      // later.
      if("background".equals(this.pendingAction) && this.canPostNotifications()) {
         String[] permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};

         for(int index = 0; index < 3; ++index) {
            if(this.checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED) {
               this.refreshUi();
               return;
            }
         }

         this.startBackgroundIfAllowed();
      }

      // Final refresh for every path that does not return early.
      this.refreshUi();
   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      // Saved before super so the pending flow outlives recreation; onCreate reads it back.
      outState.putString("pending", this.pendingAction);
      super.onSaveInstanceState(outState);
   }
}
