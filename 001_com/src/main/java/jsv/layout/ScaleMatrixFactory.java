/*
 * Builds an android.graphics.Matrix for a named scaling mode from a view size and an image size.
 * Every matrix is a scale about a pivot in view coordinates. Its factors are relative to the image
 * already stretched to fill the view, which is why FIT_XY yields the identity scale.
 * getScaleMatrix sends each ScalableType to a fit, crop, own-size or inside builder, and all of
 * them end in scaleMatrixAt, which turns an alignment into the pivot.
 */
package jsv.layout;

import android.graphics.Matrix;

public class ScaleMatrixFactory {
    private ImageSize imageSize;
    private ImageSize viewSize;

    public ScaleMatrixFactory(ImageSize viewSize, ImageSize imageSize) {
        this.viewSize = viewSize;
        this.imageSize = imageSize;
    }

    /**
     * Crop takes the larger of the two view/image ratios so the image covers the view, then
     * divides it by each axis ratio. A 200x100 view and a 100x100 image give scaleX 2 and scaleY
     * 1, so scale is 2 and the factors are 1 and 2. The width stays 200, the height grows to 200,
     * and the pivot's alignment decides which part overflows.
     */
    private Matrix cropScaleMatrix(ScalableType scalableType) {
        float scaleX = ((float) this.viewSize.getWidth()) / ((float) this.imageSize.getWidth());
        float scaleY = ((float) this.viewSize.getHeight()) / ((float) this.imageSize.getHeight());
        float scale = Math.max(scaleX, scaleY);
        return scaleMatrixAt(scale / scaleX, scale / scaleY, scalableType);
    }

    /**
     * Fit takes the smaller ratio so the whole image stays visible. The same 200x100 view and
     * 100x100 image give scale 1 and factors 0.5 and 1: a 100x100 image with empty bands at the
     * sides.
     */
    private Matrix fitScaleMatrix(ScalableType scalableType) {
        float scaleX = ((float) this.viewSize.getWidth()) / ((float) this.imageSize.getWidth());
        float scaleY = ((float) this.viewSize.getHeight()) / ((float) this.imageSize.getHeight());
        float scale = Math.min(scaleX, scaleY);
        return scaleMatrixAt(scale / scaleX, scale / scaleY, scalableType);
    }

    private Matrix fitBottomRight() {
        return fitScaleMatrix(ScalableType.RIGHT_BOTTOM);
    }

    private Matrix fitLeftTop() {
        return fitScaleMatrix(ScalableType.LEFT_TOP);
    }

    /**
     * Identity scale: the stretched image fills the view exactly and the aspect ratio is ignored.
     */
    private Matrix fillMatrix() {
        return scaleMatrixAt(1.0f, 1.0f, ScalableType.LEFT_TOP);
    }

    /**
     * Factors of image/view undo the stretch, leaving the image at its own pixel size. An image of
     * 100x50 in a 200x200 view gives 0.5 and 0.25.
     */
    private Matrix originalMatrix() {
        return scaleMatrixAt(((float) this.imageSize.getWidth()) / ((float) this.viewSize.getWidth()), ((float) this.imageSize.getHeight()) / ((float) this.viewSize.getHeight()), ScalableType.LEFT_TOP);
    }

    /**
     * An image no larger than the view on both axes is shown at its own size at the top-left. A
     * larger one is shrunk to fit, also anchored top-left.
     */
    private Matrix startInsideMatrix() {
        if (this.imageSize.getWidth() <= this.viewSize.getWidth() && this.imageSize.getHeight() <= this.viewSize.getHeight()) {
            return alignedScaleMatrix(ScalableType.LEFT_TOP);
        }
        return fitLeftTop();
    }

    /**
     * Returns null for any type not listed. scaleMatrixAt only ever receives the nine alignment
     * types, never a fit or crop type.
     */
    public Matrix getScaleMatrix(ScalableType scalableType) {
        switch (scalableType) {
            case NONE:
                return originalMatrix();
            case FIT_XY:
                return fillMatrix();
            case FIT_CENTER:
                return centerFitMatrix();
            case FIT_START:
                return fitLeftTop();
            case FIT_END:
                return fitBottomRight();
            case LEFT_TOP:
            case LEFT_CENTER:
            case LEFT_BOTTOM:
            case CENTER_TOP:
            case CENTER:
            case CENTER_BOTTOM:
            case RIGHT_TOP:
            case RIGHT_CENTER:
            case RIGHT_BOTTOM:
                // The nine plain alignments keep the image at its own size, placed by the pivot.
                return alignedScaleMatrix(scalableType);
            case LEFT_TOP_CROP:
                return cropScaleMatrix(ScalableType.LEFT_TOP);
            case LEFT_CENTER_CROP:
                return cropScaleMatrix(ScalableType.LEFT_CENTER);
            case LEFT_BOTTOM_CROP:
                return cropScaleMatrix(ScalableType.LEFT_BOTTOM);
            case CENTER_TOP_CROP:
                return cropScaleMatrix(ScalableType.CENTER_TOP);
            case CENTER_CROP:
                return cropScaleMatrix(ScalableType.CENTER);
            case CENTER_BOTTOM_CROP:
                return cropScaleMatrix(ScalableType.CENTER_BOTTOM);
            case RIGHT_TOP_CROP:
                return cropScaleMatrix(ScalableType.RIGHT_TOP);
            case RIGHT_CENTER_CROP:
                return cropScaleMatrix(ScalableType.RIGHT_CENTER);
            case RIGHT_BOTTOM_CROP:
                return cropScaleMatrix(ScalableType.RIGHT_BOTTOM);
            case START_INSIDE:
                return startInsideMatrix();
            case CENTER_INSIDE:
                return centerInsideMatrix();
            case END_INSIDE:
                return endInsideMatrix();
            default:
                return null;
        }
    }

    /**
     * Same factors as originalMatrix, but anchored at the requested alignment instead of the
     * top-left.
     */
    private Matrix alignedScaleMatrix(ScalableType scalableType) {
        return scaleMatrixAt(((float) this.imageSize.getWidth()) / ((float) this.viewSize.getWidth()), ((float) this.imageSize.getHeight()) / ((float) this.viewSize.getHeight()), scalableType);
    }

    /**
     * Like START_INSIDE, but anchored bottom-right.
     */
    private Matrix endInsideMatrix() {
        if (this.imageSize.getWidth() <= this.viewSize.getWidth() && this.imageSize.getHeight() <= this.viewSize.getHeight()) {
            return alignedScaleMatrix(ScalableType.RIGHT_BOTTOM);
        }
        return fitBottomRight();
    }

    private Matrix centerFitMatrix() {
        return fitScaleMatrix(ScalableType.CENTER);
    }

    /**
     * setScale about a pivot keeps that point fixed. Pivot 0,0 therefore anchors the left and top
     * edges, and pivot width,height anchors the right and bottom edges.
     */
    private Matrix createScaleMatrix(float scaleX, float scaleY, float pivotX, float pivotY) {
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);
        return scaleMatrix;
    }

    /**
     * Maps an alignment to a pivot at 0, half or all of the view width and height. Any other type
     * throws IllegalArgumentException. For CENTER in a 200x100 view the pivot is (100, 50).
     */
    private Matrix scaleMatrixAt(float scaleX, float scaleY, ScalableType scalableType) {
        switch (scalableType) {
            case LEFT_TOP:
                return createScaleMatrix(scaleX, scaleY, 0.0f, 0.0f);
            case LEFT_CENTER:
                return createScaleMatrix(scaleX, scaleY, 0.0f, ((float) this.viewSize.getHeight()) / 2.0f);
            case LEFT_BOTTOM:
                return createScaleMatrix(scaleX, scaleY, 0.0f, (float) this.viewSize.getHeight());
            case CENTER_TOP:
                return createScaleMatrix(scaleX, scaleY, ((float) this.viewSize.getWidth()) / 2.0f, 0.0f);
            case CENTER:
                return createScaleMatrix(scaleX, scaleY, ((float) this.viewSize.getWidth()) / 2.0f, ((float) this.viewSize.getHeight()) / 2.0f);
            case CENTER_BOTTOM:
                return createScaleMatrix(scaleX, scaleY, ((float) this.viewSize.getWidth()) / 2.0f, (float) this.viewSize.getHeight());
            case RIGHT_TOP:
                return createScaleMatrix(scaleX, scaleY, (float) this.viewSize.getWidth(), 0.0f);
            case RIGHT_CENTER:
                return createScaleMatrix(scaleX, scaleY, (float) this.viewSize.getWidth(), ((float) this.viewSize.getHeight()) / 2.0f);
            case RIGHT_BOTTOM:
                return createScaleMatrix(scaleX, scaleY, (float) this.viewSize.getWidth(), (float) this.viewSize.getHeight());
            default:
                throw new IllegalArgumentException("Illegal ScalableType");
        }
    }

    /**
     * Small images keep their own size and are centred; larger ones are fitted and centred.
     */
    private Matrix centerInsideMatrix() {
        if (this.imageSize.getWidth() <= this.viewSize.getWidth() && this.imageSize.getHeight() <= this.viewSize.getHeight()) {
            return alignedScaleMatrix(ScalableType.CENTER);
        }
        return centerFitMatrix();
    }
}
