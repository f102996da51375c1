package com.fendator.capacitor.app

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

/**
 * The chrome client MainActivity sets on the bridge WebView; Capacitor's BridgeWebChromeClient does
 * the work.
 */
class AppWebChromeClient(bridge: Bridge) : BridgeWebChromeClient(bridge)
