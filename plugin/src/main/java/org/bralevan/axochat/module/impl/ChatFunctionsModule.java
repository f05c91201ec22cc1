/*
 * Module "chat-functions" that works only as a chat pipeline processor, with no listener of its
 * own: enable registers a new ChatFunctionsProcessor, and disable removes it by name and then asks
 * the view manager to clean expired entries.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.pipeline.ChatFunctionsProcessor;
import org.bralevan.axochat.module.Module;

public class ChatFunctionsModule extends Module {

    public ChatFunctionsModule(AxoChat plugin) {
        super(plugin, "chat-functions");
    }

    @Override
    public void enable() {
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().register(new ChatFunctionsProcessor(plugin));
        }
    }

    @Override
    public void disable() {
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().unregister("chat-functions");
        }
        // The view manager may be absent; cleanup then is skipped.
        if (plugin.getViewManager() != null) {
            plugin.getViewManager().cleanExpired();
        }
    }
}
