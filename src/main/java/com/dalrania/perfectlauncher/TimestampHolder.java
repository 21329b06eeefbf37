/*
 * Holds one mutable long time, zero until set, shared by reference.
 */
package com.dalrania.perfectlauncher;

public class TimestampHolder {
    public long time;
}
