/*
 * Adds setters for the label and priority that PropertySource only reads.
 */
package jsv.layout;

/**
 * 可写入的属性集读取到象
 */

public interface ExtendedPropertySource extends HeaderWriter, PropertySource {

    void setLabel(String label);

    void setPriority(short priority);

}
