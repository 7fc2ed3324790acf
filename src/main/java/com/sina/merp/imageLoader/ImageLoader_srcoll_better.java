package com.sina.merp.imageLoader;

/** The person list's image loader; the list loads its pictures with Picasso. */
public class ImageLoader_srcoll_better {
}
