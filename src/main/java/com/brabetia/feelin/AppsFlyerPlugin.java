/*
 * Registers an empty Capacitor plugin class under the bridge name "AppsFlyer".
 */
package com.brabetia.feelin;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppsFlyer")
public class AppsFlyerPlugin extends Plugin {}
