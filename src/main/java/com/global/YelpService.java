package com.global;

/**
 * Handed by class to the builder in YelpClient; it declares nothing of its own.
 */
public class YelpService extends b.b.a.a.b_2 {
}
