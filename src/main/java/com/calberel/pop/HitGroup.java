/*
 * Declares a serializable type with no fields or methods of its own.
 */
package com.calberel.pop;

import java.io.Serializable;

public class HitGroup implements Serializable {

}
