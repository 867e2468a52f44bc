/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.alnoro.jallator.project;

public abstract class BaseProject {
}
