package jsv.layout;

import java.util.List;

public class ProxyBinding {
   List<TextRun> interceptors;
   Insets target;

   public ProxyBinding(List<TextRun> interceptors, Insets target, int words) {
      this.interceptors = interceptors;
      this.target = target;
   }

   public Insets getTarget() {
      return this.target;
   }

   public List<TextRun> getInterceptors() {
      return this.interceptors;
   }
}
