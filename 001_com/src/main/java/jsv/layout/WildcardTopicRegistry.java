/*
 * EventPump that ignores the topic argument and files every listener addition and removal under
 * the single topic "*".
 */
package jsv.layout;

import java.lang.reflect.Method;

public class WildcardTopicRegistry extends EventPump {
   @Override
   public void addListener(String topic, Method method, Object object) {
      super.addListener("*", method, object);
   }

   @Override
   public void removeListener(String topic, Object object) {
      super.removeListener("*", object);
   }
}
