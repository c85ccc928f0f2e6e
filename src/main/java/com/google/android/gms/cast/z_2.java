package com.google.android.gms.cast;

public final class z_2 implements Runnable {
   public final a0_2 k;
   public final String l;
   public final String m;

   public z_2(a0_2 owner, String namespace, String message) {
      this.k = owner;
      this.l = namespace;
      this.m = message;
   }

   @Override
   public final void run() {
      a0_2 owner = this.k;
      String namespace = this.l;
      String message = this.m;
      // Look up the listener registered for this namespace.
      Cast.MessageReceivedCallback listener;
      // The lookup holds B's lock, but the listener is called only after the lock is released.
      synchronized (owner.a.B) {
         listener = owner.a.B.get(namespace);
      }
      if (listener != null) {
         listener.onMessageReceived(b0_2.R(owner.a), namespace, message);
         return;
      }
      // Messages whose namespace has no listener are logged and then dropped.
      b0_2.S().a("Discarded message for unknown namespace '%s'", namespace);
   }
}
