/*
 * Runnable counterpart of ApplicationStatusTask for device status, so the update happens on the
 * thread that runs the task; owner and status are final.
 */
package com.google.android.gms.cast;

import b5.DeviceStatus;

public final class DeviceStatusTask implements Runnable {
   public final CastClientCallbacks owner;
   public final DeviceStatus status;

   /**
    * Holds a status until run hands it to updateDeviceStatus on owner.client.
    */
   public DeviceStatusTask(CastClientCallbacks owner, DeviceStatus status) {
      this.owner = owner;
      this.status = status;
   }

   @Override
   public final void run() {
      CastClient.updateDeviceStatus(owner.client, status);
   }
}
