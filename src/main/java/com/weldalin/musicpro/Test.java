/*
 * Declares an empty public class with no fields or methods.
 */
package com.weldalin.musicpro;

public class Test {

}
