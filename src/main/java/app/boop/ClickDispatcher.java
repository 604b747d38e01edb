/*
 * Routes a view click by kind: 0 calls a Function0, 1 runs a SettingsMenuAction, and any other
 * value calls a ToggleButton's callback.
 */
package app.boop;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickDispatcher implements View.OnClickListener {
        public final int kind;
        /**
         * The target must be of the type that kind selects, or onClick throws ClassCastException.
         */
        public final Object target;

        public ClickDispatcher(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            switch (kind) {
                case 0: {
                    Function0 callback = (Function0) target;
                    callback.invoke();
                    break;
                }
                case 1:
                    ((SettingsMenuAction) target).invoke();
                    break;
                default:
                    ((ToggleButton) target).callback.invoke();
                    break;
            }
        }
    }
