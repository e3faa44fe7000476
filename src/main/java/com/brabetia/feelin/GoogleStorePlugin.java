/*
 * Registers an empty Capacitor plugin class under the bridge name "GoogleStore".
 */
package com.brabetia.feelin;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GoogleStore")
public class GoogleStorePlugin extends Plugin {}
