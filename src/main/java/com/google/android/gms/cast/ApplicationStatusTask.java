/*
 * Runnable that carries an application status built on one thread and applies it on whichever
 * thread runs the task; owner and status are final and fixed at construction.
 */
package com.google.android.gms.cast;

public final class ApplicationStatusTask implements Runnable {
   public final CastClientCallbacks owner;
   public final b5.ApplicationStatus status;

   /**
    * Holds a status until run hands it to updateApplicationStatus on owner.client.
    */
   public ApplicationStatusTask(CastClientCallbacks owner, b5.ApplicationStatus status) {
      this.owner = owner;
      this.status = status;
   }

   @Override
   public final void run() {
      CastClient.updateApplicationStatus(owner.client, status);
   }
}
