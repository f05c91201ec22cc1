package org.bralevan.axochat.reaction;

/**
 * Stores one reaction's settings as given: key, display text, chat icon, permission, texture URL,
 * particle and sound names, scale, vertical offset, duration and animation timing. The constructor
 * copies each argument with no null, range or format checks, so any checking falls to whoever
 * builds it. All fields are final and every getter returns the stored value unchanged.
 */
public final class ReactionDefinition {

    private final String key;
    private final String displayName;
    private final String chatIcon;
    private final String permission;
    private final String textureUrl;
    /**
     * Particle, sound and animation style are plain strings and are not mapped to any enum here.
     */
    private final String particle;
    private final String sound;
    private final double scale;
    private final double offsetY;
    /**
     * The duration is a long while the two animation lengths are ints, and nothing here requires
     * the animations to fit within the duration.
     */
    private final long durationTicks;
    private final int animationInTicks;
    private final int animationOutTicks;
    private final String animationStyle;

    public ReactionDefinition(
        final String key,
        final String displayName,
        final String chatIcon,
        final String permission,
        final String textureUrl,
        final String particle,
        final String sound,
        final double scale,
        final double offsetY,
        final long durationTicks,
        final int animationInTicks,
        final int animationOutTicks,
        final String animationStyle
    ) {
        this.key = key;
        this.displayName = displayName;
        this.chatIcon = chatIcon;
        this.permission = permission;
        this.textureUrl = textureUrl;
        this.particle = particle;
        this.sound = sound;
        this.scale = scale;
        this.offsetY = offsetY;
        this.durationTicks = durationTicks;
        this.animationInTicks = animationInTicks;
        this.animationOutTicks = animationOutTicks;
        this.animationStyle = animationStyle;
    }

    public String getKey() {
        return this.key;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getChatIcon() {
        return this.chatIcon;
    }

    public String getPermission() {
        return this.permission;
    }

    public String getTextureUrl() {
        return this.textureUrl;
    }

    public String getParticle() {
        return this.particle;
    }

    public String getSound() {
        return this.sound;
    }

    public double getScale() {
        return this.scale;
    }

    public double getOffsetY() {
        return this.offsetY;
    }

    public long getDurationTicks() {
        return this.durationTicks;
    }

    public int getAnimationInTicks() {
        return this.animationInTicks;
    }

    public int getAnimationOutTicks() {
        return this.animationOutTicks;
    }

    public String getAnimationStyle() {
        return this.animationStyle;
    }
}
