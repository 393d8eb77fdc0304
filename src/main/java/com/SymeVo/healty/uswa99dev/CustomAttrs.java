package com.SymeVo.healty.uswa99dev;

/**
 * The app's declared styleables, as R holds them.
 */
public final class CustomAttrs {
    private CustomAttrs() {
    }

    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
