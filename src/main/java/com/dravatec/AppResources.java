package com.dravatec;

/**
 * Resource arrays that the views read, as aapt generates them into R.
 */
public final class AppResources {

    public static final class Styleable {

        /**
         * Attributes of SlidingPanel; index 0 is the slide duration in ms.
         */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
