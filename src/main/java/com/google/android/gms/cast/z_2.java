package com.google.android.gms.cast;

public final class z_2 implements Runnable {
   public final CastClientCallbacks k;
   public final String l;
   public final String m;

   public z_2(CastClientCallbacks owner, String namespace, String message) {
      this.k = owner;
      this.l = namespace;
      this.m = message;
   }

   @Override
   public final void run() {
      CastClientCallbacks owner = this.k;
      String namespace = this.l;
      String message = this.m;
      // Look up the listener registered for this namespace.
      Cast.MessageReceivedCallback listener;
      // The lookup holds messageCallbacks' lock, but the listener is called only after the lock is
      // released.
      synchronized (owner.client.messageCallbacks) {
         listener = owner.client.messageCallbacks.get(namespace);
      }
      if (listener != null) {
         listener.onMessageReceived(CastClient.getDevice(owner.client), namespace, message);
         return;
      }
      // Messages whose namespace has no listener are logged and then dropped.
      CastClient.getLogger().d("Discarded message for unknown namespace '%s'", namespace);
   }
}
