package org.bralevan.axochat.feature.chat.pipeline

/**
 * The coordinator runs FILTER before COMPONENT; each pass only runs processors of its own stage.
 */
enum class ChatPipelineStage {
    /**
     * Etapa sobre el contenido textual antes de que Adventure convierta placeholders
     * o etiquetas MiniMessage en componentes.
     */
    FILTER,

    /**
     * Etapa posterior al filtrado, todavía sobre el texto, que permite insertar
     * acciones como [inv], [ender] o [head] antes de convertirlo en componentes.
     */
    COMPONENT,
}
