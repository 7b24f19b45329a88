/*
 * Gives kotlinx coroutines fixed iterators, each over a single Android implementation: one for the
 * main dispatcher factory and one for the exception pre-handler.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

// Fixed service lists used in place of ServiceLoader lookups
public final class ServiceIterators {

   public static Iterator exceptionPreHandlers() {
      try {
         return Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
      } catch (Throwable e) {
         // A failure while building the list is rethrown as ServiceConfigurationError, the error
         // ServiceLoader raises for a broken provider.
         throw new ServiceConfigurationError(e.getMessage(), e);
      }
   }

   public static Iterator dispatcherFactories() {
      try {
         return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
      } catch (Throwable e) {
         throw new ServiceConfigurationError(e.getMessage(), e);
      }
   }
}
