/*
 * A Function1 with two behaviours chosen by kind. Kind 0 is a predicate over ids, and any other
 * kind stores a chosen accent colour for a MainActivity.
 */
package app.boop;

import com.bradalix.boop.MainActivity;

import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class SwitchFunction implements Function1 {
    public final int kind;
    public final Object arg;

    public SwitchFunction(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        Object arg = this.arg;
        switch (kind) {
            case 0:
                // True when the id is absent from the set. IdSelector uses it with its recents.
                return !((Set) arg).contains((Integer) obj);
            default: {
                MainActivity activity = (MainActivity) arg;
                int value = (Integer) obj;
                // "accent" is the same key GattWriteTask reads when building its name response.
                activity.settings.prefs.edit().putInt("accent", value).apply();
                BoopButton bubbleToggle = activity.bubbleToggle;
                if (bubbleToggle != null) {
                    bubbleToggle.setAccent(value);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
