// Stand-in for the youth banner library's Transformer: the page-change animations a Banner can use.
package com.youth.banner;

public enum Transformer {
    /** Pages slide in from the side. */
    Default,
    /** The incoming page unfolds from its edge, like an accordion. */
    Accordion
}
