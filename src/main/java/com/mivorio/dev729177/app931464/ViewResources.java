package com.mivorio.dev729177.app931464;

/**
 * Resources that the custom views read.
 */
final class ViewResources {

    private ViewResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
