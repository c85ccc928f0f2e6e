package com.google.android.gms.cast;

public final class x_2 implements Runnable {
   public final CastClientCallbacks k;
   public final b5.ApplicationStatus l;

   /**
    * Holds a result until run hands it to updateApplicationStatus on owner.client.
    */
   public x_2(CastClientCallbacks owner, b5.ApplicationStatus result) {
      this.k = owner;
      this.l = result;
   }

   @Override
   public final void run() {
      CastClientCallbacks owner = this.k;
      b5.ApplicationStatus result = this.l;
      CastClient.updateApplicationStatus(owner.client, result);
   }
}
