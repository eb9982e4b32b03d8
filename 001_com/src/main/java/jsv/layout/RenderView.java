/*
 * Receives View visibility constants, which ViewPlayer passes straight to View.setVisibility.
 */
package jsv.layout;

/**
 * A view that media renders into; it follows the visibility of the core view.
 */
public interface RenderView {
    void setRenderViewVisibility(int visibility);
}
