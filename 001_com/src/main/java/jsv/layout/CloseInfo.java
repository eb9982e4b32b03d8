/*
 * Header map that also stores a close code and reason, which are read and written through the
 * priority and label accessors.
 */
package jsv.layout;

public class CloseInfo extends HeaderMap implements ExtendedPropertySource {
   private short closeCode;
   private String closeReason;

   @Override
   public void setPriority(short priority) {
      this.closeCode = priority;
   }

   @Override
   public short getPriority() {
      return this.closeCode;
   }

   @Override
   public String getLabel() {
      return this.closeReason;
   }

   @Override
   public void setLabel(String label) {
      this.closeReason = label;
   }
}
