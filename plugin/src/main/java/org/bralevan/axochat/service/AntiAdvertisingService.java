/*
 * Thin facade that builds one advertising detector for the plugin and passes reload requests and
 * per-message advertising checks straight through to it.
 */
package org.bralevan.axochat.service;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.moderation.advertising.AdvertisingDetectionService;

public class AntiAdvertisingService {

    private final AdvertisingDetectionService detectionService;

    public AntiAdvertisingService(AxoChat plugin) {
        this.detectionService = new AdvertisingDetectionService(plugin);
    }

    public void reload() {
        detectionService.reload();
    }

    public boolean isAdvertising(String message) {
        return detectionService.isAdvertising(message);
    }
}
