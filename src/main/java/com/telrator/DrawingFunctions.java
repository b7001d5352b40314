/*
 * Declares an empty class that has no fields or methods.
 */
package com.telrator;

public class DrawingFunctions {

}
