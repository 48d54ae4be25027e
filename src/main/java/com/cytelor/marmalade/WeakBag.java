package com.cytelor.marmalade;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

// Similar to an ArrayList: allows adding and iterating elements. Differs from
// ArrayList in an important way. It only keeps weak references to the elements
// contained within. So an element will be removed if it gets garbage collected
// elsewhere.

final class WeakBag<T> implements Iterable<T>
{
   /**
    * References to collected elements stay here until an iteration or remove passes over them.
    */
   private final ArrayList<WeakReference<T>> values = new ArrayList<WeakReference<T>>();

   public void add(T value)
   {
      // Nulls are dropped because a null referent could not be told apart from a collected one.
      if (value == null)
      {
         return;
      }
      values.add(new WeakReference<T>(value));
   }

   @Override
   public Iterator<T> iterator()
   {
      final ArrayList<WeakReference<T>> values = this.values;
      return new Iterator<T>()
      {
         private int index = -1;
         private T valueAtIndex = null;

         @Override
         public boolean hasNext()
         {
            // Caches the element found by the previous hasNext, so repeated hasNext calls don't
            // skip ahead. next clears the cache.
            if (valueAtIndex != null)
            {
               return true;
            }

            // i is not advanced after a removal because the list shifts the next entry into slot
            // i.
            int i = index + 1;
            while (i < values.size())
            {
               final WeakReference<T> ref = values.get(i);
               final T value = ref.get();
               if (value != null)
               {
                  index = i;
                  valueAtIndex = value;
                  return true;
               }

               // Opportunistically remove elements.
               values.remove(i);
            }

            return false;
         }

         @Override
         public T next()
         {
            if (!hasNext())
            {
               throw new NoSuchElementException();
            }
            final T value = valueAtIndex;
            valueAtIndex = null;
            return value;
         }
      };
   }

   public boolean remove(T value)
   {
      final ArrayList<WeakReference<T>> values = this.values;
      for (int i = values.size() - 1; i >= 0; i--)
      {
         // Compares by identity, not equals, and scans from the end, so the latest matching entry
         // goes. Passing null matches and removes the latest collected entry.
         if (values.get(i).get() == value)
         {
            values.remove(i);
            return true;
         }
      }
      return false;
   }
}
