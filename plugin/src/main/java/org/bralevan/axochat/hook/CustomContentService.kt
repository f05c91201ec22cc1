/*
 * Turns glyph and image tokens in chat text into MiniMessage placeholders whose components come
 * from CraftEngine, ItemsAdder or Nexo, each reached by reflection through that plugin's own class
 * loader. prepare swaps each token for a uniquely named tag and registers a component for it in a
 * TagResolver that the caller must use when parsing the returned text. protectTags instead hides
 * glyph and image tags behind plain markers, and ProtectedText.restore puts them back afterwards.
 * Provider failures are logged once per provider name until reload clears that record.
 */
package org.bralevan.axochat.hook

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import org.bralevan.axochat.AxoChat
import org.bukkit.entity.Player
import org.bukkit.permissions.Permissible
import org.bukkit.plugin.Plugin

class CustomContentService(private val plugin: AxoChat) {
    /**
     * Names of providers that have already logged a failure, so a broken provider warns once
     * rather than on every message.
     */
    private val warned = ConcurrentHashMap.newKeySet<String>()

    fun reload() {
        warned.clear()
    }

    @JvmOverloads
    fun prepare(input: String, player: Player? = null, playerInput: Boolean = false): PreparedText {
        // With nothing to replace, the input comes back unchanged with an empty resolver.
        if (!enabled() || !TOKENS.containsMatchIn(input)) {
            return PreparedText(input, TagResolver.empty())
        }
        val builder = TagResolver.builder()
        // The random prefix keeps placeholder names from clashing with tags already in the input;
        // the counter makes each one distinct, as prefix0, prefix1 and so on.
        val prefix = "axocontent_${UUID.randomUUID().toString().replace("-", "")}_"
        var index = 0
        // Text that is not player input may always use images; player input needs a known player
        // who passes canUseImages.
        val allowImages = !playerInput || player != null && canUseImages(player)

        val text = TOKENS.replace(input) { match ->
            val token = match.value
            // ":name:" inside an unquoted tag argument belongs to that tag, not to a glyph
            if (!token.startsWith('<') && isUnquotedTagArgument(input, match.range.first)) return@replace token
            // An unresolved or disallowed token still becomes a placeholder, but one holding the
            // literal text, so MiniMessage shows it as typed instead of parsing it.
            val component = if (allowImages) resolve(token, player, playerInput) else null
            val tag = prefix + index++
            builder.resolver(
                Placeholder.component(
                    tag,
                    component ?: Component.text(token),
                ),
            )
            "<$tag>"
        }
        return PreparedText(text, builder.build())
    }

    fun protectTags(input: String): ProtectedText {
        if (!enabled()) return ProtectedText(input, emptyMap())
        val originals = linkedMapOf<String, String>()
        val prefix = "axocontent${UUID.randomUUID().toString().replace("-", "")}"
        // Markers contain no angle brackets, so MiniMessage leaves them as plain text until
        // restore swaps them back.
        val text = TAGS.replace(input) { match ->
            val tag = "$prefix${originals.size}"
            originals[tag] = match.value
            tag
        }
        return ProtectedText(text, originals)
    }

    private fun enabled(): Boolean =
        plugin.configManager.config.getBoolean("hooks.custom-content.enabled", true)

    // True when the position lies inside an open tag and outside any quoted argument.
    private fun isUnquotedTagArgument(input: String, position: Int): Boolean {
        // lastIndexOf searches backward from the position itself. If no '<' follows the nearest
        // '>', nothing is open: in "a> :x:" the open index is -1 and the close index is 1, so the
        // result is false.
        val open = input.lastIndexOf('<', position)
        if (open <= input.lastIndexOf('>', position)) return false
        var quote: Char? = null
        var escaped = false
        // Walks from the '<' to the position, tracking which quote is open. A quote closes only on
        // the same character, and a backslash skips the character after it.
        for (index in open until position) {
            val character = input[index]
            when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                quote == character -> quote = null
                quote == null && character in "\"'" -> quote = character
            }
        }
        return quote == null
    }

    private fun canUseImages(player: Player): Boolean {
        val permission = plugin.configManager.config.getString(
            "hooks.custom-content.player-permission",
            "axochat.glyphs.use",
        )
        // A blank or missing permission setting lets every player use images.
        return permission.isNullOrBlank() || player.hasPermission(permission)
    }

    private fun resolve(token: String, player: Player?, playerInput: Boolean): Component? {
        // Image tokens go only to CraftEngine. Colon tokens try ItemsAdder and then Nexo, and
        // glyph tokens go only to Nexo.
        if (token.startsWith("<image:", ignoreCase = true)) {
            return withProvider("CraftEngine") { provider ->
                val parts = token.substring(7, token.lastIndex).split(':')
                val keyClass = api(provider, "net.momirealms.craftengine.core.util.Key")
                val key = keyClass
                    .getMethod("of", String::class.java)
                    .invoke(null, "${parts[0]}:${parts[1]}")
                val image = api(provider, "net.momirealms.craftengine.bukkit.api.CraftEngineImages")
                    .getMethod("byId", keyClass)
                    .invoke(null, key) ?: return@withProvider null
                val row = parts.getOrNull(2)?.toIntOrNull() ?: 0
                val column = parts.getOrNull(3)?.toIntOrNull() ?: 0
                val markup = api(provider, "net.momirealms.craftengine.core.font.Image")
                    .getMethod("miniMessageAt", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                    .invoke(image, row, column) as? String ?: return@withProvider null
                MINI_MESSAGE.deserialize(markup)
            }
        }
        if (!token.startsWith('<')) {
            withProvider("ItemsAdder") { provider ->
                val wrapper = api(provider, "dev.lone.itemsadder.api.FontImages.FontImageWrapper")
                val original = Component.text(token)
                val replaced = if (playerInput && player != null) {
                    wrapper.getMethod("replaceFontImages", Permissible::class.java, Component::class.java)
                        .invoke(null, player, original)
                } else {
                    wrapper.getMethod("replaceFontImages", Component::class.java).invoke(null, original)
                } as? Component
                // ItemsAdder returns an equal component when nothing matched, which counts as no
                // result, so resolution falls through to Nexo.
                replaced?.takeIf { it != original }
            }?.let { return it }
        }
        return withProvider("Nexo") { provider ->
            val nexo = api(provider, "com.nexomc.nexo.NexoPlugin")
            val instance = nexo.getMethod("instance").invoke(null) ?: return@withProvider null
            val manager = nexo.getMethod("fontManager").invoke(instance) ?: return@withProvider null
            val apiClass = api(provider, "com.nexomc.nexo.fonts.FontManager")
            val glyph = if (token.startsWith('<')) {
                apiClass.getMethod("glyphFromID", String::class.java)
                    .invoke(manager, token.substring(7, token.lastIndex))
            } else {
                apiClass.getMethod("glyphFromPlaceholder", String::class.java).invoke(manager, token)
            } ?: return@withProvider null
            val glyphClass = api(provider, "com.nexomc.nexo.glyphs.Glyph")
            // The per-glyph permission check applies only to player input from a known player.
            if (playerInput && player != null && glyphClass.getMethod("hasPermission", Player::class.java)
                    .invoke(glyph, player) != true
            ) return@withProvider null
            glyphClass.getMethod("getComponent").invoke(glyph) as? Component
        }
    }

    private fun withProvider(name: String, action: (Plugin) -> Component?): Component? {
        // Each provider has its own switch, such as "hooks.custom-content.itemsadder", and it
        // defaults to on.
        if (!plugin.configManager.config.getBoolean("hooks.custom-content.${name.lowercase(Locale.ROOT)}", true)) return null
        val provider = plugin.server.pluginManager.getPlugin(name) ?: return null
        if (!provider.isEnabled) return null
        // Reflection, runtime and linkage errors all give null, so the token stays as its text.
        return try {
            action(provider)
        } catch (exception: ReflectiveOperationException) {
            warn(name, exception)
            null
        } catch (exception: RuntimeException) {
            warn(name, exception)
            null
        } catch (exception: LinkageError) {
            warn(name, exception)
            null
        }
    }

    private fun api(provider: Plugin, name: String): Class<*> =
        Class.forName(name, true, provider.javaClass.classLoader)

    private fun warn(name: String, exception: Throwable) {
        if (warned.add(name)) {
            // Reflective calls wrap the provider's exception, so the cause's message is preferred
            // when there is one.
            plugin.logger.warning("No se pudo resolver una imagen de $name; se conservara su texto: ${exception.cause?.message ?: exception.message}")
        }
    }

    data class PreparedText(val text: String, val resolver: TagResolver)

    data class ProtectedText(val text: String, private val originals: Map<String, String>) {
        /**
         * Markers are replaced newest first. Otherwise restoring marker 1 would also rewrite the
         * start of marker 10 and corrupt it.
         */
        fun restore(value: String): String = originals.entries.reversed().fold(value) { result, (tag, original) ->
            result.replace(tag, original)
        }
    }

    private companion object {
        val MINI_MESSAGE: MiniMessage = MiniMessage.miniMessage()
        /**
         * Both patterns ignore a tag preceded by a backslash. TOKENS also matches ":name:" and
         * ":ns:name:" placeholders, which only prepare resolves.
         */
        val TAGS = Regex(
            """(?<!\\)(?:<glyph:[a-z0-9_.:/-]+>|<image:[a-z0-9_.-]+:[a-z0-9_./-]+(?::[0-9]+(?::[0-9]+)?)?>)""",
            RegexOption.IGNORE_CASE,
        )
        val TOKENS = Regex(
            """(?<!\\)(?:<glyph:[a-z0-9_.:/-]+>|<image:[a-z0-9_.-]+:[a-z0-9_./-]+(?::[0-9]+(?::[0-9]+)?)?>|:[a-z0-9_./-]+(?::[a-z0-9_./-]+)?:)""",
            RegexOption.IGNORE_CASE,
        )
    }
}
