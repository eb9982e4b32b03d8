/*
 * Header map that also carries a resource descriptor, starting as "*". Null is rejected with
 * IllegalArgumentException, so getDescriptor never returns null.
 */
package jsv.layout;

public class HttpResource extends HeaderMap implements ResourceDescriptorAccess {
   private String descriptor = "*";

   @Override
   public String getDescriptor() {
      return this.descriptor;
   }

   @Override
   public void setDescriptor(String descriptor) {
      if (descriptor == null) {
         throw new IllegalArgumentException("http resource descriptor must not be null");
      } else {
         this.descriptor = descriptor;
      }
   }
}
