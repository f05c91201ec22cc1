// Stand-in for Vault's API (stubs/): only the members AxoChat calls, written from its callers.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String getName();
    String format(double amount);
    double getBalance(OfflinePlayer player);
}
