/*
 * JPChat's main class. Paper reads plugin.yml and calls onEnable here, which installs the shared
 * /jp hub.
 */
package com.jp.chat;

import com.jp.chat.hub.JPHub;

import org.bukkit.plugin.java.JavaPlugin;

public final class JPChat extends JavaPlugin {

    @Override
    public void onEnable() {
        JPHub.install(this);
    }
}
