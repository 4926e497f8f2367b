/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.galrelix.counters;

class Placeholder {
}
