package cat.ppicas.customtypeface;

/**
 * Resource identifiers for the custom typeface attributes.
 */
public final class R {
    private R() { }

    public static final class attr {
        // Attributes
        public static final int customTypeface = 0x7f040128;
        public static final int customTypefaceIgnoreParents = 0x7f040129;

        private attr() { }
    }

    public static final class styleable {
        // Styleable
        public static final int CustomTypeface[] = { attr.customTypeface,
            attr.customTypefaceIgnoreParents };
        public static final int CustomTypeface_customTypeface = 0;
        public static final int CustomTypeface_customTypefaceIgnoreParents = 1;

        private styleable() { }
    }
}
