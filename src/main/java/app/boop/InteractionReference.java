/*
 * Wraps the main activity and a compatMode flag as a Serializable function object implementing
 * kotlin.jvm.functions.Function0. Its invoke() calls showGearTemporarily on the activity and
 * returns kotlin.Unit.INSTANCE; BubbleField calls it on each touch down. makeStrategy picks a
 * package reference in compatMode and a class reference otherwise, and equals and hashCode are
 * built on that choice.
 */
package app.boop;

import com.bradalix.boop.MainActivity;

import java.io.Serializable;

public final class InteractionReference implements kotlin.jvm.functions.Function0, Serializable {
   public final MainActivity activity;
   public final boolean compatMode;
   /**
    * Being transient, it is not serialized and is set again on the next toString.
    */
   public transient InteractionReference resolved;

   public InteractionReference(MainActivity activity, boolean compatMode) {
      this.activity = activity;
      this.compatMode = compatMode;
   }

   @Override
   public final Object invoke() {
      this.activity.showGearTemporarily();
      return kotlin.Unit.INSTANCE;
   }

   public final kotlin.reflect.KDeclarationContainer makeStrategy() {
      kotlin.reflect.KDeclarationContainer strategy;
      if(this.compatMode) {
         kotlin.jvm.internal.Reflection.class.getClass();
         strategy = kotlin.jvm.internal.Reflection.getOrCreateKotlinPackage(MainActivity.class);
      } else {
         kotlin.jvm.internal.Reflection.class.getClass();
         strategy = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(MainActivity.class);
      }

      return strategy;
   }

   @Override
   public final boolean equals(Object other) {
      InteractionReference target = this;
      if(other != this) {
         if(other instanceof InteractionReference) {
            InteractionReference function = (InteractionReference)other;
            if(this.activity.equals(function.activity) && this.makeStrategy().equals(function.makeStrategy())) {
               return true;
            }
         } else if(other instanceof InteractionReference) {
            InteractionReference cached = this.resolved;
            if(cached == null) {
               kotlin.jvm.internal.Reflection.class.getClass();
               this.resolved = this;
            } else {
               target = cached;
            }

            return other.equals(target);
         }

         return false;
      }

      return true;
   }

   @Override
   public final int hashCode() {
      this.makeStrategy();
      // The hash uses only the strategy and fixed constants, not the activity.
      return (this.makeStrategy().hashCode() * 31 + 1844104722) * 31 + 797129763;
   }

   @Override
   public final String toString() {
      InteractionReference cached = this.resolved;
      if(cached == null) {
         kotlin.jvm.internal.Reflection.class.getClass();
         this.resolved = this;
         cached = this;
      }

      // When resolved is this, the fixed text is returned; any other resolved value is delegated
      // to.
      return cached != this ? cached.toString() : "function interaction (Kotlin reflection is not available)";
   }
}
