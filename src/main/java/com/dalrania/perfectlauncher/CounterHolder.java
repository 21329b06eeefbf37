/*
 * Holds one mutable int, starting at zero, that callers share by reference.
 */
package com.dalrania.perfectlauncher;

public class CounterHolder {
    public int count;
}
