// Stand-in for Minecraft's Blocks: the block kinds the mod, the generated worlds and the tests use.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}

    /** Every block, in registration order. */
    public static final List<Block> ALL = new ArrayList<>();
    /** forge:damaging_blocks */
    public static final TagKey<Block> DAMAGING = TagKey.m_203882_(Registries.f_256747_, ResourceLocation.parse("forge:damaging_blocks"));

    private static Block solid(String id) {
        return add(new Block(id, false, true, true, false, null, Set.of()));
    }

    private static Block open(String id, boolean blocksMotion, Fluid fluid, boolean damaging) {
        return add(new Block(id, false, false, blocksMotion, false, fluid, damaging ? Set.of(DAMAGING) : Set.of()));
    }

    private static Block add(Block block) {
        ALL.add(block);
        return block;
    }

    /** AIR */
    public static final Block f_50016_ = add(new Block("air", true, false, false, false, null, Set.of()));
    public static final Block STONE = solid("stone");
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block DIRT = solid("dirt");
    public static final Block SAND = solid("sand");
    public static final Block ICE = solid("ice");
    public static final Block NETHERRACK = solid("netherrack");
    public static final Block END_STONE = solid("end_stone");
    public static final Block OAK_LOG = solid("oak_log");
    public static final Block OAK_LEAVES = add(new Block("oak_leaves", false, false, true, true, null, Set.of()));
    public static final Block WATER = open("water", true, Fluids.WATER, false);
    public static final Block LAVA = open("lava", true, Fluids.f_76195_, true);
    public static final Block RED_BED = open("red_bed", true, null, false);
    /** BEDROCK */
    public static final Block f_50752_ = solid("bedrock");
    /** MAGMA_BLOCK */
    public static final Block f_50450_ = add(new Block("magma_block", false, true, true, false, null, Set.of(DAMAGING)));
    /** POWDER_SNOW */
    public static final Block f_152499_ = solid("powder_snow");
    /** NETHER_WART_BLOCK */
    public static final Block f_50451_ = solid("nether_wart_block");
    /** WARPED_WART_BLOCK */
    public static final Block f_50692_ = solid("warped_wart_block");
    /** FIRE */
    public static final Block f_50083_ = open("fire", false, null, true);
    /** SOUL_FIRE */
    public static final Block f_50084_ = open("soul_fire", false, null, true);
    /** CRIMSON_NYLIUM */
    public static final Block f_50699_ = solid("crimson_nylium");
    /** WARPED_NYLIUM */
    public static final Block f_50690_ = solid("warped_nylium");
    /** RESPAWN_ANCHOR */
    public static final Block f_50724_ = solid("respawn_anchor");
    /** CACTUS */
    public static final Block f_50125_ = open("cactus", true, null, true);
    /** BLACK_CONCRETE */
    public static final Block f_50505_ = solid("black_concrete");
    /** GLOWSTONE */
    public static final Block f_50141_ = solid("glowstone");

    /** The block with this id, or null. */
    public static Block byId(ResourceLocation id) {
        // Gives null for an unknown id, unlike Minecraft's block registry, which is defaulted and
        // gives air; the scan runs over ALL in registration order, so the first block with a
        // matching id wins.
        return ALL.stream().filter(b -> b.id().equals(id)).findFirst().orElse(null);
    }
}
