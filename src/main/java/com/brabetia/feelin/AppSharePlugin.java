/*
 * Registers an empty Capacitor plugin class under the bridge name "AppShare".
 */
package com.brabetia.feelin;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppShare")
public class AppSharePlugin extends Plugin {}
