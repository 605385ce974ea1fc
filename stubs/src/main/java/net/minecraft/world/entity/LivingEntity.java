// Stand-in for Minecraft's LivingEntity: an entity with a body and its attributes.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();

    /** The body's and head's yaw, and their values at the start of the tick. */
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** Gives the effect (replacing one of the same kind); kept, it does nothing here. */
    private final java.util.EnumMap<net.minecraft.world.InteractionHand, net.minecraft.world.item.ItemStack> hands =
        new java.util.EnumMap<>(net.minecraft.world.InteractionHand.class);

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hands.getOrDefault(hand, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        hands.put(hand, stack);
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() {
        return getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    /** The scale attribute's value (1 before the attributes exist, while the entity is made). */
    public float getScale() {
        return attributes == null ? 1.0F : (float) getAttribute(Attributes.SCALE).getBaseValue();
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return super.getDimensions(pose);
    }

    /** The body's size in the pose, scaled by the scale attribute as the eye height is. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    /** The entity's instance of the attribute, made at the attribute's default when first asked. */
    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }
}
