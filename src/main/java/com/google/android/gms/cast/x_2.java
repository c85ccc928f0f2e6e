package com.google.android.gms.cast;

public final class x_2 implements Runnable {
   public final a0_2 k;
   public final b5.c_2 l;

   /**
    * Holds a result until run hands it to a0 on owner.a.
    */
   public x_2(a0_2 owner, b5.c_2 result) {
      this.k = owner;
      this.l = result;
   }

   @Override
   public final void run() {
      a0_2 owner = this.k;
      b5.c_2 result = this.l;
      b0_2.a0(owner.a, result);
   }
}
