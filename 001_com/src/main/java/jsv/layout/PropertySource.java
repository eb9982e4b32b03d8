/*
 * Read-only label and short priority on top of HeaderSource.
 */
package jsv.layout;

public interface PropertySource extends HeaderSource {


    String getLabel();

    short getPriority();


}
