// Stand-in for the Vault plug-in with an economy (stubs/): registers an Economy provider whose
// balances come from plugins/Vault/config.yml ("balances: {Alice: 250.5}", keyed by player UUID
// or name; 0 for anyone not listed).
package standin.plugins;

import java.io.File;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    public static final String NAME = "Vault";

    @Override
    public void onEnable() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        getServer().getServicesManager().register(Economy.class, new StandInEconomy(config), this, ServicePriority.Normal);
    }

    private record StandInEconomy(YamlConfiguration config) implements Economy {
        @Override
        public String getName() {
            return "StandInEconomy";
        }

        @Override
        public String format(double amount) {
            return String.format(Locale.ROOT, "%.2f", amount);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return config.getDouble("balances." + player.getUniqueId(), config.getDouble("balances." + player.getName()));
        }
    }
}
