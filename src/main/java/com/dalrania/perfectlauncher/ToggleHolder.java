/*
 * Holds one mutable boolean flag, false until set, shared by reference.
 */
package com.dalrania.perfectlauncher;

public class ToggleHolder {
    public boolean enabled;
}
