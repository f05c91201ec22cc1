package org.bralevan.axochat.views;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Clase auxiliar que implementa {@link InventoryHolder} de la API de Bukkit.
 * Encapsula los identificadores y metadatos necesarios para procesar
 * las interacciones de los usuarios con las interfaces GUI de AxoChat.
 */
public class AxoViewHolder implements InventoryHolder {

    /**
     * The holder marks inventories opened by AxoChat. The owner fields refer to the inspected
     * player, not the viewer.
     */
    private final String snapshotId;
    private final ViewType viewType;
    private final UUID ownerUniqueId;
    private final String ownerName;
    private Inventory inventory;

    /**
     * Crea un nuevo holder GUI para una vista de AxoChat.
     *
     * @param snapshotId    ID del snapshot asociado a esta interfaz.
     * @param viewType      Tipo de vista.
     * @param ownerUniqueId UUID del dueño de los datos inspeccionados.
     * @param ownerName     Nombre del dueño de los datos inspeccionados.
     */
    public AxoViewHolder(String snapshotId, ViewType viewType, UUID ownerUniqueId, String ownerName) {
        this.snapshotId = snapshotId;
        this.viewType = viewType;
        this.ownerUniqueId = ownerUniqueId;
        this.ownerName = ownerName;
    }

    /**
     * The inventory is attached after construction because Bukkit needs the holder in order to
     * create it. Until this is called, getInventory returns null.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public UUID getOwnerUniqueId() {
        return ownerUniqueId;
    }

    public String getOwnerName() {
        return ownerName;
    }
}
