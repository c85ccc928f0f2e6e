package com.google.android.gms.cast;

import b5.DeviceStatus;

public final class y_2 implements Runnable {
   public final CastClientCallbacks k;
   public final DeviceStatus l;

   /**
    * Holds a result until run hands it to updateDeviceStatus on owner.client.
    */
   public y_2(CastClientCallbacks owner, DeviceStatus result) {
      this.k = owner;
      this.l = result;
   }

   @Override
   public final void run() {
      CastClientCallbacks owner = this.k;
      DeviceStatus result = this.l;
      CastClient.updateDeviceStatus(owner.client, result);
   }
}
