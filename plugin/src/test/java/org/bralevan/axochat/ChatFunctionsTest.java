package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bralevan.axochat.views.ViewManager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** [inv], [ender] and [item] in chat, /axoview, and clicks in a view. */
class ChatFunctionsTest {

    @Test
    void chatKeysCarryViewsThatOpenReadOnly() throws Exception {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Bob", "op Alice", "give Alice diamond_sword");
            harness.take();

            harness.run("chat Alice mira [inv] y mi [item]");
            assertEquals(List.of("Alice » mira [Inventario] y mi [diamond sword x1] [❤ 🔥 😂]"), harness.received("Bob"));
            String id = onlyViewId(harness);

            harness.run("cmd Alice axoview " + id, "click Alice 27");
            List<String> opened = harness.received("Alice");
            assertTrue(opened.get(0).startsWith("(opened inventory \"Inventario de Alice\" with 1 DIAMOND_SWORD"), opened.get(0));
            assertEquals("(click on slot 27 cancelled)", opened.get(1));

            // Without the permission the key stays plain text and no view is made.
            harness.run("chat Bob mira [ender]");
            assertEquals(List.of("Bob » mira [ender] [❤ 🔥 😂]"), harness.received("Alice"));

            // A custom item name is shown as typed; its tags are not parsed.
            ItemStack sword = harness.server.getPlayerExact("Alice").getInventory().getItemInMainHand();
            ItemMeta meta = sword.getItemMeta();
            meta.setDisplayName("<red>Espada");
            sword.setItemMeta(meta);
            harness.run("chat Alice mi [item]");
            assertTrue(harness.received("Bob").get(0).startsWith("Alice » mi [<red>Espada x1]"));
        }
    }

    @Test
    void axoviewRefusesMissingUnknownAndForbiddenViews() throws Exception {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Bob", "op Alice", "chat Alice [ender]");
            String id = onlyViewId(harness);
            harness.take();

            harness.run("cmd Bob axoview", "cmd Bob axoview zzzzzz", "cmd Bob axoview " + id);
            assertEquals(List.of("Comando desconocido. Escribe /help para ver la ayuda.", "Esta vista ya expiró o no existe.",
                    "No puedes abrir esta vista."), harness.received("Bob"));
        }
    }

    /** The id of the one snapshot taken so far; it is shown only in the chat line's hover and click. */
    @SuppressWarnings("unchecked")
    private static String onlyViewId(StandInHarness harness) throws Exception {
        Field field = ViewManager.class.getDeclaredField("snapshots");
        field.setAccessible(true);
        Map<String, ?> snapshots = (Map<String, ?>) field.get(harness.plugin.getViewManager());
        assertEquals(1, snapshots.size());
        return snapshots.keySet().iterator().next();
    }
}
