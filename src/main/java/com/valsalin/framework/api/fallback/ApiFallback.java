/*
 * Declares an empty class with no fields or methods, so it holds no state.
 */
package com.valsalin.framework.api.fallback;

public class ApiFallback {
}
