/*
 * A small stand-in for konfetti-xml 2.0.5's ImageUtil (nl.dionsegijn.konfetti.xml.image), written from
 * GameBoard.showConfetti's call. 2.0.5 needs konfetti-core 2.0.5, which is not served; konfetti-xml and
 * konfetti-core 2.0.2 are used instead, and there a drawable particle is core's Shape.DrawableShape itself.
 */
package nl.dionsegijn.konfetti.xml.image;

import android.graphics.drawable.Drawable;

import nl.dionsegijn.konfetti.core.models.Shape;

/**
 * Builds a konfetti drawable shape with tint but ignores applyAlpha, which the library's version
 * passes on.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * @param tint       colour the drawable with each particle's colour
     * @param applyAlpha fade the drawable with the particle; konfetti-xml 2.0.2 always does
     */
    public static Shape.DrawableShape loadDrawable(Drawable drawable, boolean tint, boolean applyAlpha) {
        return new Shape.DrawableShape(drawable, tint);
    }
}
