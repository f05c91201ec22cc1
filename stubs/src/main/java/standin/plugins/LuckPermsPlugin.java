// Stand-in for the LuckPerms plug-in (stubs/): a provider of the real LuckPerms API answering only
// the calls AxoChat makes, from plugins/LuckPerms/config.yml:
//   groups: {admin: {weight: 100, prefix: "&c[Admin] "}, default: {weight: 0}}
//   users: {Alice: {primary: admin, groups: [admin, default]}}
// Users are looked up by player name; anyone not listed has primary group "default". A user's
// inherited groups are its primary group and its listed groups; its prefix is the prefix of the
// heaviest of them that has one. Any other call throws UnsupportedOperationException.
package standin.plugins;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsPlugin extends JavaPlugin {
    public static final String NAME = "LuckPerms";

    private YamlConfiguration config;

    @Override
    public void onEnable() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        UserManager userManager = proxy(UserManager.class, Map.of(
                "getUser(UUID)", args -> {
                    Player player = getServer().getPlayer((UUID) args[0]);
                    return player == null ? null : user(player.getName());
                }));
        PlayerAdapter<?> playerAdapter = proxy(PlayerAdapter.class, Map.of(
                "getUser(Object)", args -> user(((Player) args[0]).getName())));
        LuckPerms luckPerms = proxy(LuckPerms.class, Map.of(
                "getUserManager()", args -> userManager,
                "getPlayerAdapter(Class)", args -> playerAdapter));
        getServer().getServicesManager().register(LuckPerms.class, luckPerms, this, ServicePriority.Normal);
    }

    /**
     * Each lookup re-reads the config and builds fresh proxies, so two lookups for one player give
     * distinct User objects that are not equal, whereas LuckPerms hands back its one loaded User.
     */
    private User user(String name) {
        String primary = config.getString("users." + name + ".primary", "default");
        Set<String> groupNames = new LinkedHashSet<>();
        groupNames.add(primary);
        groupNames.addAll(config.getStringList("users." + name + ".groups"));
        List<Group> groups = new ArrayList<>();
        for (String groupName : groupNames) groups.add(group(groupName));
        String prefix = groupNames.stream()
                .filter(groupName -> config.isString("groups." + groupName + ".prefix"))
                .max(Comparator.comparingInt(groupName -> config.getInt("groups." + groupName + ".weight")))
                .map(groupName -> config.getString("groups." + groupName + ".prefix"))
                .orElse(null);
        CachedMetaData metaData = proxy(CachedMetaData.class, Map.of("getPrefix()", args -> prefix));
        CachedDataManager cachedData = proxy(CachedDataManager.class, Map.of("getMetaData()", args -> metaData));
        QueryOptions queryOptions = proxy(QueryOptions.class, Map.of());
        return proxy(User.class, Map.of(
                "getPrimaryGroup()", args -> primary,
                "getQueryOptions()", args -> queryOptions,
                "getInheritedGroups(QueryOptions)", args -> groups,
                "getCachedData()", args -> cachedData));
    }

    private Group group(String name) {
        String path = "groups." + name + ".weight";
        OptionalInt weight = config.contains(path) ? OptionalInt.of(config.getInt(path)) : OptionalInt.empty();
        return proxy(Group.class, Map.of(
                "getName()", args -> name,
                "getWeight()", args -> weight));
    }

    /** An instance of type answering the methods named "name(ParamType, ...)" in answers, and no others. */
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Function<Object[], Object> answer = answers.get(signature(method));
            if (answer != null) return answer.apply(args);
            switch (method.getName()) {
                case "toString": return "LuckPerms stand-in " + type.getSimpleName();
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default: throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName() + "." + signature(method));
            }
        }));
    }

    private static String signature(Method method) {
        return method.getName() + Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName).collect(Collectors.joining(", ", "(", ")"));
    }
}
