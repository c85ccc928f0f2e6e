/*
 * Runnable that routes one incoming string message by its namespace through the owner client's
 * messageCallbacks map, delivering it together with CastClient.getDevice of that client.
 */
package com.google.android.gms.cast;

public final class MessageReceivedTask implements Runnable {
   public final CastClientCallbacks owner;
   public final String namespace;
   public final String message;

   public MessageReceivedTask(CastClientCallbacks owner, String namespace, String message) {
      this.owner = owner;
      this.namespace = namespace;
      this.message = message;
   }

   @Override
   public final void run() {
      // Look up the listener registered for this namespace.
      Cast.MessageReceivedCallback listener;
      // The lookup holds messageCallbacks' lock, but the listener is called only after the lock is
      // released.
      synchronized (owner.client.messageCallbacks) {
         listener = owner.client.messageCallbacks.get(namespace);
      }
      // The local reference is used after the lock is released, so a callback removed in the
      // meantime still receives this message.
      if (listener != null) {
         listener.onMessageReceived(CastClient.getDevice(owner.client), namespace, message);
         return;
      }
      // Messages whose namespace has no listener are logged and then dropped.
      CastClient.getLogger().d("Discarded message for unknown namespace '%s'", namespace);
   }
}
