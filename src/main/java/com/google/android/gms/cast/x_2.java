package com.google.android.gms.cast;

public final class x_2 implements Runnable {
   public final CastClientCallbacks owner;
   public final b5.ApplicationStatus status;

   /**
    * Holds a status until run hands it to updateApplicationStatus on owner.client.
    */
   public x_2(CastClientCallbacks owner, b5.ApplicationStatus status) {
      this.owner = owner;
      this.status = status;
   }

   @Override
   public final void run() {
      CastClient.updateApplicationStatus(owner.client, status);
   }
}
