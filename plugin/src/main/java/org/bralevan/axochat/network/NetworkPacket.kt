package org.bralevan.axochat.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

import java.util.UUID

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Paquete que se envía entre servidores, serializado como JSON.
 */
class NetworkPacket @JvmOverloads constructor(
    @SerializedName("type")
    val type: PacketType?,
    @SerializedName("originServer")
    val originServer: String?,
    @SerializedName("senderUniqueId")
    val senderUniqueId: UUID?,
    @SerializedName("senderName")
    val senderName: String?,
    @SerializedName("targetPlayerName")
    val targetPlayerName: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("format")
    val format: String?,
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Convierte el paquete actual a JSON.
     */
    fun toJson(): String = GSON.toJson(this)

    companion object {
        // A default Gson leaves null fields out of the JSON it writes.
        private val GSON: Gson = GsonBuilder().create()

        /**
         * Reconstruye un paquete a partir de un payload JSON.
         *
         * @param json texto JSON recibido.
         * @return instancia del paquete o null cuando el formato es inválido.
         */
        @JvmStatic
        fun fromJson(json: String?): NetworkPacket? {
            return try {
                // A null or empty input returns null. Gson fills fields without running this
                // constructor, so a missing timestamp reads as 0, not the current time.
                GSON.fromJson(json, NetworkPacket::class.java)
            } catch (_: Exception) {
                null
            }
        }
    }
}
