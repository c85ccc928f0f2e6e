package com.google.android.gms.cast;

import b5.p0_2;

public final class y_2 implements Runnable {
   public final a0_2 k;
   public final p0_2 l;

   /**
    * Holds a result until run hands it to b0 on owner.a.
    */
   public y_2(a0_2 owner, p0_2 result) {
      this.k = owner;
      this.l = result;
   }

   @Override
   public final void run() {
      a0_2 owner = this.k;
      p0_2 result = this.l;
      b0_2.b0(owner.a, result);
   }
}
