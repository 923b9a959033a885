/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only what the game calls. The emulator has no vibra motor: it prints the request.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        System.out.println("startVibra " + freq + " " + duration);
    }
}
