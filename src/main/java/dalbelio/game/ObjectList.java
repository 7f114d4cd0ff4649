/*
 * Growable array of non-null objects that only supports append, size and copy-out, growing by a
 * percentage of its length when full.
 */
package dalbelio.game;

public final class ObjectList {
    private Object[] items;
   private int growthPercent;
   private int count = 0;

   public ObjectList() {
      this(10, 75);
   }

   private ObjectList(int initialCapacity, int growthPercent) {
      this.items = new Object[initialCapacity];
      this.growthPercent = growthPercent;
   }

   public final int size() {
      return this.count;
   }

   public final void add(Object item) {
      if(item == null) {
         throw new IllegalArgumentException("ArrayList cannot contain null.");
      } else {
         if(this.count >= this.items.length) {
            int newLength = this.items.length;
            // Grows by 75 percent: 10 becomes 17, then 29; at length 1 the 0 increase is bumped to
            // 1 so the array still grows.
            newLength += newLength * this.growthPercent / 100;
            if(newLength == this.items.length) {
               ++newLength;
            }

            Object[] grown = new Object[newLength];
            System.arraycopy(this.items, 0, grown, 0, this.count);
            this.items = grown;
         }

         this.items[this.count] = item;
         ++this.count;
      }
   }

   /**
    * Copies only the first size() items, so target must be at least that long; slots after them
    * are left untouched.
    */
   public final Object[] toArray(Object[] target) {
      System.arraycopy(this.items, 0, target, 0, this.count);
      return target;
   }
}
